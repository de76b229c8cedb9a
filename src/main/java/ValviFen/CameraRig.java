package ValviFen;

/**
 * Chase camera. The offsets are given in the rig's frame: the target's frame turned half a turn
 * about y, so -z runs along the target's forward (+z) as it does for the camera. The eye glides
 * towards target + eye offset and the camera looks at target + look offset.
 */
public final class CameraRig implements Controller {
    private SceneNode target;
    private final Camera2 camera;
    private final Vec3 eyeOffset = new Vec3(0, 600, 3100);
    private final Vec3 lookOffset = new Vec3(0, 300, 0);
    private final Vec3 eye = new Vec3();
    private final Vec3 look = new Vec3();
    private final Vec3 wantedEye = new Vec3();
    private boolean tracking = true;
    private boolean enabled = true;
    private boolean frozen;
    private boolean placed;
    private int shakeTime;
    private static final Vec3 tmp = new Vec3();
    private static final Vec3 up = new Vec3();

    public CameraRig(ContainerNode target, Camera2 camera) {
        this.target = target;
        this.camera = camera;
    }

    public final Camera2 getCamera() {
        return this.camera;
    }

    public final void setTarget(SceneNode target) {
        this.target = target;
        this.placed = false;
    }

    public final void setEyeOffset(Vec3 offset) {
        this.eyeOffset.set(offset);
    }

    public final void setLookOffset(Vec3 offset) {
        this.lookOffset.set(offset);
    }

    /**
     * Following on or off. While off the eye stays put; following again glides back from there.
     */
    public final void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    /**
     * Whether the rig moves the camera at all.
     */
    public final void setAutoCamera(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Puts the eye at a point; it keeps looking at the look point.
     */
    public final void setPosition(Vec3 position) {
        this.eye.set(position);
        this.placed = true;
    }

    /**
     * Stops all camera movement until reset.
     */
    public final void freeze() {
        this.frozen = true;
    }

    /**
     * Jumps the eye to its wanted place and ends freeze and shake.
     */
    public final void reset() {
        this.frozen = false;
        this.placed = false;
        this.shakeTime = 0;
        if (this.target != null) {
            this.place(0);
            this.update();
        }
    }

    public final void shake() {
        this.shakeTime = 500;
    }

    private Vec3 toWorld(Vec3 offset, Vec3 out) {
        // The half turn about y mirrors x and z.
        out.set(-offset.x, offset.y, -offset.z);
        return this.target.toWorldPoint(out);
    }

    /**
     * Moves the eye towards its wanted place; a delta of 0 jumps there.
     */
    private void place(int delta) {
        this.toWorld(this.lookOffset, this.look);
        this.toWorld(this.eyeOffset, this.wantedEye);
        if (!this.placed || delta <= 0 || delta >= 250) {
            this.eye.set(this.wantedEye);
            this.placed = true;
        } else {
            // A quarter of a second closes the gap.
            this.wantedEye.subtract(this.eye);
            this.wantedEye.scale((delta << 12) / 250);
            this.eye.add(this.wantedEye);
        }
    }

    /**
     * Advances the rig by delta milliseconds.
     */
    public final void update(int delta) {
        if (this.frozen || !this.enabled || this.target == null) {
            return;
        }
        if (this.tracking) {
            this.place(delta);
        } else {
            this.toWorld(this.lookOffset, this.look);
        }
        if (this.shakeTime > 0) {
            this.shakeTime -= delta;
        }
    }

    /**
     * Puts the camera at the eye, looking at the look point with the target's up.
     */
    public final void update() {
        if (this.frozen || !this.enabled || this.target == null) {
            return;
        }
        tmp.set(this.eye);
        if (this.shakeTime > 0) {
            tmp.add(new Vec3(Game.random.nextInt(61) - 30, Game.random.nextInt(61) - 30, 0));
        }
        this.camera.setPosition(tmp);
        // The camera looks along its -z, so its z axis runs from the look point to the eye.
        tmp.subtract(this.look);
        up.set(0, 4096, 0);
        this.target.getWorldTransform().transformDirection(up);
        tmp.normalize();
        Vec3 xAxis = up.cross(tmp, new Vec3());
        xAxis.normalize();
        this.camera.setRotationAxes(xAxis, tmp.cross(xAxis, up), tmp);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
