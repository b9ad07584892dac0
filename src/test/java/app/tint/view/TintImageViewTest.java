/*
 * Checks that TintImageView applies its image and background tint lists as PorterDuff colour
 * filters on whatever drawable it holds. The filters follow the view's pressed state, a null list
 * clears them, and a style attribute can supply default tints. Tests use a context wrapped in the
 * app's theme, because the constructor rejects a context without it.
 */
package app.tint.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.ContextThemeWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintImageViewTest {
    /**
     * Pressed maps to red, and the empty state set matches everything else, so an unpressed view
     * gets blue.
     */
    private static final ColorStateList PRESSED_RED = new ColorStateList(
            new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{Color.RED, Color.BLUE});
    private Context context;
    private TintImageView view;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // The constructor throws on the bare application context, as the last test shows, so the
        // theme is applied through a wrapper.
        context = new ContextThemeWrapper(app, app.getApplicationInfo().theme);
        // With style attribute 0 the view starts with no tint mode, as the first test checks.
        view = new TintImageView(context, 0);
    }

    /**
     * PorterDuffColorFilter compares by colour and mode, so assertEquals can match a drawable's
     * filter against a newly built one.
     */
    private static PorterDuffColorFilter filter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }

    @Test
    public void imageTintReachesEachDrawableAndFollowsTheViewState() {
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        view.setSupportImageTintList(PRESSED_RED);
        assertSame(PRESSED_RED, view.getSupportImageTintList());
        // The mode getter stays null while the applied filter uses SRC_IN, the default.
        assertNull(view.getSupportImageTintMode());
        assertEquals(filter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getDrawable().getColorFilter());

        view.setSupportImageTintMode(PorterDuff.Mode.MULTIPLY);
        // A drawable set after the tint is tinted too, now with the new mode.
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        assertEquals(filter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getDrawable().getColorFilter());
        view.setPressed(true);
        assertEquals(filter(Color.RED, PorterDuff.Mode.MULTIPLY), view.getDrawable().getColorFilter());

        // A null list removes the filter rather than tinting with nothing.
        view.setSupportImageTintList(null);
        assertNull(view.getDrawable().getColorFilter());
    }

    @Test
    public void backgroundTintReachesEachBackground() {
        view.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        view.setSupportBackgroundTintList(PRESSED_RED);
        view.setSupportBackgroundTintMode(PorterDuff.Mode.SCREEN);
        assertSame(PRESSED_RED, view.getSupportBackgroundTintList());
        assertEquals(PorterDuff.Mode.SCREEN, view.getSupportBackgroundTintMode());
        assertEquals(filter(Color.BLUE, PorterDuff.Mode.SCREEN), view.getBackground().getColorFilter());

        // A drawable resolved from a resource gets the tint that was set before it.
        view.setBackgroundResource(android.R.color.white);
        view.setPressed(true);
        assertEquals(filter(Color.RED, PorterDuff.Mode.SCREEN), view.getBackground().getColorFilter());
    }

    @Test
    public void imageResourceIsResolvedAndTintedAndZeroClearsIt() {
        view.setSupportImageTintList(ColorStateList.valueOf(Color.GREEN));
        view.setImageResource(android.R.drawable.star_on);
        assertEquals(filter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getDrawable().getColorFilter());
        // The tint went to a copy of its own: the resource's other users are left untinted.
        assertNull(context.getDrawable(android.R.drawable.star_on).getColorFilter());
        // Resource id 0 leaves the view with no drawable.
        view.setImageResource(0);
        assertNull(view.getDrawable());
    }

    @Test
    public void drawableKeepsItsLevelUntilTheViewSetsOne() {
        Drawable drawable = new ColorDrawable(Color.WHITE);
        drawable.setLevel(5);
        view.setImageDrawable(drawable);
        assertEquals(5, view.getDrawable().getLevel());

        // The view's own level now overrides any level a new drawable brings, so the 7 below
        // becomes 3.
        view.setImageLevel(3);
        drawable = new ColorDrawable(Color.WHITE);
        drawable.setLevel(7);
        view.setImageDrawable(drawable);
        assertEquals(3, view.getDrawable().getLevel());
    }

    @Test
    public void rippleBackgroundMeansNoOverlappingRendering() {
        view.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        assertTrue(view.hasOverlappingRendering());
        // A ripple background makes hasOverlappingRendering false, while a plain colour background
        // keeps it true.
        view.setBackgroundDrawable(new RippleDrawable(ColorStateList.valueOf(Color.GRAY), null, null));
        assertFalse(view.hasOverlappingRendering());
    }

    @Test
    public void constructionChecksTheThemeAndReadsTheTintsOfItsStyle() {
        IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> new TintImageView(RuntimeEnvironment.getApplication(), 0));
        // The message names the theme the view requires.
        assertTrue(error.getMessage().contains("AppTheme"));

        // The button style's tints are read from the theme, and the colours below are its values.
        view = new TintImageView(context, android.R.attr.imageButtonStyle);
        assertEquals(0xFF1565C0, view.getSupportImageTintList().getDefaultColor());
        assertEquals(PorterDuff.Mode.SRC_IN, view.getSupportImageTintMode());
        assertEquals(0xFFFF8F00, view.getSupportBackgroundTintList()
                .getColorForState(new int[]{android.R.attr.state_pressed}, 0));
        assertEquals(PorterDuff.Mode.MULTIPLY, view.getSupportBackgroundTintMode());
    }
}
