/*
 * Reads a whole mesh asset into memory and takes the two header ints from it. It then copies the
 * vertex bytes and the index bytes into a new GL array buffer and a new element buffer, and
 * records both ids for drawing.
 */
package app.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.gl.texture.TextureLoader;

/**
 * A mesh in GL buffers. Its asset holds, little-endian, the vertex data's size in bytes and the
 * triangle count, then the vertex data as the shader that draws it reads it, then three unsigned
 * short indices a triangle.
 */
public final class MeshBuffers {
    public int vertexBufferId;
    public int indexBufferId;
    public int indexCount;
    public int textureId;
    public int secondaryTextureId;

    public static MeshBuffers load(TextureLoader loader, String name) {
        byte[] data = TextureLoader.readStream(loader.openAssetStream(name));
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int vertexBytes = header.getInt(0);
        MeshBuffers mesh = new MeshBuffers();
        // indexCount holds the header's second int, the triangle count, so the index data is six
        // bytes per triangle. For example, a vertex size of 960 and a count of 100 put the
        // vertices at bytes 8 to 967 and the indices at 968 to 1567.
        mesh.indexCount = header.getInt(4);
        int[] ids = new int[2];
        GLES20.glGenBuffers(2, ids, 0);
        mesh.vertexBufferId = ids[0];
        mesh.indexBufferId = ids[1];
        upload(GLES20.GL_ARRAY_BUFFER, ids[0], data, 8, vertexBytes);
        upload(GLES20.GL_ELEMENT_ARRAY_BUFFER, ids[1], data, 8 + vertexBytes, mesh.indexCount * 6);
        TextureLoader.checkGlError("Loading of mesh " + name);
        return mesh;
    }

    private static void upload(int target, int bufferId, byte[] data, int offset, int length) {
        // Copies the slice into a direct buffer and rewinds it so that GL reads from its start. An
        // asset shorter than its header claims throws IndexOutOfBoundsException here.
        ByteBuffer buffer = ByteBuffer.allocateDirect(length).put(data, offset, length);
        buffer.position(0);
        GLES20.glBindBuffer(target, bufferId);
        GLES20.glBufferData(target, length, buffer, GLES20.GL_STATIC_DRAW);
    }
}
