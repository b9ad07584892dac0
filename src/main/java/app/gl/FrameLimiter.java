/*
 * All callers share one static timestamp, and limit sleeps until 1000/fps whole milliseconds after
 * the previous call, for example 16 ms at 60 fps; an fps of zero throws ArithmeticException.
 */
package app.gl;

/** Sleeps the GL thread so that frames come no faster than the given rate. */
public final class FrameLimiter {
    private static long lastFrame;

    public static void limit(int fps) {
        long wait = lastFrame + 1000L / fps - System.currentTimeMillis();
        if (wait > 0L) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastFrame = System.currentTimeMillis();
    }
}
