/*
 * Creates OpenGL ES textures from Android assets or from scratch and gives each one a single id
 * per name. Every create/load method checks textureIds first and returns the stored id. Otherwise
 * it generates and binds a 2D texture, sets filtering and wrapping, and uploads the data. Asset
 * bytes come from openAssetStream, which keeps each asset in memory as a rewindable stream in
 * cache, and from readStream. Each upload is checked with checkGlError. The two maps are shared
 * state, and every method needs a current GL context on the calling thread.
 */
package app.gl.texture;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import app.gl.TextureData;

/**
 * Creates GL textures and caches them by name: textureIds maps a name to its texture id, and cache
 * a key to its TextureData. GL calls need a thread with a current GL context.
 */
public final class TextureLoader {
    public Context context;
    /**
     * Maps a texture name, after any extension rewrite, to its GL texture id. Each name therefore
     * gets one texture until the entry is removed.
     */
    public HashMap<String, Integer> textureIds;
    /**
     * Holds TextureData under two kinds of key: raw asset names used by openAssetStream, and name
     * plus "-decoded" used by createRgbTexture.
     */
    public HashMap<String, TextureData> cache;
    /**
     * When true, loadAstcTexture sets the ASTC decode-precision texture parameter before
     * uploading.
     */
    public boolean useAstc;

    /**
     * Both maps are stored by reference, so loaders built with the same maps share texture ids and
     * cached asset data.
     */
    public TextureLoader(Context context, HashMap<String, TextureData> cache, HashMap<String, Integer> textureIds,
                         boolean useAstc) {
        this.context = context;
        this.cache = cache;
        this.textureIds = textureIds;
        this.useAstc = useAstc;
    }

    /**
     * Leaves every field null or false. context and both maps must be assigned before any loader
     * method runs, or it throws NullPointerException.
     */
    public TextureLoader() {
    }

    /**
     * Drains GL errors and returns as soon as glGetError gives 0. A code of 1286 is logged and
     * polling continues. Any other non-zero code is logged and then thrown as a RuntimeException
     * naming op.
     */
    public static void checkGlError(String op) {
        int error;
        do {
            error = GLES20.glGetError();
            if (error == 0) {
                return;
            }
            Log.e("OpenGL Resources Loader", op + ": glError " + error);
        } while (error == 1286);
        throw new RuntimeException(op + ": glError " + error);
    }

    /**
     * Copies the stream into a byte array in reads of up to 1024 bytes and closes both streams at
     * end of data. An IOException stops reading and returns the bytes gathered so far, so a failed
     * read yields a short or empty array rather than an exception. A null stream throws
     * NullPointerException.
     */
    public static byte[] readStream(InputStream inputStream) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (true) {
            try {
                int count = inputStream.read(buf);
                if (count != -1) {
                    bos.write(buf, 0, count);
                } else {
                    bos.close();
                    inputStream.close();
                    return bos.toByteArray();
                }
            } catch (IOException e) {
                return bos.toByteArray();
            }
        }
    }

    /**
     * Returns the stored id when name is known. Otherwise it makes a texture with linear filtering
     * and clamp-to-edge wrapping and gives it RGB unsigned-byte storage. It reuses the "-decoded"
     * TextureData when the shared cache already has it, or else builds a new one.
     */
    public int createRgbTexture(int width, int height, String name) {
        if (this.textureIds.containsKey(name)) {
            return this.textureIds.get(name);
        }
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        int textureId = textureIds[0];
        GLES20.glBindTexture(3553, textureId);
        GLES20.glTexParameterf(3553, 10241, 9729.0f);
        GLES20.glTexParameterf(3553, 10240, 9729.0f);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        String cacheKey = name.concat("-decoded");
        HashMap<String, TextureData> cacheMap = this.cache;
        // This branch is reached only when textureIds lacks name but cache has its entry, for
        // example when another loader filled a shared cache.
        if (cacheMap.containsKey(cacheKey)) {
            TextureData textureData = cacheMap.get(cacheKey);
            ((Buffer) textureData.buffer).position(0);
            GLES20.glTexImage2D(3553, 0, textureData.internalFormat, textureData.width, textureData.height, 0, textureData.format, 5121, textureData.buffer);
        } else {
            TextureData textureData = new TextureData();
            // Three bytes per RGB pixel: a 256 x 128 texture needs 98304 bytes.
            int needed = width * 3 * height;
            if (textureData.buffer == null || textureData.buffer.capacity() < needed) {
                textureData.buffer = ByteBuffer.allocateDirect(needed);
            } else {
                ((Buffer) textureData.buffer).clear();
            }
            ((Buffer) textureData.buffer).flip();
            // Cached before the upload, so a later miss in textureIds with this key takes the
            // branch above and reuses the same size and formats.
            cacheMap.put(cacheKey, textureData);
            ((Buffer) textureData.buffer).position(0);
            textureData.format = 6407;
            textureData.internalFormat = 6407;
            textureData.width = width;
            textureData.height = height;
            GLES20.glTexImage2D(3553, 0, 6407, width, height, 0, 6407, 5121, textureData.buffer);
            checkGlError("create texture");
        }
        this.textureIds.put(name, textureId);
        return textureId;
    }

    /**
     * Returns an in-memory stream over the whole asset and reads the asset only on the first
     * request. Later calls get the same cached ByteArrayInputStream, rewound by reset() to its
     * mark, which is the start unless mark() was called. Returns null if the asset cannot be
     * opened.
     */
    public ByteArrayInputStream openAssetStream(String name) {
        System.currentTimeMillis();
        HashMap<String, TextureData> cacheMap = this.cache;
        if (cacheMap.containsKey(name)) {
            TextureData textureData = cacheMap.get(name);
            try {
                // Callers close the stream when done, which does not stop reuse because closing a
                // ByteArrayInputStream has no effect.
                textureData.stream.reset();
            } catch (RuntimeException e) {
            }
            return textureData.stream;
        }
        try {
            InputStream inputStream = this.context.getAssets().open(name);
            TextureData textureData = new TextureData();
            byte[] assetData = readStream(inputStream);
            textureData.stream = new ByteArrayInputStream(assetData);
            cacheMap.put(name, textureData);
            textureData.stream.reset();
            return textureData.stream;
        } catch (IOException e2) {
            Log.e("OpenGL Resources Loader", "I/O error " + e2.getMessage());
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * The key and asset path are name with ".png" replaced by ".astc", so "rock.png" becomes
     * "rock.astc". The texture uses linear filtering and repeat wrapping.
     */
    public int loadAstcTexture(String name) {
        String textureName = name.replace(".png", ".astc");
        textureName.replace(".astc", "");
        if (this.textureIds.containsKey(textureName)) {
            return this.textureIds.get(textureName);
        }
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        int textureId = textureIds[0];
        GLES20.glBindTexture(3553, textureId);
        GLES20.glTexParameterf(3553, 10241, 9729.0f);
        GLES20.glTexParameterf(3553, 10240, 9729.0f);
        GLES20.glTexParameteri(3553, 10242, 10497);
        GLES20.glTexParameteri(3553, 10243, 10497);
        if (this.useAstc) {
            GLES20.glTexParameteri(3553, 36713, 32856);
            checkGlError("Loading of ASTC texture; set ASTC presicion GL_RGBA8");
        }
        // A missing asset gives null here, so readStream throws and the catch below logs it. The
        // id is still stored after the finally block, so later calls return it without loading
        // again.
        InputStream inputStream = openAssetStream(textureName);
        try {
            byte[] data = readStream(inputStream);
            ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buffer.put(data)).position(16);
            // Width and height are 24-bit little-endian values in header bytes 7-9 and 10-12:
            // bytes 0x00, 0x04, 0x00 give 1024.
            int width = (data[7] & 255) + ((data[8] & 255) << 8) + ((data[9] & 255) << 16);
            int height = (data[10] & 255) + ((data[11] & 255) << 8) + ((data[12] & 255) << 16);
            // Bytes 4 and 5 hold the block footprint, and byte 6 is not read.
            int format = remapAstcFormat(data[4], data[5]);

            GLES20.glCompressedTexImage2D(3553, 0, format, width, height, 0, data.length - 16, buffer);
            checkGlError("Loading of ASTC texture '" + textureName + "'; call to glCompressedTexImage2D()");
        } catch (Exception e) {
            Log.w("OpenGL Resources Loader", "Could not load ASTC texture: " + e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e2) {
            }
        }
        this.textureIds.put(textureName, textureId);
        return textureId;
    }

    /**
     * Follows the same flow as loadAstcTexture for a ".pkm" asset. The caller picks the
     * minification filter, magnification is always linear, and clamp selects clamp-to-edge or
     * repeat wrapping.
     */
    public int loadEtc2Texture(String name, Boolean clamp, int filter) {
        String textureName = name.replace(".png", ".pkm");
        if (this.textureIds.containsKey(textureName)) {
            return this.textureIds.get(textureName);
        }
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        int textureId = textureIds[0];
        GLES20.glBindTexture(3553, textureId);
        GLES20.glTexParameterf(3553, 10241, filter);
        GLES20.glTexParameterf(3553, 10240, 9729);
        // clamp is a Boolean object, so a null argument throws NullPointerException when it is
        // unboxed here.
        if (clamp.booleanValue()) {
            GLES20.glTexParameteri(3553, 10242, 33071);
            GLES20.glTexParameteri(3553, 10243, 33071);
        } else {
            GLES20.glTexParameteri(3553, 10242, 10497);
            GLES20.glTexParameteri(3553, 10243, 10497);
        }
        InputStream inputStream = openAssetStream(textureName);
        try {
            byte[] data = readStream(inputStream);
            ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buffer.put(data)).position(16);
            // Header fields are read big-endian: the 16-bit values at offsets 8 and 10 become
            // width and height, so bytes 0x01, 0x00 give 256. getShort is signed, so values above
            // 32767 turn negative.
            ByteBuffer header = ByteBuffer.allocateDirect(16).order(ByteOrder.BIG_ENDIAN);
            ((Buffer) header.put(data, 0, 16)).position(0);
            GLES20.glCompressedTexImage2D(3553, 0, 37492, header.getShort(8), header.getShort(10), 0, data.length - 16, buffer);
            checkGlError("Loading of ETC2 texture; call to glCompressedTexImage2D()");
        } catch (Exception e) {
            Log.w("OpenGL Resources Loader", "Could not load ETC2 texture " + textureName + ": " + e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e2) {
            }
        }
        this.textureIds.put(textureName, textureId);
        return textureId;
    }

    /**
     * Uploads a header-less asset as RGB pixels of type 5131 with internal format 34843. Width and
     * height come from the caller, not from the file.
     */
    public int loadFpTexture(int width, int height, String name) {
        if (this.textureIds.containsKey(name)) {
            return this.textureIds.get(name);
        }
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        int textureId = textureIds[0];
        GLES20.glBindTexture(3553, textureId);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        GLES20.glTexParameterf(3553, 10241, 9729.0f);
        GLES20.glTexParameterf(3553, 10240, 9729.0f);
        InputStream inputStream = openAssetStream(name);
        try {
            byte[] data = readStream(inputStream);
            ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buffer.put(data)).position(0);
            // Unpack alignment 1 lets each pixel row start at any byte, since a row of
            // three-channel pixels need not be a multiple of 4 bytes. The setting stays in GL
            // state for later uploads.
            GLES20.glPixelStorei(3317, 1);
            GLES20.glTexImage2D(3553, 0, 34843, width, height, 0, 6407, 5131, buffer);
            checkGlError("Loading of FP texture; call to glTexImage2D()");
        } catch (Exception e) {
            Log.w("OpenGL Resources Loader", "Could not load FP texture " + name + ": " + e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e2) {
            }
        }
        this.textureIds.put(name, textureId);
        return textureId;
    }

    // Maps the ASTC block footprint from the file header to the GL compressed format; 0 if unknown.
    private static int remapAstcFormat(byte dimx, byte dimy) {

        // The footprint pairs are disjoint, so at most one branch assigns. Bytes 8 and 8 give
        // 37815, while 4 and 6 match nothing and give 0, which is passed to GL as is.
        int format = 0;
        if(dimx == 4) {
            if(dimy == 4) {
                format = 37808;
            }
        }

        if(dimx == 5) {
            if(dimy == 4) {
                format = 37809;
            }
        }

        if(dimx == 5) {
            if(dimy == 5) {
                format = 37810;
            }
        }

        if(dimx == 6) {
            if(dimy == 5) {
                format = 37811;
            }
        }

        if(dimx == 6) {
            if(dimy == 6) {
                format = 37812;
            }
        }

        if(dimx == 8) {
            if(dimy == 5) {
                format = 37813;
            }
        }

        if(dimx == 8) {
            if(dimy == 6) {
                format = 37814;
            }
        }

        if(dimx == 8) {
            if(dimy == 8) {
                format = 37815;
            }
        }

        if(dimx == 10) {
            if(dimy == 5) {
                format = 37816;
            }
        }

        if(dimx == 10) {
            if(dimy == 6) {
                format = 37817;
            }
        }

        if(dimx == 10) {
            if(dimy == 8) {
                format = 37818;
            }
        }

        if(dimx == 10) {
            if(dimy == 10) {
                format = 37819;
            }
        }

        if(dimx == 12) {
            if(dimy == 10) {
                format = 37820;
            }
        }
        if(dimx == 12) {
            if(dimy == 12) {
                format = 37821;
            }
        }
        return format;
    }
}
