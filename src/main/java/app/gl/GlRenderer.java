/*
 * Builds everything the scene draws when GL creates the surface, writing it straight into the
 * LiveWallpaperRenderer this renderer must be. It makes the shader programs first, then the four
 * filter passes and the RenderPipeline built from them, then meshes, colour textures and position
 * textures, all through one TextureLoader. The texture cache outlives surface recreation, while
 * the loader is made anew each time. Between frames the class keeps the matrices;
 * updateModelMatrix reads viewMatrix and projectionMatrix, so both must be set before it runs.
 */
package app.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.service.wallpaper.WallpaperService;

import com.google.android.gms.internal.ads.PostEffect;

import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.gl.texture.TextureLoader;
import app.shader.LinearFilterProgram;
import dual.DualTextureShader;
import filter.FilterPass;
import shader.ColorShader;
import wallpaper.render.LiveWallpaperRenderer;

/**
 * The GL side of the wallpaper: matrices, the state the wallpaper engine sets, and the loading of
 * every shader, mesh and texture of LiveWallpaperRenderer when its surface is created.
 */
public abstract class GlRenderer implements GLSurfaceView.Renderer {
    // The attachment discarded before the frame's first offscreen pass (the screen's colour) and
    // before each blur pass (the depth of the target about to be left).
    protected static final int[] clearAttachments = {GLES30.GL_COLOR};
    protected static final int[] discardAttachments = {GLES30.GL_DEPTH_ATTACHMENT};
    public RendererConfig config;
    public WallpaperService.Engine wallpaperEngine;
    public HashMap<String, TextureData> textureCache;
    public boolean aepSupported;
    public int glMajorVersion;
    public boolean debug;
    public boolean paused;
    public boolean limitFps;
    public boolean blurred;
    public boolean visible;
    public float zoom;
    public float renderScale;
    public float cameraAngle;
    public int width;
    public int height;
    public float aspectRatio;
    public long startTime;
    public long surfaceChangedAt;
    public long frameCount;
    public long fps;
    public FloatBuffer vertexBuffer;
    public float[] mvpMatrix;
    public float[] projectionMatrix;
    public float[] tempMatrix;
    public float[] modelMatrix;
    public float[] viewMatrix;
    /**
     * Holds view times model between the two multiplies of updateModelMatrix. The result of
     * multiplyMM must not overlap its inputs, so mvpMatrix cannot serve here.
     */
    public float[] matrixScratch;

    public static void checkGlError(String op) {
        TextureLoader.checkGlError(op);
    }

    /**
     * Binds the texture to unit GL_TEXTURE0 + unit and sets the sampler uniform to the same
     * number, for example unit 1 and sampler 1. The uniform belongs to the program in use, so call
     * this after useProgram.
     */
    public void bindTexture(int unit, int textureId, int location) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(location, unit);
    }

    /**
     * fovy is in degrees, and the matrix is written from index 0.
     */
    public static void perspective(float[] matrix, float fovy, float aspect, float near, float far) {
        Matrix.perspectiveM(matrix, 0, fovy, aspect, near, far);
    }

    /** Sets the model matrix (rotations in degrees, about x, then y, then z) and mvpMatrix. */
    public void updateModelMatrix(float posX, float posY, float posZ, float rotX, float rotY, float rotZ,
                                  float scaleX, float scaleY, float scaleZ) {
        // rotateM and scaleM multiply on the right, so a vertex is scaled first, then rotated,
        // then translated.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, posX, posY, posZ);
        Matrix.rotateM(modelMatrix, 0, rotZ, 0.0F, 0.0F, 1.0F);
        Matrix.rotateM(modelMatrix, 0, rotY, 0.0F, 1.0F, 0.0F);
        Matrix.rotateM(modelMatrix, 0, rotX, 1.0F, 0.0F, 0.0F);
        Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, scaleZ);
        Matrix.multiplyMM(matrixScratch, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, matrixScratch, 0);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // This is float division, so 1080 by 1920 gives 0.5625.
        aspectRatio = (float) width / height;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {
        // On a context that does not know GL_MAJOR_VERSION the query fails without effect, which
        // leaves glMajorVersion at 0.
        int[] version = new int[1];
        GLES20.glGetIntegerv(GLES30.GL_MAJOR_VERSION, version, 0);
        glMajorVersion = version[0];
        // The cache is created only once, so assets decoded for an earlier surface are found again
        // after recreation.
        if (textureCache == null) {
            textureCache = new HashMap<>();
        }
        TextureLoader loader = new TextureLoader(config.getApplicationContext(), textureCache, new HashMap<>(),
                aepSupported);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Any other subclass fails this cast with ClassCastException.
        LiveWallpaperRenderer scene = (LiveWallpaperRenderer) this;
        PostEffect[] effects = scene.getPostEffects(false);
        // overlayShader is the only program built without post effects, and animatedShader is the
        // only one given getPostEffects(true).
        scene.overlayShader = new GlProgram(new PostEffect[0]);
        scene.diffuseShader = new GlProgram(effects);
        scene.animatedShader = new LinearFilterProgram(scene.getPostEffects(true));
        scene.dualShader = new DualTextureShader(effects);
        scene.colorShader = new ColorShader(effects);

        // Effect modes 0 (none) to 3 give the filter passes.
        int effectMode = scene.effectMode;
        // Each pass is built while effectMode holds its index, and the saved mode is put back
        // afterwards, so the scene's own setting survives the loop.
        FilterPass[] passes = new FilterPass[4];
        for (int mode = 0; mode < passes.length; mode++) {
            scene.effectMode = mode;
            passes[mode] = new FilterPass(scene.getPostEffects(false));
        }
        scene.effectMode = effectMode;
        // The pipeline must come after the passes loop, and building it also creates the two
        // offscreen targets.
        scene.pipeline = new RenderPipeline(this, loader, passes);

        scene.groundMesh = loadMesh(loader, "ground", "ground");
        scene.cloudMeshA = loadMesh(loader, "cloud_a", null);
        scene.cloudMeshB = loadMesh(loader, "cloud_b", null);
        scene.cloudMeshC = loadMesh(loader, "cloud_c", null);
        scene.cloudMeshD = loadMesh(loader, "cloud_d", null);
        scene.coreMesh = loadMesh(loader, "core", null);
        scene.outerRingMesh = loadMesh(loader, "outer_ring", "outer_ring");
        scene.innerRingMesh = loadMesh(loader, "inner_ring", "inner_ring");
        scene.coreRingMesh = loadMesh(loader, "core_ring", null);
        scene.haloMesh = loadMesh(loader, "halo", null);
        scene.orbMesh = loadMesh(loader, "sky", "sky");
        scene.orbitMesh = loadMesh(loader, "orb", "orb");
        // Only orbitMesh gets a second texture; the other meshes keep secondaryTextureId at 0.
        scene.orbitMesh.secondaryTextureId = loadTexture(loader, "orb_glow");
        scene.torusMesh = loadMesh(loader, "torus", "torus");
        // Fills indices 0 and 1 of each array; for example ring_b_1 loads positions/ring_b_1.fp at
        // the size that ringParamsB[1] gives.
        for (int i = 0; i < 2; i++) {
            scene.ringTextureA[i] = loadPositions(loader, scene.ringParamsA[i], "ring_a_" + i);
            scene.ringTextureB[i] = loadPositions(loader, scene.ringParamsB[i], "ring_b_" + i);
            scene.coreTextures[i] = loadPositions(loader, scene.coreParams[i], "core_" + i);
        }
        scene.haloTexture = loadPositions(loader, scene.haloParams, "halo");
        scene.overlayState.badgeTexture = loadTexture(loader, "preview");
    }

    private MeshBuffers loadMesh(TextureLoader loader, String name, String texture) {
        // For example ("ground", "ground") reads meshes/ground.mesh and textures/ground.png, while
        // a null texture name leaves textureId at 0.
        MeshBuffers mesh = MeshBuffers.load(loader, "meshes/" + name + ".mesh");
        if (texture != null) {
            mesh.textureId = loadTexture(loader, texture);
        }
        return mesh;
    }

    // Colour textures come as ASTC where the device has the Android extension pack, else as ETC2.
    private int loadTexture(TextureLoader loader, String name) {
        String asset = "textures/" + name + ".png";
        return aepSupported ? loader.loadAstcTexture(asset) : loader.loadEtc2Texture(asset, Boolean.FALSE, GLES20.GL_LINEAR);
    }

    private static int loadPositions(TextureLoader loader, SpriteParams params, String name) {
        return loader.loadFpTexture(params.width, params.height, "positions/" + name + ".fp");
    }
}
