/*
 * Lets a view's constructor run the theme check with its own class's simple name in the failure
 * message.
 */
package app.tint.view;

import android.content.Context;
import android.view.View;

public final class TintViewInitializer {
    /** Runs the theme check for a constructed view, naming it when the check fails. */
    public static void apply(Context context, View view) {
        ThemeChecker.check(context, view.getClass().getSimpleName());
    }
}
