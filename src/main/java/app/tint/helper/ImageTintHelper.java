/*
 * Reads the tint once from XML, keeps it in tintInfo, and recolours the view's current drawable
 * for its current drawable state.
 */
package app.tint.helper;

import android.util.AttributeSet;
import android.widget.ImageView;

import app.tint.view.DrawableUtils;
import app.tint.view.ImageTintInfo;

/** Holds an ImageView's image tint and applies it to the view's drawable. */
public final class ImageTintHelper {
    public final ImageView view;
    public ImageTintInfo tintInfo;
    public int level;

    public ImageTintHelper(ImageView view) {
        this.view = view;
    }

    /** Reads android:tint and android:tintMode from the attributes and the view's style. */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        ImageTintInfo info = ImageTintInfo.read(view, attrs, defStyleAttr, android.R.attr.tint,
                android.R.attr.tintMode);
        // When neither attribute is present, any tint already held is kept and nothing is
        // reapplied.
        if (info != null) {
            tintInfo = info;
            applyImageTint();
        }
    }

    public void applyImageTint() {
        // Does nothing while the view has no drawable or while no tint is held.
        DrawableUtils.tint(view.getDrawable(), tintInfo, view.getDrawableState());
    }
}
