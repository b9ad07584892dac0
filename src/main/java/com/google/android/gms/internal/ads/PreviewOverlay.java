/*
 * Builds the badge quad once as a native-order direct float buffer that GL can read. It also holds
 * the badge texture id and a projection matrix for drawing it.
 */
package com.google.android.gms.internal.ads;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import wallpaper.render.LiveWallpaperRenderer;

/**
 * The preview overlay: its badge texture, the badge's quad as position xyz and uv, the renderer it
 * is drawn by and its projection matrix.
 */
public final class PreviewOverlay {
    /**
     * Holds four vertices of five floats in strip order: bottom-left, bottom-right, top-left,
     * top-right. All sit at z -5, and the quad is 1.2 wide and 0.3 tall.
     */
    private static final float[] quadData = {
            -0.6F, -1.4F, -5.0F, 0.0F, 0.0F,
            0.6F, -1.4F, -5.0F, 1.0F, 0.0F,
            -0.6F, -1.1F, -5.0F, 0.0F, 1.0F,
            0.6F, -1.1F, -5.0F, 1.0F, 1.0F
    };
    public int badgeTexture;
    public final FloatBuffer quad;
    public final LiveWallpaperRenderer renderer;
    public final float[] projection;

    public PreviewOverlay(LiveWallpaperRenderer renderer) {
        quad = ByteBuffer.allocateDirect(quadData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) quad.put(quadData)).position(0);
        this.renderer = renderer;
        projection = new float[16];
    }
}
