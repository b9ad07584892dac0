/*
 * Renders a live wallpaper scene with OpenGL ES: clouds, a ground mesh, rings animated from
 * position textures, camera-facing orbs and additive point tori, seen from a camera that either
 * circles the scene or follows a randomly picked path segment. Each onDrawFrame advances the
 * camera spin, the animation timers and the path progress from wall-clock time. It then either
 * draws straight to the screen, or draws into a 320×512 target, blurs that in two passes and shows
 * it as a full-screen quad; in preview a badge quad is blended on top. drawScene owns the draw
 * order and blend and depth state. The draw helpers bind buffers, set the attribute layout and
 * upload the matrix, and they expect the caller to have chosen the program and textures.
 * onSurfaceChanged sets the width, height, sizeScale and startTime that frames read.
 */
package wallpaper.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import com.google.android.gms.internal.ads.PostEffect;
import com.google.android.gms.internal.ads.PreviewOverlay;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import util.ModeMapper;

import filter.FilterPass;

import app.gl.AnimationTimer;
import app.gl.FrameLimiter;
import app.gl.GlRenderer;
import app.gl.MeshBuffers;
import app.gl.RenderPipeline;
import app.gl.RendererConfig;
import app.gl.SpriteParams;
import app.gl.Vector3;
import app.gl.texture.TextureLoader;

import app.shader.LinearFilterProgram;

import camera.MotionPath;

import dual.DualTextureShader;

import shader.ColorShader;
import app.gl.GlProgram;

/**
 * Matrices, width, height, startTime, zoom, cameraAngle and the draw helpers bindTexture,
 * updateModelMatrix and perspective come from GlRenderer; this class fills them in and drives them
 * per frame.
 */
public final class LiveWallpaperRenderer extends GlRenderer {
    private static final String TAG = "LWP Renderer";
    public final Boolean wobbleEnabled;
    /**
     * When a decaying spin drops below maxSpeed, true holds it at ±maxSpeed and false stops it at
     * 0.
     */
    public final boolean bounce;
    // Full-screen quad: position xyz followed by texture coordinates uv
    private static final float[] vertexData = {
            -1.0F, -1.0F, -5.0F, 0.0F, 0.0F,
            1.0F, -1.0F, -5.0F, 1.0F, 0.0F,
            -1.0F, 1.0F, -5.0F, 0.0F, 1.0F,
            1.0F, 1.0F, -5.0F, 1.0F, 1.0F
    };
    /**
     * Written by updateCamera each frame; drawOrb aims orbs at it and drawScene draws orbMesh at
     * it.
     */
    public final Vector3 cameraPos;
    /**
     * Shared path state: pickRandomShape sets its segment and duration, onDrawFrame advances
     * progress, and updateCamera reads its view matrix and position in camera mode 2.
     */
    public final MotionPath motionPath;
    public final AnimationTimer wobbleTimer;
    public final AnimationTimer swayTimer;
    public final AnimationTimer pulseTimer;
    public final AnimationTimer haloTimer;
    public final AnimationTimer bobTimer;
    public final AnimationTimer spinTimer;
    public final AnimationTimer lightTimer;
    public final SpriteParams haloParams;
    /**
     * Each of these two-entry arrays is indexed by activeIndex, so one frame uses entry 0 or entry
     * 1 for every ring.
     */
    public final SpriteParams[] ringParamsB;
    public final SpriteParams[] ringParamsA;
    public final SpriteParams[] coreParams;
    /**
     * Position textures paired with the SpriteParams of the same index; drawRing binds them to
     * texture unit 1.
     */
    public final int[] ringTextureA;
    public final int[] ringTextureB;
    public final int[] coreTextures;
    /**
     * Fixed orb positions; drawOrb gets each one's array index as its phase offset, so they bob
     * out of step.
     */
    public final Vector3[] orbPoints;
    public RenderPipeline pipeline;
    public GlProgram overlayShader;
    public GlProgram diffuseShader;
    public LinearFilterProgram animatedShader;
    public DualTextureShader dualShader;
    public ColorShader colorShader;
    public MeshBuffers groundMesh;
    public int haloTexture;
    public MeshBuffers outerRingMesh;
    public MeshBuffers innerRingMesh;
    public MeshBuffers coreMesh;
    public MeshBuffers haloMesh;
    public MeshBuffers coreRingMesh;
    public MeshBuffers torusMesh;
    public MeshBuffers cloudMeshA;
    public MeshBuffers cloudMeshB;
    public MeshBuffers cloudMeshC;
    public MeshBuffers cloudMeshD;
    public MeshBuffers orbitMesh;
    public MeshBuffers orbMesh;
    /**
     * When true, onSurfaceCreated drops textureCache once and clears the flag.
     */
    public Boolean needsReload;
    /**
     * Index into ShapeRegistry.segments of the current path; pickRandomShape never picks the same
     * index twice in a row when there are at least two segments.
     */
    public int shapeIndex;
    /**
     * Point size for the tori, 8% of the shorter surface side; set in onSurfaceChanged.
     */
    public float sizeScale;
    /**
     * With visible, selects the offscreen blur path in onDrawFrame and hides the tori in
     * drawScene.
     */
    public boolean offscreenEnabled;
    /**
     * 1 circles the scene with cameraAngle, 2 follows motionPath; other values leave the camera
     * unchanged.
     */
    public int cameraMode;
    /**
     * Read by getPostEffects through ModeMapper.toMode to choose a shader post effect.
     */
    public int effectMode;
    /**
     * Multiplier on camera spin in degrees per 350 ms; values other than ±1 decay each frame and
     * are clamped to ±30.
     */
    public float spinSpeed;
    /**
     * 0 or 1, picked at random in pickRandomShape and onSurfaceCreated.
     */
    public int activeIndex;
    /**
     * Floor that a decaying spin is held at; setSpeedScale sets it.
     */
    public float maxSpeed;
    public float speedScale;
    public final PreviewOverlay overlayState;

    /**
     * Sets the inherited render state, then the scene constants. pickRandomShape runs last but one
     * because it reads motionPath, shapeIndex and speedScale.
     */
    public LiveWallpaperRenderer(Context context, RendererConfig wallpaper) {
        startTime = 0L;
        debug = true;
        paused = false;
        renderScale = 1.0F;
        mvpMatrix = new float[16];
        projectionMatrix = new float[16];
        tempMatrix = new float[16];
        // The full-screen quad lies at z = -5, inside this box, so the blit fills the screen.
        Matrix.orthoM(tempMatrix, 0, -1.0F, 1.0F, -1.0F, 1.0F, 1.0F, 10.0F);
        modelMatrix = new float[16];
        viewMatrix = new float[16];
        matrixScratch = new float[32];
        limitFps = false;
        blurred = false;
        visible = false;
        zoom = 0.0F;
        config = wallpaper;
        ((Buffer) (vertexBuffer = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer())
                .put(vertexData)).position(0);
        // Records whether the device reports the OpenGL ES Android Extension Pack feature.
        aepSupported = context.getPackageManager().hasSystemFeature("android.hardware.opengles.aep");
        needsReload = false;
        maxSpeed = 1.0F;
        speedScale = 1.0F;
        bounce = true;
        wobbleEnabled = Boolean.TRUE;
        shapeIndex = 0;
        effectMode = 1;
        Vector3 camera = new Vector3();
        camera.x = 0.0F;
        camera.y = 0.0F;
        camera.z = 800.0F;
        cameraPos = camera;
        motionPath = new MotionPath();
        ringParamsA = new SpriteParams[2];
        ringParamsA[0] = new SpriteParams(1000, 3521, 9);
        ringParamsA[1] = new SpriteParams(1000, 3521, 9);
        ringParamsB = new SpriteParams[2];
        ringParamsB[0] = new SpriteParams(1000, 5075, 10);
        ringParamsB[1] = new SpriteParams(1000, 5075, 9);
        coreParams = new SpriteParams[2];
        coreParams[0] = new SpriteParams(179, 179, 9);
        coreParams[1] = new SpriteParams(179, 179, 9);
        haloParams = new SpriteParams(1000, 15277, 12);
        ringTextureA = new int[2];
        ringTextureB = new int[2];
        coreTextures = new int[2];
        activeIndex = 0;
        orbPoints = new Vector3[4];
        orbPoints[0] = new Vector3(1.6, 8.29, 16.990000000000002);
        orbPoints[1] = new Vector3(2.8699999999999997, 6.78, 14.8);
        orbPoints[2] = new Vector3(1.04, 10.049999999999999, 17.6);
        orbPoints[3] = new Vector3(-8.84, -24.51, 82.10000000000001);
        // Start in orbit mode, with the offscreen path allowed.
        cameraMode = 1;
        offscreenEnabled = true;
        debug = false;
        wobbleTimer = new AnimationTimer(8000.0F);
        swayTimer = new AnimationTimer(10000.0F);
        pulseTimer = new AnimationTimer(5000.0F);
        haloTimer = new AnimationTimer(50000.0F);
        bobTimer = new AnimationTimer(700.0F);
        spinTimer = new AnimationTimer(1.2003333E07F);
        // speedScale was set to 1 above, so this period is 10000 ms; later calls to setSpeedScale
        // do not change it.
        lightTimer = new AnimationTimer(10000.0F * speedScale * speedScale);
        // minDuration is read by pickRandomShape below; unitScale is set here but pickRandomShape
        // overwrites it.
        motionPath.unitScale = 0.01F;
        motionPath.minDuration = 8000.0F;
        // motionPath, shapeIndex and speedScale must be assigned first. This call sets the path's
        // segment and duration, and activeIndex.
        pickRandomShape();
        // The overlay holds this renderer and reads its aspectRatio when the preview badge is
        // drawn.
        overlayState = new PreviewOverlay(this);
    }

    /**
     * Draws one ring mesh with animatedShader, which the caller must already have in use.
     * primaryTexture goes to unit 0, positionTexture to unit 1, and params with phase choose which
     * part of the position texture to read.
     */
    public final void drawRing(float phase, SpriteParams params, MeshBuffers mesh, int primaryTexture,
                               int positionTexture) {
        // A fixed 1000 is sent as the texture width uniform, whatever params.textureWidth holds.
        GLES20.glUniform1i(animatedShader.textureWidthLocation, 1000);
        bindTexture(0, primaryTexture, animatedShader.textureLocation);
        bindTexture(1, positionTexture, animatedShader.positionsLocation);

        float textureWidth = params.textureWidth;
        // This is a triangle wave over phase in [0, 1]: 0 → 0, 0.25 → 0.25, 0.5 → 0.5, 0.75 →
        // 0.25, 1 → 0. Doubled below, it runs 0 → 1 → 0, so the frame offset rises and falls back
        // instead of jumping when phase wraps.
        float wave = phase < 0.5 ? phase : 1.0F - phase;

        // Example: phase 0.25 with frameCount 9 gives stride × 0.5 × 8 + startOffset, which is 4 ×
        // stride + startOffset.
        float offset =
                params.stride * wave * 2.0F * (params.frameCount - 1) + params.startOffset;

        // Packs four values into one vec4 uniform: textureWidth, texelHalfWidth, the animated
        // offset and chunkSize.
        GLES20.glUniform4f(animatedShader.texelSizesLocation, textureWidth,
                params.texelHalfWidth, offset, params.chunkSize);

        // This is the reciprocal of params.rowCount; a zero row count yields infinity.
        float texelHeight = 1.0F / params.rowCount;
        GLES20.glUniform1f(animatedShader.texelHeightLocation, texelHeight);
        LinearFilterProgram shader = animatedShader;
        // 34962 and 34963 are GL_ARRAY_BUFFER and GL_ELEMENT_ARRAY_BUFFER; the mesh's VBO and IBO
        // must be bound before the pointer and draw calls below.
        GLES20.glBindBuffer(34962, mesh.vertexBufferId);
        GLES20.glBindBuffer(34963, mesh.indexBufferId);
        // Every ring is placed at the origin with scale 10 on all axes; only the textures and
        // params differ.
        updateModelMatrix(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 10.0F, 10.0F,
                10.0F);
        // Only the texture-coordinate attribute is enabled: 2 half floats (5131, GL_HALF_FLOAT)
        // per vertex, 4 bytes apart.
        GLES20.glEnableVertexAttribArray(shader.texCoordLocation);
        GLES20.glVertexAttribPointer(shader.texCoordLocation, 2, 5131, false, 4, 0);
        GLES20.glUniformMatrix4fv(shader.mvpLocation, 1, false, mvpMatrix, 0);
        // Mode 4 is GL_TRIANGLES; indexCount is multiplied by 3 to give the number of
        // unsigned-short (5123) indices drawn.
        GLES20.glDrawElements(4, mesh.indexCount * 3, 5123, 0);
        TextureLoader.checkGlError("DiffuseAnimatedTextureShader glDrawElements");
    }

    /**
     * Draws a textured mesh with the given position, rotation and scale. The caller must have
     * called useProgram and bound the texture, as drawScene does before each group.
     */
    public final void drawMesh(GlProgram shader, MeshBuffers mesh, float posX, float posY, float posZ,
                               float rotX, float rotY, float rotZ, float scaleX, float scaleY,
                               float scaleZ) {
        GLES20.glBindBuffer(34962, mesh.vertexBufferId);
        GLES20.glBindBuffer(34963, mesh.indexBufferId);
        GLES20.glEnableVertexAttribArray(shader.positionLocation);
        GLES20.glEnableVertexAttribArray(shader.texCoordLocation);
        // Half-float vertices with a 12-byte stride: xyz take 6 bytes, uv starts at byte 6 and
        // takes 4, and 2 bytes pad each vertex.
        GLES20.glVertexAttribPointer(shader.positionLocation, 3, 5131, false, 12, 0);
        GLES20.glVertexAttribPointer(shader.texCoordLocation, 2, 5131, false, 12, 6);
        // mvpMatrix is uploaded right after updateModelMatrix, so it carries this call's
        // transform; the call order matters.
        updateModelMatrix(posX, posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ);
        GLES20.glUniformMatrix4fv(shader.mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glDrawElements(4, mesh.indexCount * 3, 5123, 0);
        checkGlError("glDrawElements");
    }

    /**
     * Draws orbitMesh at a point, turned about z to face the camera and stretched on z by a
     * bobbing pulse. dualShader and its two textures must already be bound by the caller.
     */
    public final void drawOrb(float posX, float posY, float posZ, float phaseOffset) {
        double angle = (float) bobTimer.value * 6.2831855F * 2.0F + phaseOffset;
        // cos + sin lies in [−2, 2], so pulse stays in [0, 1]. Example: angle 0 gives (1 + 0 + 2)
        // / 4 = 0.75.
        float pulse = (float) (Math.cos(angle * 3.31) + (Math.sin(angle) + 2.0)) / 4.0F;
        DualTextureShader shader = dualShader;
        MeshBuffers mesh = orbitMesh;
        // Example: with the camera straight along +x from the orb, atan2(0, dx) is 0, so rotationZ
        // is 90 degrees.
        float dx = cameraPos.x - posX;
        // Turn the orb towards the camera, in degrees
        float rotationZ = ((float) Math.atan2(cameraPos.y - posY, dx) + 1.5707964F) * 57.2958F;
        GLES20.glBindBuffer(34962, mesh.vertexBufferId);
        GLES20.glBindBuffer(34963, mesh.indexBufferId);
        GLES20.glEnableVertexAttribArray(shader.positionLocation);
        GLES20.glEnableVertexAttribArray(shader.texCoordLocation);
        // Unlike drawMesh, this mesh uses 32-bit floats (5126): a 20-byte stride with uv at byte
        // 12.
        GLES20.glVertexAttribPointer(shader.positionLocation, 3, 5126, false, 20, 0);
        GLES20.glVertexAttribPointer(shader.texCoordLocation, 2, 5126, false, 20, 12);
        // The z scale runs from 4 to 6 as pulse goes from 0 to 1; the 0.75 above gives 5.5.
        updateModelMatrix(posX, posY, posZ, 0.0F, 0.0F, rotationZ, 5.0F, 5.0F,
                pulse * 2.0F + 4.0F);
        GLES20.glUniformMatrix4fv(shader.mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glDrawElements(4, mesh.indexCount * 3, 5123, 0);
        TextureLoader.checkGlError("glDrawElements");
    }

    /**
     * Draws a mesh's vertices as points with the color shader; only position is read, as floats
     * with a 20-byte stride. The caller sets the program, blend, point size and color.
     */
    public final void drawColorMesh(ColorShader shader, MeshBuffers mesh, float posX, float posY,
                                    float posZ, float rotX, float rotY, float rotZ, float scaleX,
                                    float scaleY, float scaleZ) {
        GLES20.glBindBuffer(34962, mesh.vertexBufferId);
        GLES20.glBindBuffer(34963, mesh.indexBufferId);
        GLES20.glEnableVertexAttribArray(shader.positionLocation);
        GLES20.glVertexAttribPointer(shader.positionLocation, 3, 5126, false, 20, 0);
        updateModelMatrix(posX, posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ);
        GLES20.glUniformMatrix4fv(shader.mvpLocation, 1, false, mvpMatrix, 0);
        // Mode 0 is GL_POINTS, so each index becomes one point of size sizeScale.
        GLES20.glDrawElements(0, mesh.indexCount * 3, 5123, 0);
        checkGlError("glDrawElements");
    }

    /**
     * Draws the whole scene into whatever framebuffer is bound, in three stages: opaque diffuse
     * meshes, animated rings, then blended orbs and tori. It leaves blending off and depth writes
     * on.
     */
    public final void drawScene() {
        diffuseShader.useProgram();
        // This texture stays bound on unit 0 for every diffuse draw up to the ground, clouds and
        // core copies included.
        bindTexture(0, groundMesh.textureId, diffuseShader.textureLocation);

        // One full wobble cycle per timer cycle, with a 0.1 amplitude on each rotation axis;
        // wobbleZ below turns twice as fast.
        double wobbleAngle = (float) wobbleTimer.value * 6.283185307179586;
        float wobbleX = (float) Math.sin(wobbleAngle) * 0.1F;
        float wobbleY = (float) Math.cos(wobbleAngle) * 0.1F;
        float wobbleZ = (float) Math.sin((float) wobbleTimer.value * 2.0 * 3.141592653589793 * 2.0) * 0.1F;

        // Sway moves the meshes along z by up to 3 (sin) or 4 (cos) units, a quarter cycle apart.
        double swayAngle = (float) swayTimer.value * 6.283185307179586;
        float swayX = (float) Math.sin(swayAngle) * 3.0F;
        float swayY = (float) Math.cos(swayAngle) * 4.0F;

        // Clouds come first; cloudMeshC is drawn twice with different offsets and scale.
        drawMesh(diffuseShader, cloudMeshA, -50.0F, 12.0F, -10.0F + swayX, wobbleX, wobbleY, wobbleZ,
                10.0F, 10.0F, 10.0F);
        drawMesh(diffuseShader, cloudMeshB, -44.0F, -11.0F, -4.0F + swayY, wobbleZ, wobbleY, wobbleX,
                10.0F, 10.0F, 10.0F);

        GlProgram shader = diffuseShader;
        MeshBuffers mesh = cloudMeshC;
        drawMesh(shader, mesh, -28.0F, -26.0F, -16.0F - swayX, wobbleZ, -wobbleY, wobbleX, 10.0F,
                10.0F, 10.0F);

        shader = diffuseShader;
        mesh = cloudMeshD;
        drawMesh(shader, mesh, 3.0F, -30.0F, 0.0F - swayY, -wobbleX, wobbleZ, wobbleY, 10.0F, 10.0F,
                10.0F);

        shader = diffuseShader;
        mesh = cloudMeshC;
        drawMesh(shader, mesh, 12.0F, 22.0F, -16.0F - swayX, wobbleX, wobbleZ, wobbleY, 9.0F, 9.0F,
                9.0F);

        shader = diffuseShader;
        mesh = coreMesh;
        // Six coreMesh copies follow. Three of these positions are repeated by the drawOrb calls
        // at the end, so moving one here means moving its orb too.
        drawMesh(shader, mesh, -35.0F, -29.0F, 85.0F - swayX, wobbleX, wobbleZ, wobbleY, 10.0F, 10.0F,
                10.0F);

        shader = diffuseShader;
        mesh = coreMesh;
        drawMesh(shader, mesh, -33.0F, -22.0F, 95.0F - swayY, wobbleZ, wobbleY, wobbleX, 8.0F, 8.0F,
                8.0F);

        shader = diffuseShader;
        mesh = coreMesh;
        drawMesh(shader, mesh, -18.0F, -28.0F, 102.0F + swayX, -wobbleX, -wobbleY, wobbleZ, 10.0F,
                10.0F, 10.0F);

        shader = diffuseShader;
        mesh = coreMesh;
        drawMesh(shader, mesh, -10.0F, -42.0F, 113.0F + swayY, wobbleX, wobbleY, wobbleZ, 11.0F, 11.0F,
                11.0F);

        shader = diffuseShader;
        mesh = coreMesh;
        drawMesh(shader, mesh, 11.0F, -9.0F, 87.0F - swayX, -wobbleX, wobbleZ, -wobbleY, 9.0F, 9.0F,
                9.0F);

        shader = diffuseShader;
        mesh = coreMesh;
        drawMesh(shader, mesh, -18.0F, -11.0F, 90.0F - swayY, -wobbleY, wobbleZ, wobbleX, 9.0F, 9.0F,
                9.0F);

        shader = diffuseShader;
        mesh = groundMesh;
        drawMesh(shader, mesh, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 10.0F, 10.0F, 10.0F);

        // The rings switch to animatedShader. The first three follow pulseTimer and the
        // activeIndex sprite set; the halo follows its own slower haloTimer.
        animatedShader.useProgram();
        drawRing(
                (float) pulseTimer.value,
                ringParamsA[activeIndex],
                outerRingMesh,
                outerRingMesh.textureId,
                ringTextureA[activeIndex]);
        drawRing(
                (float) pulseTimer.value,
                ringParamsB[activeIndex],
                innerRingMesh,
                innerRingMesh.textureId,
                ringTextureB[activeIndex]);
        // The core ring reuses the ground texture as its primary texture.
        drawRing(
                (float) pulseTimer.value,
                coreParams[activeIndex],
                coreRingMesh,
                groundMesh.textureId,
                coreTextures[activeIndex]);
        drawRing(
                (float) haloTimer.value,
                haloParams,
                haloMesh,
                groundMesh.textureId,
                haloTexture);

        // Depth writes stay off for the camera mesh and the blended draws after it, so they do not
        // hide one another; they are turned back on at the end.
        GLES20.glDepthMask(false);
        diffuseShader.useProgram();
        bindTexture(0, orbMesh.textureId, diffuseShader.textureLocation);

        GlProgram diffuse = this.diffuseShader;
        Vector3 camera = this.cameraPos;
        // orbMesh is drawn at the camera's own position, rotated −72 degrees about z.
        drawMesh(diffuse, orbMesh, camera.x, camera.y, camera.z, 0.0F, 0.0F, -72.0F, 5.0F,
                5.0F, 5.0F);

        // 3042 is GL_BLEND; factors 1 and 771 are GL_ONE and GL_ONE_MINUS_SRC_ALPHA, a
        // premultiplied-alpha blend.
        GLES20.glEnable(3042);
        GLES20.glBlendFunc(1, 771);
        dualShader.useProgram();
        bindTexture(0, orbitMesh.textureId, dualShader.textureLocation);
        bindTexture(1, orbitMesh.secondaryTextureId, dualShader.textureLocationB);

        // The index doubles as phase offset, so orb i bobs i radians ahead of orb 0.
        for (int i = 0; i < orbPoints.length; ++i) {
            Vector3 point = orbPoints[i];
            drawOrb(point.x, point.y, point.z, i);
        }

        // These three orbs sit on three of the coreMesh copies and move with the same sway terms.
        drawOrb(-35.0F, -29.0F, 85.0F - swayX, 0.5F);
        drawOrb(-18.0F, -28.0F, 102.0F + swayX, 0.8F);
        drawOrb(-18.0F, -11.0F, 90.0F - swayY, 0.1F);

        // The same test as onDrawFrame's direct branch, so the tori appear only when drawing
        // straight to the screen, never in the blurred image.
        if (!offscreenEnabled || !visible) {
            colorShader.useProgram();
            // GL_ONE, GL_ONE: additive blending, so overlapping points brighten each other.
            GLES20.glBlendFunc(1, 1);
            bindTexture(0, torusMesh.textureId, colorShader.textureLocation);
            float pointSize = sizeScale;
            // Example: a 1080×1920 surface gives a point size of 1080 × 0.08 = 86.4.
            GLES20.glUniform1f(colorShader.pointSizeLocation, pointSize);
            GLES20.glUniform4f(colorShader.colorLocation, 0.06F, 0.06F, 0.06F, 1.0F);
            // spinTimer.value is scaled by 360 and then by 57.2958 to give the rotation passed to
            // all three axes.
            float spinAngle = (float) spinTimer.value * 360.0F * 57.2958F;
            ColorShader shader2 = colorShader;
            MeshBuffers mesh2 = torusMesh;
            drawColorMesh(shader2, mesh2, 0.0F, 0.0F, 0.0F, spinAngle, spinAngle, spinAngle, 0.65F,
                    0.65F, 0.65F);
            shader2 = colorShader;
            mesh2 = torusMesh;
            drawColorMesh(shader2, mesh2, 0.0F, 0.0F, 0.0F, spinAngle, -spinAngle, spinAngle, 0.65F,
                    0.65F, 0.65F);
            shader2 = colorShader;
            mesh2 = torusMesh;
            drawColorMesh(shader2, mesh2, 0.0F, 0.0F, 70.0F, -spinAngle, spinAngle, -spinAngle, 0.65F,
                    0.65F, 0.65F);
            shader2 = colorShader;
            mesh2 = torusMesh;
            drawColorMesh(shader2, mesh2, 0.0F, 0.0F, 50.0F, spinAngle, -spinAngle, spinAngle, 0.65F,
                    0.65F, 0.65F);
            shader2 = colorShader;
            mesh2 = torusMesh;
            drawColorMesh(shader2, mesh2, -5.0F, 5.0F, 70.0F, -spinAngle, -spinAngle, spinAngle, 0.13F,
                    0.13F, 0.13F);
            shader2 = colorShader;
            mesh2 = torusMesh;
            drawColorMesh(shader2, mesh2, -5.0F, 5.0F, 0.0F, -spinAngle, -spinAngle, -spinAngle, 0.1625F,
                    0.1625F, 0.1625F);
        }

        // Restores the state the opaque draws of the next frame expect.
        GLES20.glDisable(3042);
        GLES20.glDepthMask(true);
    }

    /**
     * Returns GLSL snippets for the selected effectMode, each paired with a marker string: one
     * holds helper functions for the uniforms section, one rewrites the output color after the
     * fragment body. Modes with no effect get an empty array.
     */
    public final PostEffect[] getPostEffects(boolean fragColorSupported) {
        // GLSL ES 3.00 shaders write a declared output named fragColor here; GLSL ES 1.00 uses the
        // built-in gl_FragColor.
        String output = fragColorSupported ? "fragColor" : "gl_FragColor";
        switch (ModeMapper.toMode(effectMode)) {
            // Brighten, raise contrast, then convert to luma with weights 0.299, 0.587 and 0.114.
            // Example: a 0.5 gray becomes 0 × 1.15 + 0.5 + 0.1 = 0.6.
            case 1:
                return new PostEffect[]{
                        new PostEffect(
                                "/*UNIFORMS*/",
                                "vec4 grayscale(in vec4 color) {\n"
                                        + "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n"
                                        + "  return vec4(y, y, y, color.a);\n"
                                        + "}\n"
                                        + "vec4 brightnessContrast(in vec4 inColor, in float brightness, in "
                                        + "float contrast)\n"
                                        + "{\n"
                                        + "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, "
                                        + "inColor.a);\n"
                                        + "}\n"),
                        new PostEffect(
                                "/*POST_FRAGMENT*/",
                                output
                                        + " = grayscale(brightnessContrast("
                                        + output
                                        + ", 0.1, 1.15));")
                };
            // As case 1 but with brightness 0.3 and contrast 0.9, then multiplied by the fixed
            // color (0.74, 0.55, 0.3), giving a tinted gray.
            case 2:
                return new PostEffect[]{
                        new PostEffect(
                                "/*UNIFORMS*/",
                                "vec4 grayscale(in vec4 color) {\n"
                                        + "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n"
                                        + "  return vec4(y, y, y, color.a);\n"
                                        + "}\n"
                                        + "vec4 brightnessContrast(in vec4 inColor, in float brightness, in "
                                        + "float contrast)\n"
                                        + "{\n"
                                        + "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, "
                                        + "inColor.a);\n"
                                        + "}\n"),
                        new PostEffect(
                                "/*POST_FRAGMENT*/",
                                output
                                        + " = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast("
                                        + output
                                        + ", 0.3, 0.9));")
                };
            // Color is kept: only brightness 0.1 and contrast 1.35. Example: 0.6 becomes 0.1 ×
            // 1.35 + 0.6 = 0.735.
            case 3:
                return new PostEffect[]{
                        new PostEffect(
                                "/*UNIFORMS*/",
                                "vec4 brightnessContrast(in vec4 inColor, in float brightness, in "
                                        + "float contrast)\n"
                                        + "{\n"
                                        + "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, "
                                        + "inColor.a);\n"
                                        + "}\n"),
                        new PostEffect(
                                "/*POST_FRAGMENT*/",
                                output + " = brightnessContrast(" + output + ", 0.1, 1.35);")
                };
            // Contrast 0.8 with no brightness shift pulls channels toward 0.5. Example: 1.0
            // becomes 0.9.
            case 4:
                return new PostEffect[]{
                        new PostEffect(
                                "/*UNIFORMS*/",
                                "vec4 brightnessContrast(in vec4 inColor, in float brightness, in "
                                        + "float contrast)\n"
                                        + "{\n"
                                        + "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, "
                                        + "inColor.a);\n"
                                        + "}\n"),
                        new PostEffect(
                                "/*POST_FRAGMENT*/",
                                output + " = brightnessContrast(" + output + ", 0.0, 0.8);")
                };
            // Brightness 100 and contrast 600 push channels far outside [0, 1]. Example: 0.4
            // becomes −0.1 × 600 + 100.5 = 40.5 before grayscale.
            case 5:
                return new PostEffect[]{
                        new PostEffect(
                                "/*UNIFORMS*/",
                                "vec4 grayscale(in vec4 color) {\n"
                                        + "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n"
                                        + "  return vec4(y, y, y, color.a);\n"
                                        + "}\n"
                                        + "vec4 brightnessContrast(in vec4 inColor, in float brightness, in "
                                        + "float contrast)\n"
                                        + "{\n"
                                        + "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, "
                                        + "inColor.a);\n"
                                        + "}\n"),
                        new PostEffect(
                                "/*POST_FRAGMENT*/",
                                output
                                        + " = grayscale(brightnessContrast("
                                        + output
                                        + ", 100.0, 600.0));")
                };
            // Any other mode adds no snippets.
            default:
                return new PostEffect[0];
        }
    }

    /**
     * Sets cameraPos and viewMatrix for the current mode; the drawScene that follows reads both.
     */
    public final void updateCamera() {
        if (cameraMode == 1) {
            // cameraAngle is in degrees. The camera circles the z axis at radius 120 and looks at
            // (0, 0, 40) with +z up; its height swings 50 ± 30 twice per turn. Example: cameraAngle
            // 0 gives (0, 120, 80), and cameraAngle 90 gives (120, 0, 20).
            float angle = cameraAngle;
            double radianAngle = angle / 360.0D * 3.141592653589793D * 2.0D;
            float sinAngle = (float) Math.sin(radianAngle);
            float cosAngle = (float) Math.cos(radianAngle);
            float cosDouble = (float) Math.cos(radianAngle * 2.0D);
            cameraPos.x = sinAngle * 120.0F;
            cameraPos.y = cosAngle * 120.0F;
            cameraPos.z = 50.0F + cosDouble * 30.0F;
            Matrix.setLookAtM(viewMatrix, 0, cameraPos.x, cameraPos.y, cameraPos.z,
                    0.0F, 0.0F, 40.0F, 0.0F, 0.0F, 1.0F);
        } else if (cameraMode == 2) {
            // This assigns the array itself, so viewMatrix and motionPath.viewMatrix become one
            // array; after a switch back to mode 1, setLookAtM writes into that shared array.
            viewMatrix = motionPath.viewMatrix;
            Vector3 position = motionPath.position;
            cameraPos.x = position.x;
            cameraPos.y = position.y;
            cameraPos.z = position.z;
        }
    }

    /**
     * Starts a new camera path: picks a different segment, a random direction and a duration,
     * resets progress, and draws a new activeIndex.
     */
    public final void pickRandomShape() {
        PathSegment[] shapes = ShapeRegistry.segments;
        // The offset runs from 1 to length − 2, so neither the current index nor the one before it
        // is chosen. Example: 5 segments at index 2 give 3, 4 or 0. One segment always gives 0; an
        // empty array makes % throw ArithmeticException.
        int nextIndex =
                (shapeIndex + 1 + (int) (Math.random() * (shapes.length - 2))) % shapes.length;
        shapeIndex = nextIndex;

        // Half the time the path is run from end to start.
        boolean reverse = Math.random() < 0.5D;
        float scaleMultiplier = speedScale;
        motionPath.reversed = reverse;
        PathSegment segment = shapes[nextIndex];
        // The path speed scales with the segment's own speed and the user's speedScale; a faster
        // path has a shorter duration below.
        motionPath.unitScale = 0.01F * segment.speed * scaleMultiplier;
        motionPath.segment = segment;

        Vector3 startPoint = segment.start.point;
        Vector3 endPoint = segment.end.point;

        double dx = Math.pow(endPoint.x - startPoint.x, 2.0D);
        double dy = Math.pow(endPoint.y - startPoint.y, 2.0D);
        double dz = Math.pow(endPoint.z - startPoint.z, 2.0D);
        // Straight-line distance between the segment's start and end points.
        float distance = (float) Math.sqrt(dz + (dy + dx));

        // Duration is in milliseconds, since onDrawFrame adds elapsed ms / duration to progress.
        // Example: distance 100, speed 1 and speedScale 1 give 100 / 0.01 = 10000 ms. Anything
        // shorter is raised to minDuration.
        motionPath.duration = Math.max(distance / motionPath.unitScale, motionPath.minDuration);
        // Zeroing lastTime makes the next onDrawFrame only stamp the time rather than add a gap
        // measured from an older path.
        motionPath.lastTime = 0L;
        motionPath.progress = 0.0D;
        motionPath.progressF = 0.0F;
        motionPath.update();
        // Changing shape also picks the other ring and core sprite set half the time.
        activeIndex = Math.random() >= 0.5D ? 1 : 0;
    }

    /**
     * Rebuilds projectionMatrix each frame from the current size and zoom, replacing the one set
     * in onSurfaceChanged.
     */
    public final void updateProjection() {
        int width = this.width;
        int height = this.height;
        float aspect = 1.0F;
        // A zero height keeps aspect at 1 and avoids dividing by zero.
        if (height > 0) {
            aspect = (float) width / (float) height;
        }

        float cameraDistance = 60.0F;
        if (width < height) {
            cameraDistance = 70.0F;
        }

        // Example: portrait with zoom 0.5 gives 70 + 6 = 76 as perspective's second argument.
        cameraDistance += zoom * 12.0F;
        // The near and far planes are 5 and 500 here; onSurfaceChanged used 20 and 20000, but each
        // frame calls this before drawing.
        perspective(projectionMatrix, cameraDistance, aspect, 5.0F, 500.0F);
    }

    /**
     * Advances all time-based state from the gap since the previous frame (startTime), draws the
     * frame by one of two paths, adds the preview badge, then stores this frame's time and
     * optionally throttles.
     */
    @Override
    public final void onDrawFrame(GL10 unused) {
        long currentTime = System.currentTimeMillis();
        // Only a spin away from ±1 decays. Example: a 16 ms frame multiplies it by 1 − 16/600 ≈
        // 0.973.
        if (spinSpeed != 1.0F && spinSpeed != -1.0F) {
            spinSpeed *= 1.0F - (float) (System.currentTimeMillis() - startTime) / 600.0F;
            float absSpeed = Math.abs(spinSpeed);
            float targetAbs = maxSpeed;
            // Once the decaying speed falls below maxSpeed it snaps back to ±maxSpeed with the
            // same sign, or stops if bounce is off; it is then held there frame after frame.
            if (absSpeed < targetAbs) {
                if (bounce) {
                    if (spinSpeed < 0.0F) {
                        spinSpeed = -targetAbs;
                    } else {
                        spinSpeed = targetAbs;
                    }
                } else {
                    spinSpeed = 0.0F;
                }
            }
        }

        // Caps the spin at 30 in either direction, which at 350 ms per degree is about 86 degrees
        // per second.
        if (Math.abs(spinSpeed) > 30.0F) {
            if (spinSpeed < 0.0F) {
                spinSpeed = -30.0F;
            } else {
                spinSpeed = 30.0F;
            }
        }

        float angle = cameraAngle;
        // Example: at speed 1, 350 ms turns the camera 1 degree. Java's % keeps the sign, so
        // cameraAngle stays within (−360, 360) and a negative spin stays negative.
        angle += (System.currentTimeMillis() - startTime) / 350.0F * spinSpeed;
        cameraAngle = angle % 360.0F;

        // Each timer receives this frame's time and the previous frame's start time.
        long startTimestamp = startTime;
        wobbleTimer.update(currentTime, startTimestamp);
        swayTimer.update(currentTime, startTimestamp);
        pulseTimer.update(currentTime, startTimestamp);
        haloTimer.update(currentTime, startTimestamp);
        bobTimer.update(currentTime, startTimestamp);
        spinTimer.update(currentTime, startTimestamp);
        lightTimer.update(currentTime, startTimestamp);

        // Progress grows by the frame gap divided by the duration and is capped at 1. Example: a
        // 16 ms gap on a 10000 ms path adds 0.0016.
        if (motionPath.lastTime != 0L) {
            motionPath.progress += (currentTime - motionPath.lastTime) / (double) motionPath.duration;
            if (motionPath.progress > 1.0D) {
                motionPath.progress = 1.0D;
            }
        }

        motionPath.progressF = (float) motionPath.progress;
        motionPath.lastTime = currentTime;
        motionPath.update();

        // A path that ends in mode 2 starts a new one at once; in mode 1 progress just stays at 1.
        if (motionPath.progressF == 1.0F && cameraMode == 2) {
            pickRandomShape();
        }

        System.currentTimeMillis();
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glColorMask(true, true, true, true);
        // True selects the offscreen blur path; it matches the test in drawScene that hides the
        // tori.
        boolean previewVisible = offscreenEnabled && visible;
        if (!previewVisible) {
            // 36160 is GL_FRAMEBUFFER, and 0 is the default surface.
            GLES20.glBindFramebuffer(36160, 0);
            GLES20.glViewport(0, 0, width, height);
            // 16640 clears both the color and depth buffers; 2884 and 1029 below enable culling of
            // back faces.
            GLES20.glClear(16640);
            GLES20.glDisable(3042);
            GLES20.glEnable(2884);
            GLES20.glCullFace(1029);
            updateCamera();
            updateProjection();
            drawScene();
        } else {
            // Render offscreen, blur in a vertical and a horizontal pass, then draw the result full-screen
            RenderPipeline pipeline = this.pipeline;
            // glInvalidateFramebuffer is an ES 3.0 call, so it is only made on a version 3
            // context.
            if (pipeline.renderer.glMajorVersion == 3) {
                GLES30.glInvalidateFramebuffer(36160, 1, clearAttachments, 0);
            }

            GLES20.glBindFramebuffer(36160, pipeline.primaryTarget.framebufferId);
            // The offscreen targets are a fixed 320×512, whatever the surface size.
            GLES20.glViewport(0, 0, 320, 512);
            GLES20.glClear(16640);
            GLES20.glDisable(3042);
            GLES20.glEnable(2884);
            GLES20.glCullFace(1029);
            updateCamera();
            updateProjection();
            drawScene();

            RenderPipeline activePipeline = this.pipeline;
            // passMode is 2 when neither limitFps nor blurred is set, otherwise 3; it goes through
            // ModeMapper.toMode, and any result other than 1–3 picks passDefault.
            boolean usePostContrast = !limitFps && !blurred;
            int passMode = 2;
            if (!usePostContrast) {
                passMode = 3;
            }

            GlRenderer renderer = activePipeline.renderer;
            // Unbinding the VBO and IBO leaves no scene mesh bound while the filter passes run.
            GLES20.glBindBuffer(34962, 0);
            GLES20.glBindBuffer(34963, 0);

            FilterPass selectedPass;
            switch (ModeMapper.toMode(passMode)) {
                case 1:
                    selectedPass = activePipeline.passGrayscale;
                    break;
                case 2:
                    selectedPass = activePipeline.passTint;
                    break;
                case 3:
                    selectedPass = activePipeline.passContrast;
                    break;
                default:
                    selectedPass = activePipeline.passDefault;
                    break;
            }

            FilterPass pass = selectedPass;
            pass.useProgram();
            GLES20.glUniform1i(pass.textureLocation, 0);
            // Texture unit 0 and a radius of 0.9 are set once; both passes below reuse the same
            // program and uniforms.
            GLES20.glUniform1f(pass.radiusLocation, 0.9F);
            if (renderer.glMajorVersion == 3) {
                GLES30.glInvalidateFramebuffer(36160, 1, discardAttachments, 0);
            }

            // First pass: read blurTextureA with direction (0, 1), the vertical blur, and write
            // into the secondary target.
            GLES20.glBindFramebuffer(36160, activePipeline.secondaryTarget.framebufferId);
            GLES20.glViewport(0, 0, 320, 512);
            GLES20.glClear(16640);
            GLES20.glUniform2f(pass.directionLocation, 0.0F, 1.0F);
            renderer.bindTexture(0, activePipeline.blurTextureA, pass.textureLocation);
            activePipeline.runPass(pass);
            if (renderer.glMajorVersion == 3) {
                GLES30.glInvalidateFramebuffer(36160, 1, discardAttachments, 0);
            }

            // Second pass: read blurTextureB with direction (1, 0), the horizontal blur, and write
            // back into the primary target.
            GLES20.glBindFramebuffer(36160, activePipeline.primaryTarget.framebufferId);
            GLES20.glViewport(0, 0, 320, 512);
            GLES20.glClear(16640);
            GLES20.glUniform2f(pass.directionLocation, 1.0F, 0.0F);
            renderer.bindTexture(0, activePipeline.blurTextureB, pass.textureLocation);
            activePipeline.runPass(pass);
            // Back to the screen at full size for the final blit.
            GLES20.glBindFramebuffer(36160, 0);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClear(16640);
            GLES20.glDisable(3042);
            GLES20.glEnable(2884);
            GLES20.glCullFace(1029);
            overlayShader.useProgram();
            bindTexture(0, pipeline.blurTextureA, overlayShader.textureLocation);
            // Binding buffer 0 makes the pointer calls below read client memory from vertexBuffer
            // instead of a VBO.
            GLES20.glBindBuffer(34962, 0);
            GLES20.glBindBuffer(34963, 0);
            GlProgram overlay = overlayShader;
            FloatBuffer quad = vertexBuffer;
            ((Buffer) quad).position(0);
            // The pointer starts at the buffer's current position: 0 for xyz, then 3 for uv, both
            // with a 20-byte stride of 5 floats.
            GLES20.glVertexAttribPointer(overlay.positionLocation, 3, 5126, false, 20
                    , vertexBuffer);
            ((Buffer) quad).position(3);
            GLES20.glEnableVertexAttribArray(overlay.positionLocation);
            GLES20.glVertexAttribPointer(overlay.texCoordLocation, 2, 5126, false, 20
                    , vertexBuffer);
            GLES20.glEnableVertexAttribArray(overlay.texCoordLocation);
            // tempMatrix is the orthographic box built in the constructor, so the quad covers the
            // viewport.
            GLES20.glUniformMatrix4fv(overlay.mvpLocation, 1, false, tempMatrix, 0);
            // Mode 5 is GL_TRIANGLE_STRIP; four vertices make two triangles.
            GLES20.glDrawArrays(5, 0, 4);
            checkGlError("glDrawArrays");
        }

        // In the wallpaper preview a badge is blended over the frame. Both paths end on the
        // default framebuffer, so it lands on screen.
        if (wallpaperEngine != null && wallpaperEngine.isPreview()) {
            GlProgram previewShader = overlayShader;
            PreviewOverlay state = overlayState;
            GlRenderer overlayRenderer = state.renderer;
            float halfWidth = overlayRenderer.aspectRatio;
            // The box spans ±aspectRatio horizontally and −1.5 to 0.5 vertically, with near 2 and
            // far 250.
            Matrix.orthoM(state.projection, 0, -halfWidth, halfWidth, -1.5F, 0.5F, 2.0F
                    , 250.0F);
            GLES20.glBindBuffer(34962, 0);
            GLES20.glBindBuffer(34963, 0);
            previewShader.useProgram();
            overlayRenderer.bindTexture(0, state.badgeTexture, previewShader.textureLocation);
            GLES20.glEnable(3042);
            // 770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, ordinary alpha blending.
            GLES20.glBlendFunc(770, 771);
            ((Buffer) state.quad).position(0);
            GLES20.glVertexAttribPointer(previewShader.positionLocation, 3, 5126, false, 20
                    , state.quad);
            ((Buffer) state.quad).position(3);
            GLES20.glEnableVertexAttribArray(previewShader.positionLocation);
            GLES20.glVertexAttribPointer(previewShader.texCoordLocation, 2, 5126, false, 20
                    , state.quad);
            GLES20.glEnableVertexAttribArray(previewShader.texCoordLocation);
            GLES20.glUniformMatrix4fv(previewShader.mvpLocation, 1, false, state.projection, 0);
            GLES20.glDrawArrays(5, 0, 4);
            GLES20.glDisable(3042);
            overlayRenderer.checkGlError("drawOverlay");
        }

        // Example: 100 frames in 2000 ms since the surface changed give 100 × 1000 / 2000 = 50.
        ++frameCount;
        if (debug && frameCount % 100L == 0L) {
            fps = frameCount * 1000L / (System.currentTimeMillis() - surfaceChangedAt);
            Log.d(TAG, "fps: " + fps);
        }

        // Storing the time this frame began makes it the base for the next frame's gaps.
        startTime = currentTime;
        // blurred takes precedence: it throttles with 30, limitFps alone with 42.
        if (limitFps || blurred) {
            if (blurred) {
                FrameLimiter.limit(30);
            } else {
                FrameLimiter.limit(42);
            }
        }
    }

    /**
     * Resets size-dependent state: the cache, the frame counter, the projection, the stored width
     * and height, the point size, and the time base.
     */
    @Override
    public final void onSurfaceChanged(GL10 unused, int width, int height) {
        super.onSurfaceChanged(unused, width, height);
        // Dropping the cache lets the texture data it held be reloaded for the new surface.
        textureCache = null;
        System.gc();
        surfaceChangedAt = System.currentTimeMillis();
        // The fps counter starts over from this moment.
        frameCount = 0L;
        float aspect = 1.0F;
        if (height > 0) {
            aspect = (float) width / (float) height;
        }

        // Portrait uses 70 and landscape 60 as perspective's second argument, matching
        // updateProjection with no zoom.
        if (width < height) {
            perspective(projectionMatrix, 70.0F, aspect, 20.0F, 20000.0F);
        } else {
            perspective(projectionMatrix, 60.0F, aspect, 20.0F, 20000.0F);
        }

        this.width = width;
        this.height = height;
        // Example: a 720×1280 surface gives 720 × 0.08 = 57.6.
        sizeScale = (float) Math.min(height, width) * 0.08F;
        // Restarting the time base keeps the next frame's gap from including the time the surface
        // was being changed.
        startTime = System.currentTimeMillis();
    }

    /**
     * After the base class sets up the new surface, optionally drops the texture cache and picks a
     * fresh sprite set.
     */
    @Override
    public final void onSurfaceCreated(GL10 unused, EGLConfig config) {
        super.onSurfaceCreated(unused, config);
        if (needsReload) {
            textureCache = null;
            System.gc();
            needsReload = false;
        }

        // Picks sprite set 0 or 1 at random for the new surface.
        activeIndex = Math.random() >= 0.5D ? 1 : 0;
    }

    public final void setSpeedScale(float scale) {
        // The speed scale feeds both maxSpeed and the next path's unitScale. Setting progress to
        // 0.99 makes the current path finish almost at once, so in camera mode 2 the next segment
        // picks up the new speedScale.
        speedScale = scale;
        maxSpeed = scale;
        motionPath.progress = 0.99D;
        motionPath.progressF = 0.99F;
        motionPath.update();
    }
}
