/*
 * Creates the two offscreen framebuffers and keeps their colour textures as blurTextureA and
 * blurTextureB, so a pass can draw into one while sampling the other. It names the four filter
 * passes by position. It also draws a full-screen quad for whichever pass the caller has put in
 * use; the caller binds the target and sets the pass's uniforms.
 */
package app.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import app.gl.texture.TextureLoader;
import filter.FilterPass;

/**
 * The offscreen path: two 320x512 targets that the scene and the two blur directions are drawn
 * into in turn, and the filter passes that can do the blurring.
 */
public final class RenderPipeline {
    public final GlRenderer renderer;
    public final RenderTarget primaryTarget;
    public final RenderTarget secondaryTarget;
    public final int blurTextureA;
    public final int blurTextureB;
    public final FilterPass passDefault;
    public final FilterPass passGrayscale;
    public final FilterPass passTint;
    public final FilterPass passContrast;

    /** passes holds the pass without effects, then those of effect modes 1, 2 and 3. */
    public RenderPipeline(GlRenderer renderer, TextureLoader loader, FilterPass[] passes) {
        this.renderer = renderer;
        primaryTarget = new RenderTarget(loader, "offscreen-a");
        secondaryTarget = new RenderTarget(loader, "offscreen-b");
        blurTextureA = primaryTarget.textureId;
        blurTextureB = secondaryTarget.textureId;
        // The order must match the effect modes GlRenderer builds the passes with, and fewer than
        // four entries throws ArrayIndexOutOfBoundsException.
        passDefault = passes[0];
        passGrayscale = passes[1];
        passTint = passes[2];
        passContrast = passes[3];
    }

    /** Draws the renderer's full-screen quad with the pass, whose program is in use. */
    public void runPass(FilterPass pass) {
        // vertexBuffer holds four vertices of five floats each, xyz then uv, so the stride is 20
        // bytes and the uv pointer starts three floats in. The client array is read from the
        // buffer's position, which is why it is moved before each pointer call.
        FloatBuffer quad = renderer.vertexBuffer;
        quad.position(0);
        GLES20.glVertexAttribPointer(pass.positionLocation, 3, GLES20.GL_FLOAT, false, 20, quad);
        GLES20.glEnableVertexAttribArray(pass.positionLocation);
        quad.position(3);
        GLES20.glVertexAttribPointer(pass.texCoordLocation, 2, GLES20.GL_FLOAT, false, 20, quad);
        GLES20.glEnableVertexAttribArray(pass.texCoordLocation);
        // Four vertices drawn as a strip form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        TextureLoader.checkGlError("runPass");
    }

    /** A framebuffer with an RGB texture and a depth buffer, 320x512. */
    public static final class RenderTarget {
        public final int framebufferId;
        public final int textureId;

        RenderTarget(TextureLoader loader, String name) {
            textureId = loader.createRgbTexture(320, 512, name);
            // The one-element array is reused, so framebufferId must be copied out before the
            // renderbuffer id overwrites ids[0].
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebufferId = ids[0];
            GLES20.glGenRenderbuffers(1, ids, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, ids[0]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, 320, 512);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureId, 0);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, ids[0]);
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("Offscreen target " + name + " is incomplete");
            }
            // Unbinding here leaves later draws on the default framebuffer.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }
}
