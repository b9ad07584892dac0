/*
 * Replaces GLES20 in Robolectric tests. Each GL call the tests check appends a space-joined string
 * to a shared list, uniform locations come from a shared map, and glGetError drains a queue the
 * test fills. All three collections are static, so they live across tests in one JVM: each test
 * clears calls before it starts, while uniform locations keep growing and stay distinct.
 */
package app.gl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Robolectric's GLES20 shadow, which also records the calls the tests read, gives each uniform
 * name a location of its own and reports the errors a test queues.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    public static final List<String> calls = new ArrayList<>();
    public static final HashMap<String, Integer> uniforms = new HashMap<>();
    public static final ArrayDeque<Integer> errors = new ArrayDeque<>();

    /**
     * The match is by prefix, so a test may give only the leading arguments, as in "glDrawElements
     * 4" for every triangle draw whatever its count.
     */
    public static List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith(prefix)) {
                found.add(call);
            }
        }
        return found;
    }

    private static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args) {
            // Arguments print with their toString, so floats appear as 0.0 and 1.0, the form the
            // tests compare against.
            call.append(' ').append(arg);
        }
        calls.add(call.toString());
    }

    @Implementation
    protected static int glGetError() {
        // An empty queue gives 0, GL_NO_ERROR, so error checks pass unless a test has queued an
        // error.
        return errors.isEmpty() ? 0 : errors.remove();
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        // Each new name gets one more than the map's current size, so locations run 1, 2, 3 and
        // never collide; a repeated name gets its first location back.
        return uniforms.computeIfAbsent(name, n -> uniforms.size() + 1);
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        record("glShaderSource", source);
    }

    @Implementation
    protected static void glUseProgram(int program) {
        record("glUseProgram", program);
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        record("glBindFramebuffer", framebuffer);
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        // Only the size is kept, because the tests compare widths and heights.
        record("glViewport", width, height);
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
        record("glUniform2f", location, x, y);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        // Only the first element of the matrix is kept, which is enough to tell matrices apart,
        // such as the blit matrix whose first entry is 1.0.
        record("glUniformMatrix4fv", location, value[offset]);
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        record("glDrawElements", mode, count);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        record("glDrawArrays", mode, count);
    }

    @Implementation
    protected static void glTexParameteri(int target, int name, int value) {
        record("glTexParameteri", name, value);
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border,
                                       int format, int type, Buffer pixels) {
        // The buffer's capacity is recorded as the uploaded byte count, for example 256 × 128 × 3
        // = 98304 for an RGB byte texture.
        record("glTexImage2D", internalFormat, width, height, format, type, pixels.capacity());
    }

    @Implementation
    protected static void glCompressedTexImage2D(int target, int level, int internalFormat, int width, int height,
                                                 int border, int imageSize, Buffer data) {
        record("glCompressedTexImage2D", internalFormat, width, height, imageSize);
    }
}
