/*
 * Orients one scene node along the line from another: each update brings the source's world
 * position into the target parent's space, makes the direction from it to the target the z axis,
 * and completes an x/y/z basis from an up hint (the align vector or +y) for setRotationAxes. The
 * three scratch vectors are static, so every instance shares and overwrites them. A root is
 * refreshed first only when the two nodes sit in different trees.
 */
package ValviFen;

public final class AimController implements Controller {
    private SceneNode firstNode;
    private SceneNode rootNode;
    /**
     * Chooses which axis update rebuilds last: 0 and 2 rebuild up, 1 rebuilds z, and any other
     * value rebuilds neither.
     */
    private int mode;
    private SceneNode lastNode;
    private static Vec3 pivot;
    private static Vec3 axisVector;
    private static Vec3 upVector;
    private Vec3 alignment;
    private boolean enabled;

    public AimController(SceneNode source, SceneNode target) {
        this(source, target, (byte) 0);
    }

    private AimController(SceneNode source, SceneNode target, byte unused) {
        this.firstNode = source;
        this.lastNode = target;
        this.mode = 0;
        this.enabled = true;
        this.alignment = null;
        // The scratch vectors are created on the first construction and reused by all later
        // instances.
        if (AimController.pivot == null) {
            AimController.pivot = new Vec3();
        }
        if (AimController.axisVector == null) {
            AimController.axisVector = new Vec3();
        }
        if (AimController.upVector == null) {
            AimController.upVector = new Vec3();
        }
        // rootNode ends as the source's root only when the target's root differs; otherwise it is
        // null and update skips the refresh. It is set here only, so setSource and setTarget keep
        // the original value.
        this.rootNode = source;
        while (this.rootNode.getParent() != null) {
            this.rootNode = this.rootNode.getParent();
        }
        SceneNode tempNode = target;
        while (tempNode.getParent() != null) {
            tempNode = tempNode.getParent();
        }
        if (tempNode == this.rootNode) {
            this.rootNode = null;
        }
    }

    public final void setSource(SceneNode source) {
        this.firstNode = source;
    }

    public final void setTarget(SceneNode target) {
        this.lastNode = target;
    }

    /**
     * Keeps the caller's vector by reference and normalizes it in place; null brings back the +y
     * hint in update.
     */
    public final void align(Vec3 alignVec, int alignMode) {
        this.alignment = alignVec;
        this.mode = alignMode;
        if (alignVec != null) {
            this.alignment.normalize();
        }
    }

    /**
     * This method is called each frame to rotate the target node
     * so that it points at the position of the source node.
     */
    public final void update() {
        if (this.enabled) {
            if (this.rootNode != null) {
                this.rootNode.update(false);
            }
            AimController.pivot = this.firstNode.getWorldPosition(AimController.pivot);
            // Needs the target to have a parent, so that the source position is in the same space
            // as getPosition below.
            AimController.pivot = this.lastNode.getParent().getWorldTransform().inverseTransformPoint(AimController.pivot);
            AimController.axisVector = this.lastNode.getPosition(AimController.axisVector);
            AimController.axisVector.subtract(AimController.pivot);
            AimController.axisVector.normalize();
            if (this.alignment != null) {
                AimController.upVector.set(this.alignment);
            } else {
                AimController.upVector.set(0, 4096, 0);
            }
            AimController.pivot = AimController.upVector.cross(AimController.axisVector, AimController.pivot);
            AimController.pivot.normalize();
            // A hint parallel to the aim axis gives a near-zero cross product (magnitudes summing
            // under 4), so +x is used as the hint instead.
            if (MathUtil.abs(AimController.pivot.x) + MathUtil.abs(AimController.pivot.y) + MathUtil.abs(AimController.pivot.z) < 4) {
                AimController.upVector.set(4096, 0, 0);
                AimController.pivot = AimController.upVector.cross(AimController.axisVector, AimController.pivot);
                AimController.pivot.normalize();
            }
            switch (this.mode) {
                case 0:
                case 2:
                    // Makes up perpendicular to both the aim and side axes while z keeps pointing
                    // along the aim line.
                    AimController.upVector = AimController.axisVector.cross(AimController.pivot, AimController.upVector);
                    break;
                case 1:
                    // Keeps the up hint and bends z to be perpendicular to it and the side axis.
                    AimController.axisVector = AimController.pivot.cross(AimController.upVector, AimController.axisVector);
                    break;
            }
            this.lastNode.setRotationAxes(AimController.pivot, AimController.upVector, AimController.axisVector);
        }
    }

    /**
     * Get whether this AimController is currently enabled.
     * @return True if enabled, false otherwise.
     */
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Set whether this AimController is currently enabled.
     * @param isEnabled True to enable, false to disable.
     */
    public final void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }
}
