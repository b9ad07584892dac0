/*
 * Checks TextureLoader against the recording GLES20 shadow. The tests cover RGB and compressed
 * uploads, reuse of names already loaded, asset streams served from the shared cache, parsing of
 * ASTC and PKM headers, and which GL errors make checkGlError throw. Assets are planted in the
 * cache map the loader is built with, so the header tests need no real files.
 */
package app.gl.texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import app.gl.RecordingGLES20;
import app.gl.TextureData;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class TextureLoaderTest {
    /**
     * This map is shared with the loader, so tests can plant assets in it and read decoded buffers
     * back out.
     */
    private final HashMap<String, TextureData> cache = new HashMap<>();
    private TextureLoader loader;

    @Before
    public void setUp() {
        RecordingGLES20.calls.clear();
        // Each test starts with an empty call record and a fresh loader, and ASTC stays off until
        // a test sets useAstc.
        loader = new TextureLoader(RuntimeEnvironment.getApplication(), cache, new HashMap<>(), false);
    }

    // Puts an asset's bytes in the cache, where openAssetStream finds them first.
    private void cacheAsset(String name, byte[] data) {
        TextureData entry = new TextureData();
        entry.stream = new ByteArrayInputStream(data);
        cache.put(name, entry);
    }

    @Test
    public void rgbTexturesAreCachedByNameAndReuseTheirDecodedBuffer() {
        int id = loader.createRgbTexture(256, 128, "target");
        assertEquals(id, loader.createRgbTexture(256, 128, "target"));
        // There is only one upload (256 × 128 × 3 = 98304 bytes), so the second call with the same
        // name reused the texture.
        assertEquals(List.of("glTexImage2D 6407 256 128 6407 5121 98304"), RecordingGLES20.calls("glTexImage2D"));
        TextureData decoded = cache.get("target-decoded");

        // This second loader shares the cache but has its own empty second map. It uploads again,
        // yet reuses the decoded buffer stored under "target-decoded".
        TextureLoader another = new TextureLoader(RuntimeEnvironment.getApplication(), cache, new HashMap<>(), false);
        another.createRgbTexture(256, 128, "target");
        assertSame(decoded, cache.get("target-decoded"));
        assertEquals(2, RecordingGLES20.calls("glTexImage2D 6407 256 128 6407 5121 98304").size());
    }

    @Test
    public void assetStreamsAreCachedRewoundOrNullWhenMissing() throws IOException {
        ByteArrayInputStream stream = loader.openAssetStream("textures/ground.pkm");
        assertEquals(24, TextureLoader.readStream(stream).length);
        // The second open hands back the same stream rewound, so its first byte can be read again.
        assertSame(stream, loader.openAssetStream("textures/ground.pkm"));
        assertEquals('P', stream.read());
        assertNull(loader.openAssetStream("textures/missing.pkm"));
    }

    @Test
    public void astcHeaderGivesSizeAndFootprintFormat() {
        byte[] astc = new byte[32];
        // Bytes 4 and 5 hold the ASTC block footprint. Bytes 8 and 11 are the middle bytes of the
        // 24-bit little-endian width and height, giving 4 × 256 = 1024 and 2 × 256 = 512.
        astc[4] = 12;
        astc[5] = 12;
        astc[8] = 4;
        astc[11] = 2;
        cacheAsset("big.astc", astc);
        // The array is cloned so the first asset keeps its 12 × 12 footprint.
        astc = astc.clone();
        astc[4] = 6;
        astc[5] = 5;
        cacheAsset("wide.astc", astc);
        loader.useAstc = true;
        // The .png name is looked up under its .astc asset.
        int id = loader.loadAstcTexture("big.png");
        assertEquals(id, loader.loadAstcTexture("big.png"));
        loader.loadAstcTexture("wide.png");
        // The footprint picks the format, so 12 × 12 and 6 × 5 give different constants. The 16
        // bytes uploaded are the 32-byte file less its 16-byte header.
        assertEquals(List.of("glCompressedTexImage2D 37821 1024 512 16", "glCompressedTexImage2D 37811 1024 512 16"),
                RecordingGLES20.calls("glCompressedTexImage2D"));
        assertEquals(2, RecordingGLES20.calls("glTexParameteri 36713 32856").size());
    }

    @Test
    public void etc2HeaderIsBigEndianAndClampPicksTheWrap() {
        byte[] pkm = new byte[24];
        // PKM sizes are big-endian 16-bit values from byte 8: the width is 1 × 256 = 256 and the
        // height is 8.
        pkm[8] = 1;
        pkm[11] = 8;
        cacheAsset("clamped.pkm", pkm);
        cacheAsset("repeated.pkm", pkm.clone());
        loader.loadEtc2Texture("clamped.png", Boolean.TRUE, 9728);
        loader.loadEtc2Texture("repeated.png", Boolean.FALSE, 9728);
        // The 8 bytes uploaded are the 24-byte file less its 16-byte header.
        assertEquals(2, RecordingGLES20.calls("glCompressedTexImage2D 37492 256 8 8").size());
        // TRUE clamps S and T to the edge; FALSE makes them repeat.
        assertEquals(List.of("glTexParameteri 10242 33071", "glTexParameteri 10243 33071",
                "glTexParameteri 10242 10497", "glTexParameteri 10243 10497"), RecordingGLES20.calls("glTexParameteri"));
    }

    @Test
    public void fpTexturesAreHalfFloatRgb() {
        loader.loadFpTexture(179, 9, "positions/core_0.fp");
        // 179 × 9 texels × 3 channels × 2 bytes per half float = 9666.
        assertEquals(List.of("glTexImage2D 34843 179 9 6407 5131 9666"), RecordingGLES20.calls("glTexImage2D"));
    }

    @Test
    public void readStreamReadsPastOneChunkAndGlErrorsThrowButInvalidFramebufferOperation() {
        byte[] data = new byte[2500];
        // The non-zero last byte shows that the tail past the first read arrived.
        data[2499] = 7;
        assertArrayEquals(data, TextureLoader.readStream(new ByteArrayInputStream(data)));

        // GL_INVALID_FRAMEBUFFER_OPERATION on its own is only logged.
        RecordingGLES20.errors.add(1286);
        TextureLoader.checkGlError("only logged");
        RecordingGLES20.errors.add(1286);
        // checkGlError drains the queue: it lets the first error pass and throws on the
        // GL_INVALID_OPERATION after it.
        RecordingGLES20.errors.add(1282);
        RuntimeException error = assertThrows(RuntimeException.class, () -> TextureLoader.checkGlError("draw"));
        assertEquals("draw: glError 1282", error.getMessage());
    }
}
