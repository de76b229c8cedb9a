package ValviFen;

/**
 * Fixed-point node transform (4096 is 1.0; angles run 4096 per turn): a 3x3 linear part, built from
 * a rotation and a per-axis scale, and a translation. A point p maps to linear * p + translation.
 * Euler angles (x pitch, y yaw, z roll) compose as yaw * pitch * roll. Models face +z; a camera
 * looks along -z.
 */
public final class Formation {
    /** Rotation, row-major. */
    private final int[] r = new int[9];
    /** Linear part, rotation times scale, row-major. */
    private final int[] m = new int[9];
    private int sx = 4096, sy = 4096, sz = 4096;
    private int tx, ty, tz;
    /** Euler angles last set or added. */
    private int ax, ay, az;

    private static final int[] tmp = new int[9];
    private static final int[] tmp2 = new int[9];
    // Scratch for invert, euler, orthonormalize, setForward and inverseTransformVector; none of them
    // calls another. The entries of yp and roll that euler never sets keep the values given here.
    private static final long[] adj = new long[9];
    private static final int[] yp = new int[9];
    private static final int[] roll = {0, 0, 0, 0, 0, 0, 0, 0, 4096};
    private static final Vec3 xAxis = new Vec3();
    private static final Vec3 yAxis = new Vec3();
    private static final Vec3 zAxis = new Vec3();
    private static final Vec3 up = new Vec3();
    private static final Formation inverse = new Formation();

    public Formation() {
        this.reset();
    }

    public Formation(Formation other) {
        this.set(other);
    }

    public final void reset() {
        for (int i = 0; i < 9; i++) {
            this.r[i] = (i % 4 == 0) ? 4096 : 0;
        }
        this.sx = this.sy = this.sz = 4096;
        this.tx = this.ty = this.tz = 0;
        this.ax = this.ay = this.az = 0;
        this.rebuild();
    }

    public final void set(Formation other) {
        System.arraycopy(other.r, 0, this.r, 0, 9);
        System.arraycopy(other.m, 0, this.m, 0, 9);
        this.sx = other.sx;
        this.sy = other.sy;
        this.sz = other.sz;
        this.tx = other.tx;
        this.ty = other.ty;
        this.tz = other.tz;
        this.ax = other.ax;
        this.ay = other.ay;
        this.az = other.az;
    }

    /**
     * Copies this into out and returns out.
     */
    public final Formation copyTo(Formation out) {
        out.set(this);
        return out;
    }

    private void rebuild() {
        for (int row = 0; row < 3; row++) {
            this.m[row * 3] = (int) ((long) this.r[row * 3] * this.sx >> 12);
            this.m[row * 3 + 1] = (int) ((long) this.r[row * 3 + 1] * this.sy >> 12);
            this.m[row * 3 + 2] = (int) ((long) this.r[row * 3 + 2] * this.sz >> 12);
        }
    }

    private static void mul(int[] a, int[] b, int[] out) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                tmp2[row * 3 + col] = (int) ((long) a[row * 3] * b[col] + (long) a[row * 3 + 1] * b[3 + col] + (long) a[row * 3 + 2] * b[6 + col] >> 12);
            }
        }
        System.arraycopy(tmp2, 0, out, 0, 9);
    }

    /**
     * out = this * other (other applied first); returns out. out may be this or other.
     */
    public final Formation multiply(Formation other, Formation out) {
        int x = other.tx, y = other.ty, z = other.tz;
        int nx = (int) ((long) this.m[0] * x + (long) this.m[1] * y + (long) this.m[2] * z >> 12) + this.tx;
        int ny = (int) ((long) this.m[3] * x + (long) this.m[4] * y + (long) this.m[5] * z >> 12) + this.ty;
        int nz = (int) ((long) this.m[6] * x + (long) this.m[7] * y + (long) this.m[8] * z >> 12) + this.tz;
        mul(this.m, other.m, out.m);
        System.arraycopy(out.m, 0, out.r, 0, 9);
        out.sx = out.sy = out.sz = 4096;
        out.tx = nx;
        out.ty = ny;
        out.tz = nz;
        return out;
    }

    /**
     * this = this * other; returns this.
     */
    public final Formation multiply(Formation other) {
        return this.multiply(other, this);
    }

    /**
     * The inverse of this into out; returns out.
     */
    public final Formation invert(Formation out) {
        int[] a = this.m;
        long c0 = (long) a[4] * a[8] - (long) a[5] * a[7];
        long c1 = (long) a[5] * a[6] - (long) a[3] * a[8];
        long c2 = (long) a[3] * a[7] - (long) a[4] * a[6];
        long det = (long) a[0] * c0 + (long) a[1] * c1 + (long) a[2] * c2;
        if (det == 0) {
            out.reset();
            return out;
        }
        adj[0] = c0;
        adj[1] = (long) a[2] * a[7] - (long) a[1] * a[8];
        adj[2] = (long) a[1] * a[5] - (long) a[2] * a[4];
        adj[3] = c1;
        adj[4] = (long) a[0] * a[8] - (long) a[2] * a[6];
        adj[5] = (long) a[2] * a[3] - (long) a[0] * a[5];
        adj[6] = c2;
        adj[7] = (long) a[1] * a[6] - (long) a[0] * a[7];
        adj[8] = (long) a[0] * a[4] - (long) a[1] * a[3];
        for (int i = 0; i < 9; i++) {
            tmp[i] = (int) ((adj[i] << 24) / det);
        }
        int x = this.tx, y = this.ty, z = this.tz;
        System.arraycopy(tmp, 0, out.m, 0, 9);
        System.arraycopy(tmp, 0, out.r, 0, 9);
        out.sx = out.sy = out.sz = 4096;
        out.tx = -(int) ((long) tmp[0] * x + (long) tmp[1] * y + (long) tmp[2] * z >> 12);
        out.ty = -(int) ((long) tmp[3] * x + (long) tmp[4] * y + (long) tmp[5] * z >> 12);
        out.tz = -(int) ((long) tmp[6] * x + (long) tmp[7] * y + (long) tmp[8] * z >> 12);
        return out;
    }

    // ---- translation

    public final int getX() {
        return this.tx;
    }

    public final int getY() {
        return this.ty;
    }

    public final int getZ() {
        return this.tz;
    }

    public final Vec3 getPosition() {
        return new Vec3(this.tx, this.ty, this.tz);
    }

    /**
     * Writes the translation into out; returns out.
     */
    public final Vec3 getPosition(Vec3 out) {
        out.set(this.tx, this.ty, this.tz);
        return out;
    }

    public final void setPosition(int x, int y, int z) {
        this.tx = x;
        this.ty = y;
        this.tz = z;
    }

    public final void setPosition(Vec3 position) {
        this.setPosition(position.x, position.y, position.z);
    }

    /**
     * Absolute, as setPosition: callers place the node at the point each time.
     */
    public final void translate(int x, int y, int z) {
        this.setPosition(x, y, z);
    }

    public final void translate(Vec3 position) {
        this.setPosition(position.x, position.y, position.z);
    }

    /**
     * Moves along the node's own axis (0 x, 1 y, 2 z) by distance.
     */
    private void moveAlong(int axis, int distance) {
        this.tx += (int) ((long) this.r[axis] * distance >> 12);
        this.ty += (int) ((long) this.r[3 + axis] * distance >> 12);
        this.tz += (int) ((long) this.r[6 + axis] * distance >> 12);
    }

    /**
     * Moves along the node's own z axis (its forward).
     */
    public final void moveForward(int distance) {
        this.moveAlong(2, distance);
    }

    /**
     * Turns about the node's own x axis (pitch): the flight's up/down keys and the mining approach, which
     * slides until a quarter turn (1024) is reached.
     */
    public final void slide(int angle) {
        this.ax += angle;
        this.spin(angle, 0, 0);
    }

    /**
     * Moves along the parent's z axis.
     */
    public final void rotate(int distance) {
        this.tz += distance;
    }

    // ---- rotation

    private static void euler(int x, int y, int z, int[] out) {
        int sx = MathUtil.sin(x), cx = MathUtil.cos(x);
        int sy = MathUtil.sin(y), cy = MathUtil.cos(y);
        int sz = MathUtil.sin(z), cz = MathUtil.cos(z);
        // yaw * pitch
        yp[0] = cy; yp[1] = (int) ((long) sy * sx >> 12); yp[2] = (int) ((long) sy * cx >> 12);
        yp[4] = cx; yp[5] = -sx;
        yp[6] = -sy; yp[7] = (int) ((long) cy * sx >> 12); yp[8] = (int) ((long) cy * cx >> 12);
        roll[0] = cz; roll[1] = -sz;
        roll[3] = sz; roll[4] = cz;
        mul(yp, roll, out);
    }

    /**
     * Sets the Euler angles; scale and translation stay.
     */
    public final void setRotation(int x, int y, int z) {
        this.ax = x;
        this.ay = y;
        this.az = z;
        euler(x, y, z, this.r);
        this.rebuild();
    }

    /**
     * Adds to the Euler angles.
     */
    public final void rotate(int x, int y, int z) {
        this.setRotation(this.ax + x, this.ay + y, this.az + z);
    }

    /**
     * Copies the rotation and scale of other; the translation stays.
     */
    public final void setRotation(Formation other) {
        System.arraycopy(other.r, 0, this.r, 0, 9);
        this.sx = other.sx;
        this.sy = other.sy;
        this.sz = other.sz;
        this.ax = other.ax;
        this.ay = other.ay;
        this.az = other.az;
        this.rebuild();
    }

    /**
     * Turns about the node's own y axis.
     */
    public final void rotateAround(int angle) {
        this.ay += angle;
        this.spin(0, angle, 0);
    }

    /**
     * Turns about the node's own z axis.
     */
    public final void rotateAxis(int angle) {
        this.az += angle;
        this.spin(0, 0, angle);
    }

    private void spin(int x, int y, int z) {
        euler(x, y, z, tmp);
        mul(this.r, tmp, this.r);
        this.orthonormalize();
        this.rebuild();
    }

    /**
     * Keeps repeated turns from skewing the rotation.
     */
    private void orthonormalize() {
        zAxis.set(this.r[2], this.r[5], this.r[8]);
        yAxis.set(this.r[1], this.r[4], this.r[7]);
        zAxis.normalize();
        yAxis.cross(zAxis, xAxis);
        xAxis.normalize();
        zAxis.cross(xAxis, yAxis);
        this.setColumns(xAxis, yAxis, zAxis);
    }

    private void setColumns(Vec3 xAxis, Vec3 yAxis, Vec3 zAxis) {
        this.r[0] = xAxis.x;
        this.r[3] = xAxis.y;
        this.r[6] = xAxis.z;
        this.r[1] = yAxis.x;
        this.r[4] = yAxis.y;
        this.r[7] = yAxis.z;
        this.r[2] = zAxis.x;
        this.r[5] = zAxis.y;
        this.r[8] = zAxis.z;
    }

    /**
     * Sets the rotation from unit axes: right, up and forward.
     */
    public final void setAxes(Vec3 xAxis, Vec3 yAxis, Vec3 zAxis) {
        this.setColumns(xAxis, yAxis, zAxis);
        this.rebuild();
    }

    /**
     * Turns the node so its forward (z) axis runs along direction, keeping it upright.
     */
    public final void setForward(Vec3 direction) {
        zAxis.set(direction);
        zAxis.normalize();
        if (zAxis.x == 0 && zAxis.y == 0 && zAxis.z == 0) {
            return;
        }
        up.set(0, 4096, 0);
        if (MathUtil.abs(zAxis.y) > 4000) {
            up.set(4096, 0, 0);
        }
        up.cross(zAxis, xAxis);
        xAxis.normalize();
        zAxis.cross(xAxis, yAxis);
        this.setAxes(xAxis, yAxis, zAxis);
    }

    /**
     * The forward (z) axis.
     */
    public final Vec3 getAxis() {
        return new Vec3(this.r[2], this.r[5], this.r[8]);
    }

    public final int getForwardX() {
        return this.r[2];
    }

    public final int getForwardY() {
        return this.r[5];
    }

    public final int getForwardZ() {
        return this.r[8];
    }

    /**
     * The up (y) axis.
     */
    public final Vec3 getCenter() {
        return new Vec3(this.r[1], this.r[4], this.r[7]);
    }

    /**
     * The up (y) axis: the reference the player's ship levels its roll against.
     */
    public final Vec3 getDirection() {
        return this.getCenter();
    }

    /**
     * The Euler angles last set: pitch, yaw, roll.
     */
    public final int getMin() {
        return this.ax;
    }

    public final int getMax() {
        return this.ay;
    }

    public final int getSize() {
        return this.az;
    }

    // ---- scale

    public final void setScale(int x, int y, int z) {
        this.sx = x;
        this.sy = y;
        this.sz = z;
        this.rebuild();
    }

    public final void setScale(int scale) {
        this.setScale(scale, scale, scale);
    }

    /**
     * The scale, one value an axis.
     */
    public final Vec3 getOrigin() {
        return new Vec3(this.sx, this.sy, this.sz);
    }

    public final Vec3 getBounds() {
        return this.getOrigin();
    }

    // ---- points and vectors, transformed in place and returned

    private Vec3 apply(int[] a, Vec3 v, boolean translate) {
        int x = v.x, y = v.y, z = v.z;
        v.x = (int) ((long) a[0] * x + (long) a[1] * y + (long) a[2] * z >> 12);
        v.y = (int) ((long) a[3] * x + (long) a[4] * y + (long) a[5] * z >> 12);
        v.z = (int) ((long) a[6] * x + (long) a[7] * y + (long) a[8] * z >> 12);
        if (translate) {
            v.x += this.tx;
            v.y += this.ty;
            v.z += this.tz;
        }
        return v;
    }

    public final Vec3 transformPoint(Vec3 point) {
        return this.apply(this.m, point, true);
    }

    /**
     * Rotation and scale only.
     */
    public final Vec3 transformVector(Vec3 vector) {
        return this.apply(this.m, vector, false);
    }

    public final Vec3 transformOffset(Vec3 offset) {
        return this.apply(this.m, offset, false);
    }

    /**
     * Rotation only.
     */
    public final Vec3 transformDirection(Vec3 direction) {
        return this.apply(this.r, direction, false);
    }

    public final Vec3 transformNormal(Vec3 normal) {
        this.apply(this.r, normal, false);
        normal.normalize();
        return normal;
    }

    /**
     * A direction from the outer space into this transform's space, as a unit vector.
     */
    public final Vec3 toLocalNormal(Vec3 normal) {
        int x = normal.x, y = normal.y, z = normal.z;
        normal.x = (int) ((long) this.r[0] * x + (long) this.r[3] * y + (long) this.r[6] * z >> 12);
        normal.y = (int) ((long) this.r[1] * x + (long) this.r[4] * y + (long) this.r[7] * z >> 12);
        normal.z = (int) ((long) this.r[2] * x + (long) this.r[5] * y + (long) this.r[8] * z >> 12);
        normal.normalize();
        return normal;
    }

    /**
     * out = this * point; returns out.
     */
    public final Vec3 transform(Vec3 point, Vec3 out) {
        out.set(point);
        return this.transformPoint(out);
    }

    /**
     * Direction vectors (such as plane normals) through the rotation and scale; returns out.
     */
    public final Vec3[] transformPoints(Vec3[] in, Vec3[] out) {
        for (int i = 0; i < in.length; i++) {
            out[i].set(in[i]);
            this.apply(this.m, out[i], false);
        }
        return out;
    }

    /**
     * The point from the outer space into this transform's space.
     */
    public final Vec3 inverseTransformPoint(Vec3 point) {
        point.x -= this.tx;
        point.y -= this.ty;
        point.z -= this.tz;
        return this.inverseTransformVector(point);
    }

    private Vec3 inverseTransformVector(Vec3 v) {
        this.invert(inverse);
        return inverse.apply(inverse.m, v, false);
    }

    /**
     * Row-major 4x4 float matrix for M3G Transform.set.
     */
    public final void getMatrix(float[] out) {
        for (int row = 0; row < 3; row++) {
            out[row * 4] = this.m[row * 3] / 4096.0f;
            out[row * 4 + 1] = this.m[row * 3 + 1] / 4096.0f;
            out[row * 4 + 2] = this.m[row * 3 + 2] / 4096.0f;
        }
        out[3] = this.tx;
        out[7] = this.ty;
        out[11] = this.tz;
        out[12] = out[13] = out[14] = 0;
        out[15] = 1;
    }
}
