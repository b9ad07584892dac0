/*
 * An immutable pair; GlProgram swaps every literal occurrence of placeholder for code in both
 * shader sources before compiling them.
 */
package com.google.android.gms.internal.ads;

/** A post effect: GLSL code that takes the place of a placeholder comment in a shader source. */
public final class PostEffect {
    public final String placeholder;
    public final String code;

    public PostEffect(String placeholder, String code) {
        this.placeholder = placeholder;
        this.code = code;
    }
}
