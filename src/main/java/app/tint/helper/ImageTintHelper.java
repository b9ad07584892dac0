package app.tint.helper;

import android.util.AttributeSet;
import android.widget.ImageView;

import app.tint.view.DrawableUtils;
import app.tint.view.ImageTintInfo;

/** Holds an ImageView's image tint and applies it to the view's drawable. */
public final class ImageTintHelper {
    public final Object view;
    public Object tintInfo;
    public int level;

    public ImageTintHelper(ImageView view) {
        this.view = view;
    }

    /** Reads android:tint and android:tintMode from the attributes and the view's style. */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        ImageTintInfo info = ImageTintInfo.read((ImageView) view, attrs, defStyleAttr, android.R.attr.tint,
                android.R.attr.tintMode);
        if (info != null) {
            tintInfo = info;
            applyImageTint();
        }
    }

    public void applyImageTint() {
        ImageView imageView = (ImageView) view;
        DrawableUtils.tint(imageView.getDrawable(), (ImageTintInfo) tintInfo, imageView.getDrawableState());
    }
}
