/*
 * Extends ImageView with separate background and image tinting, delegated to a
 * BackgroundTintHelper and an ImageTintHelper built in the constructor. Overrides that change the
 * background, image or drawable state pass the change to the matching helper, which re-applies its
 * tint. The setSupport*Tint* methods store settings and apply them at once. Most overrides check
 * the helpers for null because the superclass constructor may call them before the final fields
 * are assigned. setImageDrawable also keeps a drawable's own level unless setImageLevel has been
 * called.
 */
package app.tint.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.widget.ImageView;

import app.res.DrawableManager;
import app.tint.helper.ImageTintHelper;

public class TintImageView extends ImageView {
    public final BackgroundTintHelper backgroundHelper;
    public final ImageTintHelper imageHelper;
    /**
     * Becomes true on the first setImageLevel call and is never cleared. From then on
     * setImageDrawable stops carrying an incoming drawable's level over.
     */
    public boolean levelSet = false;

    /**
     * resId goes to the superclass as its default style attribute and to both helpers with no
     * attribute set. The helpers read their settings only after super() has finished.
     */
    public TintImageView(Context context, int resId) {
        // super() must be the first statement, so the theme check runs inside its argument.
        super(checkTheme(context), null, resId);
        TintViewInitializer.apply(getContext(), this);
        this.backgroundHelper = new BackgroundTintHelper(this);
        this.backgroundHelper.loadFromAttributes(null, resId);
        this.imageHelper = new ImageTintHelper(this);
        this.imageHelper.loadFromAttributes(null, resId);
    }

    // Runs the theme check before the view itself is constructed.
    private static Context checkTheme(Context context) {
        ThemeChecker.check(context);
        return context;
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        if (backgroundTintHelper != null) {
            backgroundTintHelper.applySupportBackgroundTint();
        }
        ImageTintHelper imageTintHelper = this.imageHelper;
        if (imageTintHelper != null) {
            imageTintHelper.applyImageTint();
        }
    }

    public ColorStateList getSupportBackgroundTintList() {
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        if (backgroundTintHelper != null) {
            return backgroundTintHelper.getSupportBackgroundTintList();
        }
        return null;
    }

    public PorterDuff.Mode getSupportBackgroundTintMode() {
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        if (backgroundTintHelper != null) {
            return backgroundTintHelper.getSupportBackgroundTintMode();
        }
        return null;
    }

    public ColorStateList getSupportImageTintList() {
        ColorStateList colorStateList;
        ImageTintHelper imageTintHelper = this.imageHelper;
        if (imageTintHelper == null) {
            return null;
        }
        // Stays null until a tint list or mode is stored, and no tint info then yields null.
        ImageTintInfo imageTintInfo = imageTintHelper.tintInfo;
        if (imageTintInfo != null) {
            colorStateList = imageTintInfo.tintList;
        } else {
            colorStateList = null;
        }
        return colorStateList;
    }

    public PorterDuff.Mode getSupportImageTintMode() {
        PorterDuff.Mode mode;
        ImageTintHelper imageTintHelper = this.imageHelper;
        if (imageTintHelper == null) {
            return null;
        }
        ImageTintInfo imageTintInfo = imageTintHelper.tintInfo;
        if (imageTintInfo != null) {
            mode = imageTintInfo.tintMode;
        } else {
            mode = null;
        }
        return mode;
    }

    @Override
    public final boolean hasOverlappingRendering() {
        // Returns false whenever the background is a RippleDrawable and otherwise defers to the
        // superclass.
        boolean rippleBackground;
        ImageTintHelper imageTintHelper = this.imageHelper;
        if (imageTintHelper.view.getBackground() instanceof RippleDrawable) {
            rippleBackground = true;
        } else {
            rippleBackground = false;
        }
        if (rippleBackground || !super.hasOverlappingRendering()) {
            return false;
        }
        return true;
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        super.setBackgroundDrawable(drawable);
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        if (backgroundTintHelper != null) {
            backgroundTintHelper.onSetBackgroundDrawable();
        }
    }

    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        if (backgroundTintHelper != null) {
            backgroundTintHelper.onSetBackgroundResource(resId);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        ImageTintHelper imageTintHelper = this.imageHelper;
        if (imageTintHelper != null) {
            imageTintHelper.applyImageTint();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        ImageTintHelper imageTintHelper = this.imageHelper;
        // Before super replaces the image, this captures the incoming drawable's own level, unless
        // a level was set explicitly through setImageLevel.
        if (!(imageTintHelper == null || drawable == null || this.levelSet)) {
            imageTintHelper.level = drawable.getLevel();
        }
        super.setImageDrawable(drawable);
        ImageTintHelper imageTintHelper2 = this.imageHelper;
        if (imageTintHelper2 != null) {
            imageTintHelper2.applyImageTint();
            // Restores the captured level on the drawable now shown, overriding whatever level the
            // superclass applied. A drawable passed in at level 5000 keeps 5000 while levelSet is
            // false.
            if (!this.levelSet) {
                ImageView imageView = imageTintHelper2.view;
                if (imageView.getDrawable() != null) {
                    imageView.getDrawable().setLevel(imageTintHelper2.level);
                }
            }
        }
    }

    @Override
    public void setImageLevel(int level) {
        super.setImageLevel(level);
        this.levelSet = true;
    }

    @Override
    public void setImageResource(int resId) {
        // Does not call super. It resolves resId through DrawableManager, prepares the result with
        // DrawableUtils and sets it on the helper's view, and 0 clears the image. Before the
        // helper exists the call has no effect.
        Drawable drawable;
        ImageTintHelper imageTintHelper = this.imageHelper;
        if (imageTintHelper != null) {
            ImageView imageView = imageTintHelper.view;
            if (resId != 0) {
                Drawable resolved = DrawableManager.getDrawable(imageView.getContext(), resId);
                if (resolved != null) {
                    DrawableUtils.prepare(resolved);
                }
                drawable = resolved;
            } else {
                drawable = null;
            }
            imageView.setImageDrawable(drawable);
            imageTintHelper.applyImageTint();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        ImageTintHelper imageTintHelper = this.imageHelper;
        if (imageTintHelper != null) {
            imageTintHelper.applyImageTint();
        }
    }

    public void setSupportBackgroundTintList(ColorStateList colorStateList) {
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        if (backgroundTintHelper != null) {
            backgroundTintHelper.setSupportBackgroundTintList(colorStateList);
        }
    }

    public void setSupportBackgroundTintMode(PorterDuff.Mode mode) {
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        if (backgroundTintHelper != null) {
            backgroundTintHelper.setSupportBackgroundTintMode(mode);
        }
    }

    public void setSupportImageTintList(ColorStateList colorStateList) {
        // Creates the tint info on first use, records the list with hasTintList set, then
        // re-applies the image tint right away.
        ImageTintHelper imageTintHelper = this.imageHelper;
        if (imageTintHelper != null) {
            if (imageTintHelper.tintInfo == null) {
                imageTintHelper.tintInfo = new ImageTintInfo();
            }
            ImageTintInfo imageTintInfo = imageTintHelper.tintInfo;
            imageTintInfo.tintList = colorStateList;
            imageTintInfo.hasTintList = true;
            imageTintHelper.applyImageTint();
        }
    }

    public void setSupportImageTintMode(PorterDuff.Mode mode) {
        // Same steps as setSupportImageTintList, storing the mode and setting hasTintMode instead.
        ImageTintHelper imageTintHelper = this.imageHelper;
        if (imageTintHelper != null) {
            if (imageTintHelper.tintInfo == null) {
                imageTintHelper.tintInfo = new ImageTintInfo();
            }
            ImageTintInfo imageTintInfo = imageTintHelper.tintInfo;
            imageTintInfo.tintMode = mode;
            imageTintInfo.hasTintMode = true;
            imageTintHelper.applyImageTint();
        }
    }
}
