/*
 * Each update adds the elapsed milliseconds divided by period and keeps only the fraction, so
 * period 2000 with 2500 ms elapsed moves value on by 0.25.
 */
package app.gl;

/** A phase in [0, 1) that wraps once per period, in milliseconds. */
public final class AnimationTimer {
    public final float period;
    public double value;

    public AnimationTimer(float period) {
        this.period = period;
    }

    public void update(long currentTime, long previousTime) {
        value = (value + (currentTime - previousTime) / period) % 1.0D;
    }
}
