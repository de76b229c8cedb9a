package ValviFen;

public final class BoundingSphere {
    public Vec3 center;
    public int radius;

    private BoundingSphere() {
        this.center = new Vec3(0, 0, 0);
        this.radius = 0;
    }

    public BoundingSphere(byte unused) {
        this();
    }

    public BoundingSphere(BoundingSphere other) {
        this.center = new Vec3(other.center.x, other.center.y, other.center.z);
        this.radius = other.radius;
    }

    public final void include(BoundingSphere other) {
        // A radius of 0 marks an empty sphere, so merging into one just copies the other.
        if (this.radius == 0) {
            this.copyFrom(other);
        } else if (other.radius == 0) {
            this.copyFrom(this);
        } else {
            int dx = other.center.x - this.center.x;
            int dy = other.center.y - this.center.y;
            int dz = other.center.z - this.center.z;
            int radiusDelta = other.radius - this.radius;
            int radiusDiff = other.radius - this.radius;
            long radiusDiffSq = (long) radiusDiff * radiusDiff;
            // The squares are longs: positions reach 200000 on an axis.
            long distanceSq = (long) dx * dx + (long) dy * dy + (long) dz * dz;
            // When the radius difference covers the centre distance, the larger sphere already
            // encloses both.
            if (radiusDiffSq >= distanceSq) {
                // one sphere already contains the other
                if (radiusDelta >= 0) {
                    this.setCenterRadius(other.center, other.radius);
                } else {
                    this.setCenterRadius(this.center, this.radius);
                }
            } else {
                int distance = MathUtil.sqrt((long)distanceSq << 12);
                radiusDelta <<= 12;
                // t is the fraction of the way from this centre toward the other, in 12-bit fixed
                // point. For example, centres 0 and 10 on x with radii 2 and 4 give t = (2 + 10) /
                // 20 = 0.6, a centre of 6 and a radius of (10 + 4 + 2) / 2 = 8, spanning -2 to 14.
                int t = (int)(((long) radiusDelta + distance << 12) / ((long) distance << 1));
                int newX = this.center.x + (int)((long)t * ((long)dx << 12) >> 24);
                int newY = this.center.y + (int)((long)t * ((long)dy << 12) >> 24);
                int newZ = this.center.z + (int)((long)t * ((long)dz << 12) >> 24);
                int newRadius = (distance >> 12) + other.radius + this.radius >> 1;
                this.set(newX, newY, newZ, newRadius);
            }
        }
    }

    private void copyFrom(BoundingSphere other) {
        this.center.set(other.center);
        this.radius = other.radius;
    }

    public final void set(int x, int y, int z, int radius) {
        this.center.x = x;
        this.center.y = y;
        this.center.z = z;
        this.radius = radius;
    }

    private void setCenterRadius(Vec3 center, int radius) {
        this.center.set(center);
        this.radius = radius;
    }

    public final String toString() {
        return "AEBoundingSphere | x: " + this.center.x + " y: " + this.center.y + " z: " + this.center.z + " r: " + this.radius;
    }
}
