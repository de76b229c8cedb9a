package ValviFen;

/**
 * A volume at a position plus offsets. The base test accepts every point for hitTest and none for
 * containsPoint; BoxCollider narrows the first, and ProximityBox widens the second and makes
 * hitTest use it.
 */
public class Box {
    protected int x;
    protected int y;
    protected int z;
    protected int offsetX;
    protected int offsetY;
    protected int offsetZ;

    public Box(int x, int y, int z, int offsetX, int offsetY, int offsetZ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    public void setPosition(int x, int y, int z) {
        this.moveTo(x, y, z);
    }

    public void moveTo(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean hitTest(int x, int y, int z) {
        return true;
    }

    public boolean containsPoint(int x, int y, int z) {
        return false;
    }

    /**
     * The subclass's point test.
     */
    public final boolean contains(int x, int y, int z) {
        return this.hitTest(x, y, z);
    }

    public final boolean isHitBy(int x, int y, int z) {
        return this.hitTest(x, y, z);
    }

    /**
     * Writes the box centre (position plus offsets) into out; returns out.
     */
    public final Vec3 transformPoint(Vec3 out) {
        out.set(this.x + this.offsetX, this.y + this.offsetY, this.z + this.offsetZ);
        return out;
    }
}
