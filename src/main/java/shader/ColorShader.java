/*
 * Replaces both sources: the vertex shader places each vertex as a point sprite, and the fragment
 * shader samples the texture across the sprite with gl_PointCoord and multiplies it by uColor.
 */
package shader;

import com.google.android.gms.internal.ads.PostEffect;

import app.gl.GlProgram;

/**
 * Draws a mesh's vertices as points of one colour, shaped by the texture. The uniform at
 * pointSizeLocation sizes the points, in pixels at 5 units from the camera.
 */
public final class ColorShader extends GlProgram {
    public int pointSizeLocation;
    public int colorLocation;

    public ColorShader(PostEffect[] elements) {
        super(elements);
    }

    @Override
    public void loadSources() {
        // Point size falls with gl_Position.w, the eye depth under perspective, so uPointSize 8
        // gives 8 px at w 5 and 4 px at w 10. This source has no aTextureCoord, so the base
        // texCoordLocation comes back -1.
        vertexSource = "uniform mat4 uMVPMatrix;\nuniform float uPointSize;\nattribute vec4 aPosition;\n"
                + "/*UNIFORMS*/\n\nvoid main() {\n  gl_Position = uMVPMatrix * aPosition;\n"
                + "  gl_PointSize = uPointSize * 5.0 / gl_Position.w;\n}";
        fragmentSource = "precision mediump float;\nuniform sampler2D sTexture;\nuniform vec4 uColor;\n"
                + "/*UNIFORMS*/\n\nvoid main() {\n  gl_FragColor = texture2D(sTexture, gl_PointCoord) * uColor;\n"
                + "  /*POST_FRAGMENT*/;\n}";
    }

    @Override
    public void fetchLocations() {
        super.fetchLocations();
        pointSizeLocation = getUniformLocation("uPointSize");
        colorLocation = getUniformLocation("uColor");
    }
}
