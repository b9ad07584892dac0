package app.tint.view;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;

/** A tint list and mode, and whether each was set. */
public class ImageTintInfo {
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
    public boolean hasTintList;
    public boolean hasTintMode;

    /**
     * Reads a tint list at index 0 and a tint mode at index 1 (the values of android:tintMode);
     * null when neither is there.
     */
    public static ImageTintInfo read(TypedArray a) {
        if (!a.hasValue(0) && !a.hasValue(1)) {
            return null;
        }
        ImageTintInfo info = new ImageTintInfo();
        info.hasTintList = a.hasValue(0);
        info.tintList = a.getColorStateList(0);
        info.hasTintMode = a.hasValue(1);
        switch (a.getInt(1, -1)) {
            case 3:
                info.tintMode = PorterDuff.Mode.SRC_OVER;
                break;
            case 5:
                info.tintMode = PorterDuff.Mode.SRC_IN;
                break;
            case 9:
                info.tintMode = PorterDuff.Mode.SRC_ATOP;
                break;
            case 14:
                info.tintMode = PorterDuff.Mode.MULTIPLY;
                break;
            case 15:
                info.tintMode = PorterDuff.Mode.SCREEN;
                break;
            case 16:
                info.tintMode = PorterDuff.Mode.ADD;
                break;
            default:
                break;
        }
        return info;
    }
}
