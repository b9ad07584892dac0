/*
 * Runs the wallpaper: each engine owns a LiveWallpaperRenderer and a GLSurfaceView subclass that
 * draws on the engine's own surface. onCreate must run first, because it builds the renderer and
 * the view that every later callback reaches through the fields. Visibility changes pass the flag
 * to the renderer and pause or resume the GL thread. Zoom goes straight to the renderer, and
 * onDestroy detaches the view to stop its GL thread before the engine goes.
 */
package wallpaper.render;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import app.gl.RendererConfig;

/** The live wallpaper: each engine draws with a LiveWallpaperRenderer on an OpenGL ES 3 surface. */
public class LiveWallpaperService extends WallpaperService implements RendererConfig {
    @Override
    public Engine onCreateEngine() {
        return new GlEngine();
    }

    public class GlEngine extends Engine {
        public LiveWallpaperRenderer renderer;
        public EngineSurfaceView view;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The service serves as both the context and the RendererConfig the renderer reads.
            renderer = new LiveWallpaperRenderer(LiveWallpaperService.this, LiveWallpaperService.this);
            // The renderer asks this engine whether it is a preview, as the preview-overlay test
            // shows by swapping engines in.
            renderer.wallpaperEngine = this;
            view = new EngineSurfaceView();
            // This must come before setRenderer, which starts the GL thread; GLSurfaceView rejects
            // this call once that thread exists.
            view.setEGLContextClientVersion(3);
            view.setRenderer(renderer);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            renderer.visible = visible;
            if (visible) {
                view.onResume();
            } else {
                view.onPause();
            }
        }

        @Override
        public void onZoomChanged(float zoom) {
            renderer.zoom = zoom;
        }

        @Override
        public void onDestroy() {
            view.onDetachedFromWindow();
            super.onDestroy();
        }

        /** A GLSurfaceView that draws on the engine's surface, as it has no window of its own. */
        public class EngineSurfaceView extends GLSurfaceView {
            EngineSurfaceView() {
                super(LiveWallpaperService.this);
            }

            /**
             * GLSurfaceView registers its callbacks and builds its EGL surface on whatever
             * getHolder returns, so this override points it at the wallpaper's surface.
             */
            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            /**
             * The override widens the protected method so onDestroy can call it, which stops the
             * GL thread.
             */
            @Override
            public void onDetachedFromWindow() {
                super.onDetachedFromWindow();
            }
        }
    }
}
