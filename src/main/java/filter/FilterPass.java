/*
 * Replaces both GlProgram sources with a clip-space quad shader and a blur fragment shader, and
 * adds the radius and direction uniforms to the base locations.
 */
package filter;

import com.google.android.gms.internal.ads.PostEffect;

import app.gl.GlProgram;

/**
 * One direction of a five-tap blur over a 320x512 target: uDirection picks the axis and uRadius
 * the distance between taps, in texels. The quad's positions are used as they are.
 */
public final class FilterPass extends GlProgram {
    public int radiusLocation;
    public int directionLocation;

    public FilterPass(PostEffect[] elements) {
        super(elements);
    }

    @Override
    public void loadSources() {
        vertexSource = "attribute vec4 aPosition;\nattribute vec2 aTextureCoord;\nvarying vec2 vTextureCoord;\n\n"
                + "void main() {\n  gl_Position = vec4(aPosition.xy, 0.0, 1.0);\n  vTextureCoord = aTextureCoord;\n}";
        // The weights 0.4, 2 × 0.2 and 2 × 0.1 sum to 1, so flat areas keep their brightness. With
        // uRadius 2 and uDirection (1, 0), offset is 2/320 horizontally, so the taps sit 2 and 4
        // texels to each side. The 320 and 512 here must match RenderTarget's size.
        fragmentSource = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\n"
                + "uniform vec2 uDirection;\nuniform float uRadius;\n/*UNIFORMS*/\n\nvoid main() {\n"
                + "  vec2 offset = uDirection * uRadius / vec2(320.0, 512.0);\n"
                + "  gl_FragColor = texture2D(sTexture, vTextureCoord) * 0.4\n"
                + "      + (texture2D(sTexture, vTextureCoord + offset) + texture2D(sTexture, vTextureCoord - offset)) * 0.2\n"
                + "      + (texture2D(sTexture, vTextureCoord + 2.0 * offset)"
                + " + texture2D(sTexture, vTextureCoord - 2.0 * offset)) * 0.1;\n"
                + "  /*POST_FRAGMENT*/;\n}";
    }

    @Override
    public void fetchLocations() {
        super.fetchLocations();
        radiusLocation = getUniformLocation("uRadius");
        directionLocation = getUniformLocation("uDirection");
    }
}
