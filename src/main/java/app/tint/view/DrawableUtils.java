/*
 * Static helpers that apply an ImageTintInfo to a drawable as a PorterDuff colour filter.
 */
package app.tint.view;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class DrawableUtils {
    /** Gives the drawable a state of its own, so that tinting it leaves other users unchanged. */
    public static void prepare(Drawable drawable) {
        // Once a drawable has been mutated, calling mutate again has no further effect, so a
        // second call to prepare changes nothing.
        drawable.mutate();
    }

    /**
     * Filters the drawable with the tint's colour for the given state, in the tint's mode
     * (SRC_IN when none is set). A tint without a list clears the filter; no tint leaves it.
     */
    public static void tint(Drawable drawable, ImageTintInfo info, int[] state) {
        if (drawable == null || info == null) {
            return;
        }
        if (info.tintList == null) {
            drawable.clearColorFilter();
            return;
        }
        // The colour is the list's entry for the given state, or the default colour when no entry
        // matches. Each call sets a new filter object.
        int color = info.tintList.getColorForState(state, info.tintList.getDefaultColor());
        PorterDuff.Mode mode = info.tintMode != null ? info.tintMode : PorterDuff.Mode.SRC_IN;
        drawable.setColorFilter(new PorterDuffColorFilter(color, mode));
    }
}
