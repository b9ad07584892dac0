/*
 * Builds one linked GL program. The constructor asks loadSources for the two sources, swaps each
 * post effect's placeholder for its code, compiles and links both shaders, and then asks
 * fetchLocations for the attribute and uniform locations. Subclasses override those two hooks,
 * which run inside this constructor before any subclass field initializer. Location fields a
 * subclass sets there must therefore have no initializers of their own, or the initializer would
 * overwrite them. A compile or link failure throws a RuntimeException carrying GL's info log.
 */
package app.gl;

import android.opengl.GLES20;

import com.google.android.gms.internal.ads.PostEffect;

import app.gl.texture.TextureLoader;

/**
 * A linked shader program. This one draws textured meshes; subclasses set other sources in
 * loadSources and find their own locations in fetchLocations. The given post effects replace
 * their placeholders in both sources before they are compiled.
 */
public class GlProgram {
    public String vertexSource;
    public String fragmentSource;
    public int programId;
    public int positionLocation;
    public int texCoordLocation;
    public int textureLocation;
    public int mvpLocation;

    public GlProgram(PostEffect[] elements) {
        loadSources();
        // Replacement is literal and covers every occurrence, in array order. A placeholder that
        // no effect names stays in the source as a GLSL comment, and an empty array leaves both
        // sources as loaded.
        for (PostEffect element : elements) {
            vertexSource = vertexSource.replace(element.placeholder, element.code);
            fragmentSource = fragmentSource.replace(element.placeholder, element.code);
        }
        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(programId, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(programId);
        int[] status = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException("Could not link program: " + GLES20.glGetProgramInfoLog(programId));
        }
        fetchLocations();
    }

    /**
     * Returns the shader id ready for attaching; a zero compile status throws with the shader's
     * info log instead.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException("Could not compile shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public void loadSources() {
        vertexSource = "uniform mat4 uMVPMatrix;\nattribute vec4 aPosition;\nattribute vec2 aTextureCoord;\n"
                + "varying vec2 vTextureCoord;\n/*UNIFORMS*/\n\nvoid main() {\n"
                + "  gl_Position = uMVPMatrix * aPosition;\n  vTextureCoord = aTextureCoord;\n}";
        fragmentSource = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\n"
                + "/*UNIFORMS*/\n\nvoid main() {\n  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                + "  /*POST_FRAGMENT*/;\n}";
    }

    /**
     * Any name that is not an active attribute or uniform of the linked program comes back as -1.
     */
    public void fetchLocations() {
        positionLocation = getAttribLocation("aPosition");
        texCoordLocation = getAttribLocation("aTextureCoord");
        textureLocation = getUniformLocation("sTexture");
        mvpLocation = getUniformLocation("uMVPMatrix");
    }

    public int getAttribLocation(String name) {
        return GLES20.glGetAttribLocation(programId, name);
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(programId, name);
    }

    public void useProgram() {
        GLES20.glUseProgram(programId);
        TextureLoader.checkGlError("glUseProgram");
    }
}
