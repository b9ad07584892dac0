/*
 * Delegates to Context.getDrawable, which throws Resources.NotFoundException for an unknown
 * resource id.
 */
package app.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableManager {
    /** The drawable of a resource, themed by the context. */
    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
