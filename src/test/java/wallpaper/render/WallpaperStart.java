/*
 * Runs one engine through creation, showing, ten frames about 40 ms apart and teardown, printing
 * the camera position, angle and spin after each frame. attach is shared with the other wallpaper
 * tests to make engines either in or out of preview.
 */
package wallpaper.render;

import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

/**
 * Starts the wallpaper under Robolectric, the host here: `mvn -q test -Dtest=WallpaperStart`.
 * It does the wallpaper system's part (binds the service, creates and attaches an engine, shows
 * it) and, as EGL can't run here, the GL thread's part: surface created, changed, then frames.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {
    @Test
    public void start() throws Exception {
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        LiveWallpaperService.GlEngine engine = attach(service, false);
        engine.onCreate(engine.getSurfaceHolder());
        // Showing the engine resumes the view, as the wallpaper system would do before frames
        // arrive.
        engine.onVisibilityChanged(true);
        LiveWallpaperRenderer renderer = engine.renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        for (int frame = 1; frame <= 10; frame++) {
            // The 40 ms gap lets each frame see real elapsed time.
            Thread.sleep(40);
            renderer.onDrawFrame(null);
            System.out.printf("frame %2d: camera (%7.2f, %7.2f, %6.2f)  angle %7.3f  spin speed %.3f%n", frame,
                    renderer.cameraPos.x, renderer.cameraPos.y, renderer.cameraPos.z, renderer.cameraAngle,
                    renderer.spinSpeed);
        }
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }

    /** Creates an engine and attaches it as the wallpaper system would, in preview or not. */
    static LiveWallpaperService.GlEngine attach(LiveWallpaperService service, boolean preview) throws Exception {
        // The cast holds because onCreateEngine always returns a GlEngine.
        LiveWallpaperService.GlEngine engine = (LiveWallpaperService.GlEngine) service.onCreateEngine();
        Class<?> wrapperClass = Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper");
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        // allocateInstance makes the wrapper without running any constructor, leaving every field
        // at its default except the one set next.
        Object wrapper = unsafe.allocateInstance(wrapperClass);
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        // The engine reads its preview state through this field, so isPreview returns the flag
        // given here.
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        return engine;
    }
}
