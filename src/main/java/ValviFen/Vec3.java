package ValviFen;

public final class Vector3 {
    public float x;
    public float y;
    public float z = 0.0F;

    /**
     * Produces "x: 1.0   y: 2.0   z: 0.0"; z starts at 0.
     */
    public String toString() {
        return "x: " + this.x + "   y: " + this.y + "   z: " + this.z;
    }
}
