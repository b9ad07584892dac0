/*
 * update linearly interpolates between the segment's two end points, then rebuilds viewMatrix to
 * look from there at (0, 0, 40) with +z as up. segment must be set before the first call.
 */
package camera;

import android.opengl.Matrix;

import app.gl.Vector3;
import wallpaper.render.PathSegment;

/** The path camera: a point on its segment at progressF, looking at the scene. */
public final class MotionPath {
    public final Vector3 position = new Vector3();
    public final float[] viewMatrix = new float[16];
    public PathSegment segment;
    public boolean reversed;
    public float unitScale;
    public float minDuration;
    public float duration;
    public double progress;
    public float progressF;
    public long lastTime;

    /** Moves the camera to progressF along the segment, from its end when reversed. */
    public void update() {
        // reversed flips the direction of travel: progressF 0.25 then gives t 0.75, three quarters
        // of the way from start to end.
        float t = reversed ? 1.0F - progressF : progressF;
        Vector3 start = segment.start.point;
        Vector3 end = segment.end.point;
        position.x = start.x + (end.x - start.x) * t;
        position.y = start.y + (end.y - start.y) * t;
        position.z = start.z + (end.z - start.z) * t;
        Matrix.setLookAtM(viewMatrix, 0, position.x, position.y, position.z, 0.0F, 0.0F, 40.0F,
                0.0F, 0.0F, 1.0F);
    }
}
