/*
 * A mutable point of three floats: the double constructor narrows each coordinate, and the empty
 * constructor leaves the origin.
 */
package app.gl;

public final class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
    }
}
