/*
 * Checks that a GlEngine builds an ES3 GLSurfaceView that draws with its renderer on the engine's
 * own surface. It also checks that visibility and zoom reach that renderer and that destroying the
 * engine stops the GL thread.
 */
package wallpaper.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {
    @Test
    public void engineDrivesAnEs3RendererAndTearsItDown() throws Exception {
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        // attach gives the engine the wrapper that the wallpaper system would set, and onCreate is
        // then called by hand.
        LiveWallpaperService.GlEngine engine = WallpaperStart.attach(service, false);
        engine.onCreate(engine.getSurfaceHolder());
        LiveWallpaperRenderer renderer = engine.renderer;
        assertSame(engine, renderer.wallpaperEngine);
        assertSame(engine.getSurfaceHolder(), engine.view.getHolder());
        // GLSurfaceView keeps these values in private fields, which are read by reflection.
        assertEquals(3, (int) ReflectionHelpers.getField(engine.view, "mEGLContextClientVersion"));
        assertSame(renderer, ReflectionHelpers.getField(engine.view, "mRenderer"));
        // setRenderer started this thread, and it must end once onDestroy detaches the view.
        Thread glThread = ReflectionHelpers.getField(engine.view, "mGLThread");

        engine.onVisibilityChanged(true);
        assertTrue(renderer.visible);
        engine.onZoomChanged(0.5F);
        assertEquals(0.5F, renderer.zoom, 0.0F);
        engine.onVisibilityChanged(false);
        assertFalse(renderer.visible);

        engine.onDestroy();
        // This waits up to a second for the thread to exit.
        glThread.join(1000L);
        assertFalse(glThread.isAlive());
    }
}
