/*
 * Drives LiveWallpaperRenderer by calling its GL callbacks directly with null GL and config
 * arguments, then checks the calls RecordingGLES20 recorded and the renderer's public fields. Most
 * tests call startSurface first, so the scene is loaded, the viewport is 1080 × 1920 and the
 * record holds only what the next frame does. Fields such as offscreenEnabled, visible, limitFps
 * and cameraMode are set before onDrawFrame to choose its path.
 */
package wallpaper.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import app.gl.MeshBuffers;
import app.gl.RecordingGLES20;

/** Each test makes the GL thread's calls itself, as EGL can't run here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class LiveWallpaperRendererTest {
    private LiveWallpaperService service;
    private LiveWallpaperRenderer renderer;

    @Before
    public void setUp() {
        RecordingGLES20.calls.clear();
        service = Robolectric.setupService(LiveWallpaperService.class);
        // The service acts as both the context and the RendererConfig, just as the engine passes
        // them.
        renderer = new LiveWallpaperRenderer(service, service);
    }

    private void startSurface() {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // Clearing here keeps the load and viewport calls out of the frame's record.
        RecordingGLES20.calls.clear();
    }

    /**
     * This returns the first shader source containing part, so part must single out one shader.
     */
    private static String shaderSource(String part) {
        for (String call : RecordingGLES20.calls("glShaderSource")) {
            if (call.contains(part)) {
                return call;
            }
        }
        throw new AssertionError("no shader with " + part);
    }

    @Test
    public void surfaceCreatedLoadsEveryShaderMeshAndTextureFromAssets() {
        // With needsReload set, the renderer drops its texture cache after loading, which is
        // checked below.
        renderer.needsReload = true;
        renderer.onSurfaceCreated(null, null);
        for (MeshBuffers mesh : new MeshBuffers[]{renderer.groundMesh, renderer.cloudMeshA, renderer.cloudMeshB,
                renderer.cloudMeshC, renderer.cloudMeshD, renderer.coreMesh, renderer.orbMesh, renderer.orbitMesh,
                renderer.torusMesh}) {
            assertTrue(mesh.indexCount > 0);
        }
        // Each ring mesh has the vertex count of its SpriteParams, in a band of count - 2 triangles.
        assertEquals(3519, renderer.outerRingMesh.indexCount);
        assertEquals(5073, renderer.innerRingMesh.indexCount);
        assertEquals(177, renderer.coreRingMesh.indexCount);
        assertEquals(15275, renderer.haloMesh.indexCount);
        assertTrue(renderer.groundMesh.textureId > 0 && renderer.orbitMesh.secondaryTextureId > 0
                && renderer.overlayState.badgeTexture > 0 && renderer.haloTexture > 0 && renderer.ringTextureB[1] > 0);
        // Without the extension pack every colour texture is ETC2, 4x4, from its .pkm asset.
        assertEquals(8, RecordingGLES20.calls("glCompressedTexImage2D 37492 4 4 8").size());
        // This is a 1000 × 192 half-float RGB texture: 1000 × 192 × 6 bytes = 1152000.
        assertEquals(1, RecordingGLES20.calls("glTexImage2D 34843 1000 192 6407 5131 1152000").size());
        assertNotEquals(renderer.pipeline.primaryTarget.framebufferId, renderer.pipeline.secondaryTarget.framebufferId);
        // These are the two 320 × 512 RGB targets of the offscreen pipeline, each with its own
        // framebuffer.
        assertEquals(2, RecordingGLES20.calls("glTexImage2D 6407 320 512").size());
        // needsReload drops the cache once the scene is loaded.
        assertNull(renderer.textureCache);
        assertFalse(renderer.needsReload);

        RecordingGLES20.calls.clear();
        // With the extension pack, the same eight textures load as 4 × 4 ASTC at 16 bytes a block.
        renderer.aepSupported = true;
        renderer.onSurfaceCreated(null, null);
        assertEquals(8, RecordingGLES20.calls("glCompressedTexImage2D 37808 4 4 16").size());
    }

    @Test
    public void shadersCarryThePostEffectsOfTheEffectMode() {
        // Mode 3 adds a brightness and contrast step to both the ES3 and the gl_FragColor forms of
        // the shader.
        renderer.effectMode = 3;
        renderer.onSurfaceCreated(null, null);
        assertTrue(shaderSource("out vec4 fragColor").contains("fragColor = brightnessContrast(fragColor, 0.1, 1.35);"));
        assertTrue(shaderSource("sTextureB").contains("gl_FragColor = brightnessContrast(gl_FragColor, 0.1, 1.35);"));
        // The filter pass of mode 2 carries that mode's tint.
        assertTrue(shaderSource("vec4(0.74, 0.55, 0.3, 1.0) * grayscale(").contains("uDirection"));
        // The renderer keeps the location the shadow handed out for view_proj_matrix.
        assertEquals(RecordingGLES20.uniforms.get("view_proj_matrix").intValue(), renderer.animatedShader.mvpLocation);
        for (int mode = 1; mode <= 5; mode++) {
            renderer.effectMode = mode;
            // Every mode from 1 to 5 has two post effects, and false picks the gl_FragColor form.
            assertEquals(2, renderer.getPostEffects(true).length);
            assertTrue(renderer.getPostEffects(false)[1].code.startsWith("gl_FragColor = "));
        }
        renderer.effectMode = 6;
        // Mode 6 has no post effects.
        assertEquals(0, renderer.getPostEffects(true).length);
    }

    @Test
    public void surfaceChangedSetsViewportAspectAndCounters() {
        renderer.onSurfaceCreated(null, null);
        renderer.frameCount = 42L;
        // A surface change resets frameCount, here from 42 to 0.
        renderer.onSurfaceChanged(null, 1080, 1920);
        assertEquals(List.of("glViewport 1080 1920"), RecordingGLES20.calls("glViewport"));
        // 1080 / 1920 = 0.5625.
        assertEquals(0.5625F, renderer.aspectRatio, 1e-6F);
        assertEquals(86.4F, renderer.sizeScale, 1e-4F);
        assertEquals(0L, renderer.frameCount);
        assertNull(renderer.textureCache);
    }

    @Test
    public void directFrameSpinsOrbitsAndDrawsTheWholeScene() {
        startSurface();
        renderer.offscreenEnabled = false;
        renderer.spinSpeed = 100.0F;
        renderer.onDrawFrame(null);
        // A spin of 100 is cut to 30.
        assertEquals(30.0F, renderer.spinSpeed, 0.0F);
        // With offscreen off, the scene goes straight to the default framebuffer and no quad pass
        // runs.
        assertEquals(List.of("glBindFramebuffer 0"), RecordingGLES20.calls("glBindFramebuffer"));
        // 13 meshes, 4 rings and 7 orbs as triangles, and 6 tori as points.
        assertEquals(24, RecordingGLES20.calls("glDrawElements 4").size());
        assertEquals(6, RecordingGLES20.calls("glDrawElements 0").size());
        assertTrue(RecordingGLES20.calls("glDrawArrays").isEmpty());

        // At 90 degrees with zero spin, the spin is raised to 1 and the camera sits 120 out on x,
        // near y 0, at height 20.
        renderer.cameraAngle = 90.0F;
        renderer.spinSpeed = 0.0F;
        renderer.onDrawFrame(null);
        assertEquals(1.0F, renderer.spinSpeed, 0.0F);
        assertEquals(120.0F, renderer.cameraPos.x, 0.1F);
        assertEquals(0.0F, renderer.cameraPos.y, 1.0F);
        assertEquals(20.0F, renderer.cameraPos.z, 0.1F);
    }

    @Test
    public void spinDecaysWithElapsedTimeAndBouncesAtMaxSpeed() {
        startSurface();
        renderer.spinSpeed = 10.0F;
        // 300 ms since the start roughly halves the spin, from 10 to about 5.
        renderer.startTime = System.currentTimeMillis() - 300L;
        renderer.onDrawFrame(null);
        assertEquals(5.0F, renderer.spinSpeed, 0.2F);
        // A negative spin smaller than 1 in size comes out as -1, keeping its sign.
        renderer.spinSpeed = -0.5F;
        renderer.onDrawFrame(null);
        assertEquals(-1.0F, renderer.spinSpeed, 0.0F);
    }

    @Test
    public void offscreenFrameBlursWithThePassOfTheFrameMode() {
        startSurface();
        // When visible with offscreen on by default, the frame renders into the primary target and
        // blurs it.
        renderer.visible = true;
        renderer.onDrawFrame(null);
        int primary = renderer.pipeline.primaryTarget.framebufferId;
        int secondary = renderer.pipeline.secondaryTarget.framebufferId;
        // The order is scene into primary, vertical blur into secondary, horizontal blur back into
        // primary, then the screen.
        assertEquals(List.of("glBindFramebuffer " + primary, "glBindFramebuffer " + secondary,
                "glBindFramebuffer " + primary, "glBindFramebuffer 0"), RecordingGLES20.calls("glBindFramebuffer"));
        assertEquals(List.of("glViewport 320 512", "glViewport 320 512", "glViewport 320 512", "glViewport 1080 1920"),
                RecordingGLES20.calls("glViewport"));
        // Without limitFps the filter pass is passTint; with it, the pass is passContrast, as
        // checked at the end.
        assertTrue(RecordingGLES20.calls.contains("glUseProgram " + renderer.pipeline.passTint.programId));
        int direction = RecordingGLES20.uniforms.get("uDirection");
        // Direction (0, 1) then (1, 0) gives the two blur passes in that order.
        assertEquals(List.of("glUniform2f " + direction + " 0.0 1.0", "glUniform2f " + direction + " 1.0 0.0"),
                RecordingGLES20.calls("glUniform2f"));
        // Two blur passes and the blit, whose matrix maps the quad onto the whole screen.
        assertEquals(3, RecordingGLES20.calls("glDrawArrays 5 4").size());
        List<String> matrices = RecordingGLES20.calls("glUniformMatrix4fv");
        assertEquals("glUniformMatrix4fv " + renderer.overlayShader.mvpLocation + " 1.0", matrices.get(matrices.size() - 1));
        // Tori are left out of the blurred scene.
        assertTrue(RecordingGLES20.calls("glDrawElements 0").isEmpty());

        RecordingGLES20.calls.clear();
        renderer.limitFps = true;
        renderer.onDrawFrame(null);
        assertTrue(RecordingGLES20.calls.contains("glUseProgram " + renderer.pipeline.passContrast.programId));
    }

    @Test
    public void previewOverlayIsDrawnOnlyInPreview() throws Exception {
        startSurface();
        renderer.offscreenEnabled = false;
        // attach gives an engine whose only state set is the preview flag the renderer reads.
        renderer.wallpaperEngine = WallpaperStart.attach(service, false);
        renderer.onDrawFrame(null);
        assertTrue(RecordingGLES20.calls("glDrawArrays").isEmpty());
        renderer.wallpaperEngine = WallpaperStart.attach(service, true);
        renderer.onDrawFrame(null);
        // In preview, a single 4-vertex triangle strip draws the overlay. Its orthographic
        // matrix's first entry is 2 / width = 2 / (2 × aspectRatio).
        assertEquals(List.of("glDrawArrays 5 4"), RecordingGLES20.calls("glDrawArrays"));
        // An orthographic projection ±aspectRatio wide.
        assertEquals(1.0F / renderer.aspectRatio, renderer.overlayState.projection[0], 1e-5F);
    }

    @Test
    public void pathCameraFollowsItsSegmentAndPicksAnotherAtItsEnd() {
        startSurface();
        // Mode 2 makes the camera follow a ShapeRegistry segment.
        renderer.cameraMode = 2;
        renderer.motionPath.reversed = true;
        renderer.motionPath.lastTime = 0L;
        renderer.onDrawFrame(null);
        // Reversed, the path starts at the segment's far end.
        assertEquals(renderer.motionPath.segment.end.point.x, renderer.cameraPos.x, 1e-4F);
        assertEquals(renderer.motionPath.segment.end.point.z, renderer.cameraPos.z, 1e-4F);

        int shape = renderer.shapeIndex;
        renderer.setSpeedScale(2.0F);
        // Progress 1.0 is the segment's end, so this frame picks another segment and starts it at
        // 0.
        renderer.motionPath.progress = 1.0D;
        renderer.onDrawFrame(null);
        assertNotEquals(shape, renderer.shapeIndex);
        assertEquals(0.0D, renderer.motionPath.progress, 0.0D);
        PathSegment segment = ShapeRegistry.segments[renderer.shapeIndex];
        // The step is 0.02 times the new segment's speed, for example 0.024 for a segment at 1.2.
        assertEquals(0.02F * segment.speed, renderer.motionPath.unitScale, 1e-6F);
        // setSpeedScale(2) also sets maxSpeed to 2.
        assertEquals(2.0F, renderer.maxSpeed, 0.0F);
    }

    @Test
    public void framesAreLimitedTo42FpsOr30WhenBlurred() {
        // 1000 / 42 and 1000 / 30 ms a frame, less the millisecond the clock rounds away.
        startSurface();
        renderer.limitFps = true;
        // This first frame sets the time the next frame waits against.
        renderer.onDrawFrame(null);
        long start = System.nanoTime();
        renderer.onDrawFrame(null);
        assertTrue(System.nanoTime() - start >= 22_000_000L);
        // Blurred frames are held to 30 fps.
        renderer.blurred = true;
        renderer.onDrawFrame(null);
        start = System.nanoTime();
        renderer.onDrawFrame(null);
        assertTrue(System.nanoTime() - start >= 32_000_000L);
    }

    @Test
    public void debugLogsFpsEvery100Frames() {
        startSurface();
        renderer.debug = true;
        renderer.frameCount = 99L;
        // 100 frames over 2 s is 50 fps, and the lower bound of 45 allows for the time the frame
        // itself takes.
        renderer.surfaceChangedAt = System.currentTimeMillis() - 2000L;
        renderer.onDrawFrame(null);
        assertTrue(renderer.fps >= 45L && renderer.fps <= 50L);
        // The rate is logged under the tag LWP Renderer once frame 100 is reached.
        assertEquals("fps: " + renderer.fps, ShadowLog.getLogsForTag("LWP Renderer").get(0).msg);
    }
}
