/*
 * Carries what a pair of tint attributes resolved to; read builds one from a view's XML attributes
 * and its default style attribute.
 */
package app.tint.view;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

/** A tint list and mode, and whether each was set. */
public class ImageTintInfo {
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
    public boolean hasTintList;
    public boolean hasTintMode;

    /**
     * Reads a tint list and mode attribute from the attributes and the view's style; null when
     * neither is there.
     */
    public static ImageTintInfo read(View view, AttributeSet attrs, int defStyleAttr, int listAttr, int modeAttr) {
        // Index 0 of the TypedArray is listAttr and index 1 is modeAttr, following the array built
        // here; no default style resource is used.
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, new int[]{listAttr, modeAttr}, defStyleAttr, 0);
        ImageTintInfo info = null;
        if (a.hasValue(0) || a.hasValue(1)) {
            info = new ImageTintInfo();
            info.hasTintList = a.hasValue(0);
            info.tintList = a.getColorStateList(0);
            info.hasTintMode = a.hasValue(1);
            // The values of the platform's tint mode attributes are the ordinals of PorterDuff.Mode.
            int mode = a.getInt(1, -1);
            // When only the mode is set, the list is null. A missing mode reads as -1 and leaves
            // tintMode null, so DrawableUtils falls back to SRC_IN.
            info.tintMode = mode >= 0 ? PorterDuff.Mode.values()[mode] : null;
        }
        // The array is recycled only after every value has been read, and it must not be used
        // afterwards.
        a.recycle();
        return info;
    }
}
