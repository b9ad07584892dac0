package app.shader;

import app.gl.GlProgram;
import com.google.android.gms.internal.ads.PostEffect;

public final class LinearFilterProgram extends GlProgram {
    /**
     * Filled by fetchLocations from the uniform names in the vertex shader.
     */
    public int texelSizesLocation;
    public int positionsLocation;
    public int textureWidthLocation;
    public int texelHeightLocation;

    @Override
    public final void loadSources() {
        this.fragmentSource = "#version 300 es\nprecision mediump float;\nin vec2 vTextureCoord;\nuniform sampler2D sTexture;\n/*UNIFORMS*/\nout vec4 fragColor;\n\nvoid main() {\n  fragColor = texture(sTexture, vTextureCoord);\n  /*POST_FRAGMENT*/;\n}";
        // gl_VertexID is split into a column (id) and a chunk, and each chunk moves the sampled
        // row down by uTexelSizes.w. linearFilter blends the row centres 0.49 texel above and
        // below, and the nearer row weighs more: with uTexelHeight 0.1 and y 0.12, the centres are
        // 0.05 and 0.15, d1 is 0.07 and d2 is 0.03, so mix(v1, v2, 0.7).
        this.vertexSource = "#version 300 es\nprecision highp float;\nuniform sampler2D sPositions;\n// x = texture width; y = texel half width; z = sampler y coord (animation frame); w = chunk size\nuniform vec4 uTexelSizes;\nuniform float uTexelHeight;\nuniform int uTextureWidthInt;\nuniform mat4 view_proj_matrix;\nin vec2 rm_TexCoord0;\nout vec2 vTextureCoord;\n/*UNIFORMS*/\n\nfloat getCenter(float y) {\n  return y - mod(y, uTexelHeight) + uTexelHeight * 0.5;\n}\n\nvec4 linearFilter(vec2 coords) {\n  vec2 coords1 = vec2(coords.x, coords.y - uTexelHeight * 0.49);\n  vec2 coords2 = vec2(coords.x, coords.y + uTexelHeight * 0.49);\n  float center1 = getCenter(coords1.y);\n  float center2 = getCenter(coords2.y);\n  vec4 v1 = texture(sPositions, vec2(coords1.x, center1));\n  vec4 v2 = texture(sPositions, vec2(coords2.x, center2));\n  float d1 = abs(coords.y - center1);\n  float d2 = abs(coords.y - center2);\n  if (d1 > d2) {\n    return mix( v1, v2, d1 / (uTexelHeight) );\n  } else {\n    return mix( v2, v1, d2 / (uTexelHeight) );\n  }\n}\n\nvoid main() {\n  float id = float(gl_VertexID % uTextureWidthInt);" + "  float chunk = float(gl_VertexID / uTextureWidthInt);" + "  vec2 coords = vec2(id / uTexelSizes.x + uTexelSizes.y, uTexelSizes.z);" + "  coords.y += chunk * uTexelSizes.w;" + "  vec4 position = linearFilter(coords);" + "  gl_Position = view_proj_matrix * position;\n" + "  vTextureCoord = rm_TexCoord0;\n" + "  /*POST_VERTEX*/;\n" + "}";
    }

    @Override
    public final void fetchLocations() {
        this.mvpLocation = getUniformLocation("view_proj_matrix");
        this.texCoordLocation = getAttribLocation("rm_TexCoord0");
        this.textureLocation = getUniformLocation("sTexture");
        this.positionsLocation = getUniformLocation("sPositions");
        this.texelSizesLocation = getUniformLocation("uTexelSizes");
        this.textureWidthLocation = getUniformLocation("uTextureWidthInt");
        this.texelHeightLocation = getUniformLocation("uTexelHeight");
    }

    /**
     * The effects array is passed to the base class unchanged.
     */
    public LinearFilterProgram(PostEffect[] elements) {
        super(elements);
    }
}
