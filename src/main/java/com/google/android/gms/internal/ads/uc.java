package com.google.android.gms.internal.ads;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The preview overlay: its badge texture (b), the badge's quad as position xyz and uv (c), the
 * renderer it is drawn by (d) and its projection matrix (e).
 */
public final class uc {
    private static final float[] quad = {
            -0.6F, -1.4F, -5.0F, 0.0F, 0.0F,
            0.6F, -1.4F, -5.0F, 1.0F, 0.0F,
            -0.6F, -1.1F, -5.0F, 0.0F, 1.0F,
            0.6F, -1.1F, -5.0F, 1.0F, 1.0F
    };
    public int b;
    public final Object c;
    public final Object d;
    public final Object e;

    public uc(Object renderer) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(quad).position(0);
        c = buffer;
        d = renderer;
        e = new float[16];
    }
}
