/*
 * Keeps GlProgram's vertex shader and replaces only the fragment shader, which multiplies the
 * colours of both textures at the same coordinate; fetchLocations adds the location of sTextureB
 * after the base ones.
 */
package dual;

import com.google.android.gms.internal.ads.PostEffect;

import app.gl.GlProgram;

/** Draws a mesh with the product of two textures, the second read through textureLocationB. */
public final class DualTextureShader extends GlProgram {
    /**
     * This field has no initializer because fetchLocations sets it during the superclass
     * constructor, and an initializer would overwrite that value.
     */
    public int textureLocationB;

    public DualTextureShader(PostEffect[] elements) {
        super(elements);
    }

    @Override
    public void loadSources() {
        super.loadSources();
        fragmentSource = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\n"
                + "uniform sampler2D sTextureB;\n/*UNIFORMS*/\n\nvoid main() {\n"
                + "  gl_FragColor = texture2D(sTexture, vTextureCoord) * texture2D(sTextureB, vTextureCoord);\n"
                + "  /*POST_FRAGMENT*/;\n}";
    }

    @Override
    public void fetchLocations() {
        super.fetchLocations();
        textureLocationB = getUniformLocation("sTextureB");
    }
}
