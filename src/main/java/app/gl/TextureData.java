/*
 * Holds fields only, with no behaviour; every field is public and mutable, and unset ones stay
 * null or zero.
 */
package app.gl;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

/** A TextureLoader cache entry: an asset's bytes, or a decoded pixel buffer and its layout. */
public final class TextureData {
    public ByteArrayInputStream stream;
    public ByteBuffer buffer;
    public int format;
    public int internalFormat;
    public int width;
    public int height;
}
