/*
 * Holds one ImageTintInfo for the view's background, created from XML or on the first setter call.
 * It refilters the background whenever the tint or the background drawable changes, and the
 * getters report null until a tint exists.
 */
package app.tint.view;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

/** Holds a view's background tint and applies it to the background drawable. */
public final class BackgroundTintHelper {
    private final View view;
    private ImageTintInfo tintInfo;

    public BackgroundTintHelper(View view) {
        this.view = view;
    }

    /** Reads android:backgroundTint and android:backgroundTintMode from the attributes and style. */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        ImageTintInfo info = ImageTintInfo.read(view, attrs, defStyleAttr, android.R.attr.backgroundTint,
                android.R.attr.backgroundTintMode);
        if (info != null) {
            tintInfo = info;
            applySupportBackgroundTint();
        }
    }

    public ColorStateList getSupportBackgroundTintList() {
        return tintInfo != null ? tintInfo.tintList : null;
    }

    public PorterDuff.Mode getSupportBackgroundTintMode() {
        return tintInfo != null ? tintInfo.tintMode : null;
    }

    public void setSupportBackgroundTintList(ColorStateList tintList) {
        // info() creates the holder on first use, so setting only a mode leaves the list null.
        // Applying a null list clears the background's filter instead of tinting it.
        info().tintList = tintList;
        tintInfo.hasTintList = true;
        applySupportBackgroundTint();
    }

    public void setSupportBackgroundTintMode(PorterDuff.Mode mode) {
        info().tintMode = mode;
        tintInfo.hasTintMode = true;
        applySupportBackgroundTint();
    }

    /**
     * A newly set background drawable does not carry the old one's filter, so the tint is applied
     * again.
     */
    public void onSetBackgroundDrawable() {
        applySupportBackgroundTint();
    }

    public void onSetBackgroundResource(int resId) {
        applySupportBackgroundTint();
    }

    public void applySupportBackgroundTint() {
        DrawableUtils.tint(view.getBackground(), tintInfo, view.getDrawableState());
    }

    private ImageTintInfo info() {
        if (tintInfo == null) {
            tintInfo = new ImageTintInfo();
        }
        return tintInfo;
    }
}
