/*
 * Holds one straight camera-path segment as start and end waypoints plus a speed factor. Each
 * Waypoint keeps the Vector3 it is given by reference, so the renderer reads the point through
 * segment.start.point or segment.end.point.
 */
package wallpaper.render;

import app.gl.Vector3;

/** A straight stretch of the camera path, travelled at speed times the renderer's speed scale. */
public final class PathSegment {
    public final Waypoint start;
    public final Waypoint end;
    public final float speed;

    public PathSegment(Vector3 start, Vector3 end, float speed) {
        this.start = new Waypoint(start);
        this.end = new Waypoint(end);
        this.speed = speed;
    }

    public static final class Waypoint {
        public final Vector3 point;

        Waypoint(Vector3 point) {
            this.point = point;
        }
    }
}
