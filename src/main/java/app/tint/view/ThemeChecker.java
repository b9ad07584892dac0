/*
 * Throws IllegalStateException, naming the view, unless the context's theme resolves
 * imageButtonStyle to a resource from the app's own package.
 */
package app.tint.view;

import android.content.Context;
import android.util.TypedValue;

/**
 * The theme check of the tint views: they need the app's theme, AppTheme, or one based on it,
 * which is known by the image style it gives (android:imageButtonStyle, from the app's package).
 */
public final class ThemeChecker {
    public static void check(Context context) {
        check(context, "This view");
    }

    static void check(Context context, String viewName) {
        TypedValue value = new TypedValue();
        // Because resolveRefs is false, value holds the reference itself. A non-reference fails,
        // and the package lookup runs only after the first two tests pass.
        boolean themed = context.getTheme().resolveAttribute(android.R.attr.imageButtonStyle, value, false)
                && value.type == TypedValue.TYPE_REFERENCE
                && context.getPackageName().equals(context.getResources().getResourcePackageName(value.data));
        if (!themed) {
            throw new IllegalStateException(viewName + " needs AppTheme, or a theme based on it, on its context");
        }
    }
}
