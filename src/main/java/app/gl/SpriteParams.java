/*
 * Derives the position texture's size and the shader's texture-coordinate constants from the row
 * width, the vertex count and the frame count.
 */
package app.gl;

/**
 * Layout of a ring's position texture: each vertex's position is an RGB16F texel, width vertices
 * to a row. Rows go chunk by chunk, with one row per animation frame inside a chunk, so that
 * neighbouring rows are neighbouring frames of the same vertices.
 */
public final class SpriteParams {
    public final int width;
    public final int height;
    public final int frameCount;
    // The uTexelSizes uniform of LinearFilterProgram: texture width, half a texel's width, the
    // first frame's row and chunk size.
    public final float textureWidth;
    public final float texelHalfWidth;
    public final float startOffset;
    public final float chunkSize;
    // Texture coordinates from one frame's row to the next, and rows in the texture.
    public final float stride;
    public final float rowCount;

    public SpriteParams(int width, int vertexCount, int frameCount) {
        this.width = width;
        this.frameCount = frameCount;
        // Rows per frame round up. For example, width 64, 1000 vertices and 30 frames give 16 rows
        // a frame and a height of 480, so stride is 1/480, startOffset is 1/960 (the centre of row
        // 0) and chunkSize is 30/480. width must be positive.
        height = (vertexCount + width - 1) / width * frameCount;
        textureWidth = width;
        texelHalfWidth = 0.5F / width;
        rowCount = height;
        stride = 1.0F / height;
        startOffset = 0.5F / height;
        chunkSize = (float) frameCount / height;
    }
}
