package ValviFen;

public abstract class Camera2 extends Effect {
    protected int width;
    protected int height;
    private int scaleX;
    private int scaleY;
    private int nearDistance;
    private int farDistance;
    private Vec3[] frustumPoints = new Vec3[6];
    private Vec3[] transformedPoints = new Vec3[6];
    private int[] clipResults;
    private static Vec3 tmpA = new Vec3();
    private static Vec3 tmpB = new Vec3();
    private static Vec3 tmpC = new Vec3();
    /**
     * The inverse of the world transform: world space into camera space.
     */
    Formation view = new Formation();
    private Vec3 up = new Vec3(0, 4096, 0);

    protected Camera2(int width, int height, int fov, int near, int far) {
        // Fills transformedPoints from the end, then builds the six planes. Planes 0 and 1 face
        // along -z and +z with length 4096, which is 1.0 in the 12-bit fixed point these shifts
        // use.
        int i = this.transformedPoints.length - 1;
        
        while(true) {
            if (i < 0) {
                this.clipResults = new int[6];
                this.frustumPoints[0] = new Vec3(0, 0, -4096);
                this.frustumPoints[1] = new Vec3(0, 0, 4096);
                this.frustumPoints[2] = new Vec3();
                this.frustumPoints[3] = new Vec3();
                this.frustumPoints[4] = new Vec3();
                this.frustumPoints[5] = new Vec3();
                this.width = width;
                this.height = height;
                this.setFrustum(fov, near, far);
                return;
            }

            this.transformedPoints[i] = new Vec3();
            --i;
        }
    }

    public static Camera2 create(int width, int height, int fov, int near, int far) {
        return new PerspectiveCamera(width, height, fov, near, far);
    }

    /**
     * Recomputes only when the transform is dirty or force is set.
     */
    public final void update(boolean force) {
        if (this.transformDirty || force) {
            if (this.parent != null) {
                this.worldTransform = this.parent.worldTransform.multiply(this.localTransform, this.worldTransform);
            } else {
                this.worldTransform.set(this.localTransform);
            }

            this.view = this.worldTransform.invert(this.view);
            this.transformedPoints = this.worldTransform.transformPoints(this.frustumPoints, this.transformedPoints);
            // tmpA to tmpC are static and shared by every camera. tmpA is the eye position, and
            // the two points below lie nearDistance and farDistance units back along the view axis.
            tmpA.set(0, 0, 0);
            tmpB.set(0, 0, 4096);
            tmpA = this.worldTransform.transformPoint(tmpA);
            tmpB = this.worldTransform.transformVector(tmpB);
            tmpC.set(tmpB);
            tmpB.scale(-this.nearDistance);
            tmpC.scale(-this.farDistance);
            tmpB.add(tmpA);
            tmpC.add(tmpA);
            // Each entry is the plane offset (point · normal), which classifySphere subtracts from
            // the centre's dot product to get a signed distance.
            this.clipResults[0] = tmpB.dot(this.transformedPoints[0]);
            this.clipResults[1] = tmpC.dot(this.transformedPoints[1]);
            this.clipResults[2] = tmpA.dot(this.transformedPoints[2]);
            this.clipResults[3] = tmpA.dot(this.transformedPoints[3]);
            this.clipResults[4] = tmpA.dot(this.transformedPoints[4]);
            this.clipResults[5] = tmpA.dot(this.transformedPoints[5]);
            this.transformDirty = false;
            this.hierarchyDirty = false;
        }

    }

    /**
     * The first argument is taken as the full angle, and half of it sets the four side planes.
     * scaleX is tan of that half-angle in fixed point, and scaleY multiplies it by width/height.
     */
    public void setFrustum(int fov, int near, int far) {
        this.nearDistance = near;
        this.farDistance = far;
        int sinFov = MathUtil.sin(fov >> 1);
        int cosFov = MathUtil.cos(fov >> 1);
        this.frustumPoints[2].set(cosFov, 0, -sinFov);
        this.frustumPoints[3].set(-cosFov, 0, -sinFov);
        this.frustumPoints[4].set(0, -cosFov, -sinFov);
        this.frustumPoints[5].set(0, cosFov, -sinFov);
        this.scaleX = (sinFov << 12) / cosFov;
        this.scaleY = this.scaleX * ((this.width << 12) / this.height) >> 12;
    }

    public final void setFieldOfView(int fov) {
        // Keeps the other two frustum values and changes only the angle.
        this.setFrustum(fov, this.nearDistance, this.farDistance);
    }

    /**
     * Points beyond nearDistance along z are rejected. A zero depth also returns false so the
     * division never runs. The result holds only inside [0, width) × [0, height).
     */
    public final boolean isOnScreen(Vec3 test) {
        Vec3 projected;
        if ((projected = this.worldTransform.inverseTransformPoint(test)).z > this.nearDistance) {
            return false;
        } else {
            int depthX = this.scaleY * projected.z >> 12;
            int depthY = this.scaleX * projected.z >> 12;
            if (depthX != 0 && depthY != 0) {
                projected.x = -((projected.x << 11) / depthX * this.width >> 12) + (this.width >> 1);
                projected.y = ((projected.y << 11) / depthY * this.height >> 12) + (this.height >> 1);
                return projected.x >= 0 && projected.y >= 0 && projected.x < this.width && projected.y < this.height;
            } else {
                return false;
            }
        }
    }

    public final Vec3 getEyePosition() {
        return this.getWorldPosition();
    }

    /**
     * The world direction the camera looks along (its -z axis).
     */
    public final Vec3 getViewDirection() {
        Vec3 axis = this.worldTransform.getAxis();
        axis.set(-axis.x, -axis.y, -axis.z);
        return axis;
    }

    /**
     * Turns the camera to look at a point in its parent's space, keeping the up vector set by setUp.
     */
    public final void lookAt(Vec3 point) {
        Vec3 zAxis = this.getPosition();
        zAxis.subtract(point);
        zAxis.normalize();
        Vec3 xAxis = this.up.cross(zAxis, new Vec3());
        xAxis.normalize();
        if (xAxis.x == 0 && xAxis.y == 0 && xAxis.z == 0) {
            return;
        }
        this.setRotationAxes(xAxis, zAxis.cross(xAxis, new Vec3()), zAxis);
    }

    public final void setTarget(int x, int y, int z) {
        this.lookAt(new Vec3(x, y, z));
    }

    public final void setUp(Vec3 up) {
        this.up.set(up);
        this.up.normalize();
    }

    public final byte classifySphere(BoundingSphere sphere) {
        // Returns 0 (outside) as soon as the sphere lies wholly behind a plane. Returns 1 at the
        // first plane it crosses, even if a later plane would reject it. Returns 2 when it is
        // inside all six.
        for(int plane = 5; plane >= 0; --plane) {
            int distance;
            if ((distance = sphere.center.dot(this.transformedPoints[plane]) - this.clipResults[plane]) < -sphere.radius) {
                return 0;
            }

            if (MathUtil.abs(distance) < sphere.radius) {
                return 1;
            }
        }

        return 2;
    }

    public abstract void updateScene();

    public final void onEnter(Camera2 camera, LayerStack layers) {
    }

    public final void onExit(Camera2 camera, LayerStack layers) {
    }
}
