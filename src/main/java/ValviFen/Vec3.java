package ValviFen;

/**
 * Fixed-point vector: 4096 is 1.0.
 */
public final class Vec3 {
    public int x;
    public int y;
    public int z;

    public Vec3() {
    }

    public Vec3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(Vec3 other) {
        this.set(other);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public final void add(Vec3 other) {
        this.x += other.x;
        this.y += other.y;
        this.z += other.z;
    }

    /**
     * this -= other.
     */
    public final void subtract(Vec3 other) {
        this.x -= other.x;
        this.y -= other.y;
        this.z -= other.z;
    }

    /**
     * out = this - other; returns out.
     */
    public final Vec3 subtract(Vec3 other, Vec3 out) {
        out.set(this.x - other.x, this.y - other.y, this.z - other.z);
        return out;
    }

    /**
     * out = this + other; returns out.
     */
    public final Vec3 combine(Vec3 other, Vec3 out) {
        out.set(this.x + other.x, this.y + other.y, this.z + other.z);
        return out;
    }

    /**
     * Multiplies by factor / 4096.
     */
    public final void scale(int factor) {
        this.x = (int) ((long) this.x * factor >> 12);
        this.y = (int) ((long) this.y * factor >> 12);
        this.z = (int) ((long) this.z * factor >> 12);
    }

    public final int length() {
        return (int) Math.sqrt((double) ((long) this.x * this.x + (long) this.y * this.y + (long) this.z * this.z));
    }

    /**
     * Scales to the given length; a zero vector stays zero.
     */
    public final void setLength(int length) {
        long current = this.length();
        if (current != 0) {
            this.x = (int) ((long) this.x * length / current);
            this.y = (int) ((long) this.y * length / current);
            this.z = (int) ((long) this.z * length / current);
        }
    }

    public final void normalize() {
        this.setLength(4096);
    }

    public final int dot(Vec3 other) {
        return (int) ((long) this.x * other.x + (long) this.y * other.y + (long) this.z * other.z >> 12);
    }

    /**
     * out = this x other; returns out (out may be this or other).
     */
    public final Vec3 cross(Vec3 other, Vec3 out) {
        int cx = (int) ((long) this.y * other.z - (long) this.z * other.y >> 12);
        int cy = (int) ((long) this.z * other.x - (long) this.x * other.z >> 12);
        int cz = (int) ((long) this.x * other.y - (long) this.y * other.x >> 12);
        out.set(cx, cy, cz);
        return out;
    }

    /**
     * The turn from this direction to other as seen along the z axis (only x and y count), -2048
     * to 2048 (4096 a turn), positive clockwise: from up (0, 1) to right (1, 0) is 1024. 0 when
     * either has no x or y.
     */
    public final int angleTo(Vec3 other) {
        long lengths = (long) Math.sqrt((double) ((long) this.x * this.x + (long) this.y * this.y))
                * (long) Math.sqrt((double) ((long) other.x * other.x + (long) other.y * other.y));
        if (lengths == 0) {
            return 0;
        }
        int cosine = (int) ((((long) this.x * other.x + (long) this.y * other.y) << 12) / lengths);
        // cos falls from 4096 to -4096 over 0..2048
        int low = 0, high = 2048;
        while (low < high) {
            int mid = (low + high) >> 1;
            if (MathUtil.cos(mid) > cosine) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return (long) this.y * other.x - (long) this.x * other.y < 0 ? -low : low;
    }

    /**
     * Turns this by the rotation of the transform.
     */
    public final void applyRotation(Formation rotation) {
        rotation.transformDirection(this);
    }

    /**
     * Produces "x: 1   y: 2   z: 0".
     */
    public String toString() {
        return "x: " + this.x + "   y: " + this.y + "   z: " + this.z;
    }
}
