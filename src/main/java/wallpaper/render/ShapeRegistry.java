/*
 * Lists the fixed camera-path segments that the renderer picks from by shapeIndex. Each segment's
 * speed, from 0.8 to 1.2, scales the path step, which the renderer sets to 0.02 times that speed,
 * so a speed of 1.2 gives 0.024.
 */
package wallpaper.render;

import app.gl.Vector3;

/** The camera path's segments: fly-bys around the scene, which is centred near (0, 0, 40). */
public final class ShapeRegistry {
    public static final PathSegment[] segments = {
            new PathSegment(new Vector3(140.0, -60.0, 70.0), new Vector3(-140.0, -80.0, 50.0), 1.0F),
            new PathSegment(new Vector3(-90.0, 110.0, 30.0), new Vector3(60.0, 130.0, 110.0), 0.8F),
            new PathSegment(new Vector3(120.0, 90.0, 140.0), new Vector3(100.0, -110.0, 20.0), 1.2F),
            new PathSegment(new Vector3(-130.0, -20.0, 160.0), new Vector3(-60.0, -130.0, 40.0), 1.0F)
    };
}
