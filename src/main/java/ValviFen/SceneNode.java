package ValviFen;

/*
 * Base class for all hierarchy objects in scene tree.
 */

public abstract class SceneNode {

    protected ContainerNode parent;
    protected SceneNode nextSibling;
    protected boolean visible;

    // local space & world space
    protected Formation localTransform;
    protected Formation worldTransform;

    protected BoundingSphere boundingSphere;
    protected boolean transformDirty;
    protected boolean hierarchyDirty;

    protected int size = 32;

    protected int index;

    SceneNode() {
        this.parent = null;
        this.visible = true;
        this.localTransform = new Formation();
        this.worldTransform = new Formation();
        this.boundingSphere = new BoundingSphere((byte)0);
        this.transformDirty = true;
        this.hierarchyDirty = true;
        this.index = 0;
    }

    /**
     * A copy starts without parent or sibling and marked dirty, so it must be attached and updated
     * before use.
     */
    SceneNode(SceneNode other) {
        this.visible = other.visible;
        this.localTransform = new Formation(other.localTransform);
        this.worldTransform = new Formation(other.worldTransform);
        this.boundingSphere = new BoundingSphere(other.boundingSphere);
        this.transformDirty = true;
        this.hierarchyDirty = true;
        this.index = other.index;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setVisible(boolean value) {
        this.visible = value;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final ContainerNode getParent() {
        return this.parent;
    }

    public final SceneNode getNextSibling() {
        return this.nextSibling;
    }

    abstract void onEnter(Camera2 camera, LayerStack layers);
    abstract void onExit(Camera2 camera, LayerStack layers);

    public abstract void update(boolean force);

    /**
     * Flags this node and every ancestor up to the root, so a change deep in the tree makes the
     * walk from the top revisit it.
     */
    protected final void markDirty() {
        for (SceneNode current = this; current != null; current = current.parent) {
            current.hierarchyDirty = true;
            if (current.parent == null) {
                break;
            }
        }

    }

    public String toString() {
        return this.describe(new StringBuffer().append(this.index).toString(), 0);
    }

    protected abstract String describe(String prefix, int depth);

    public final void setPosition(int x, int y, int z) {
        this.localTransform.setPosition(x, y, z);
        this.transformDirty = true;
        this.markDirty();
    }

    public final void setPosition(Vec3 position) {
        this.localTransform.setPosition(position);
        this.transformDirty = true;
        this.markDirty();
    }

    public void translate(int x, int y, int z) {
        this.localTransform.translate(x, y, z);
        this.transformDirty = true;
        this.markDirty();
    }

    public final void translate(Vec3 offset) {
        this.localTransform.translate(offset);
        this.transformDirty = true;
        this.markDirty();
    }

    public final void moveForward(int rotation) {
        this.localTransform.moveForward(rotation);
        this.transformDirty = true;
        this.markDirty();
    }

    public final Vec3 toLocalPoint(Vec3 point) {
        return this.localTransform.transformPoint(point);
    }

    public final Vec3 toWorldPoint(Vec3 point) {
        return this.worldTransform.transformPoint(point);
    }

    public final Vec3 getPosition() {
        return this.localTransform.getPosition();
    }

    public final Vec3 getWorldPosition() {
        return this.worldTransform.getPosition();
    }

    /**
     * Writes the position into out; returns out.
     */
    public final Vec3 getPosition(Vec3 out) {
        return this.localTransform.getPosition(out);
    }

    public final Vec3 getWorldPosition(Vec3 out) {
        return this.worldTransform.getPosition(out);
    }

    /**
     * Moves by an offset in the parent's space.
     */
    public final void move(int x, int y, int z) {
        this.setPosition(this.getX() + x, this.getY() + y, this.getZ() + z);
    }

    public final void move(Vec3 offset) {
        this.move(offset.x, offset.y, offset.z);
    }

    /**
     * Moves along the node's own x axis.
     */
    public final void slide(int angle) {
        this.localTransform.slide(angle);
        this.transformDirty = true;
        this.markDirty();
    }

    /**
     * Adds to the Euler angles.
     */
    public final void rotate(int x, int y, int z) {
        this.localTransform.rotate(x, y, z);
        this.transformDirty = true;
        this.markDirty();
    }

    /**
     * The node's own axes written into out; each returns out.
     */
    public final Vec3 getForward(Vec3 out) {
        out.set(0, 0, 4096);
        return this.localTransform.transformDirection(out);
    }

    public final Vec3 getRight(Vec3 out) {
        out.set(4096, 0, 0);
        return this.localTransform.transformDirection(out);
    }

    public final Vec3 getUp(Vec3 out) {
        out.set(0, 4096, 0);
        return this.localTransform.transformDirection(out);
    }

    public final int getX() {
        return this.localTransform.getX();
    }

    public final int getY() {
        return this.localTransform.getY();
    }

    public final int getZ() {
        return this.localTransform.getZ();
    }

    public final int getWorldZ() {
        return this.worldTransform.getZ();
    }

    public final Vec3 toLocalVector(Vec3 vector) {
        return this.localTransform.transformVector(vector);
    }

    public final Vec3 toWorldVector(Vec3 vector) {
        return this.worldTransform.transformVector(vector);
    }

    public final Vec3 getLocalAxis() {
        return this.localTransform.getAxis();
    }

    public final Vec3 getWorldAxis() {
        return this.worldTransform.getAxis();
    }

    public final Vec3 toLocalOffset(Vec3 offset) {
        return this.localTransform.transformOffset(offset);
    }

    public final Vec3 getLocalOrigin() {
        return this.localTransform.getOrigin();
    }

    /**
     * Writes the scale into out; returns out.
     */
    public final Vec3 getLocalOrigin(Vec3 out) {
        out.set(this.localTransform.getOrigin());
        return out;
    }

    public final Vec3 toLocalDirection(Vec3 direction) {
        return this.localTransform.transformDirection(direction);
    }

    public final Vec3 getLocalCenter() {
        return this.localTransform.getCenter();
    }

    /**
     * Unlike the other setters, this writes both transforms directly and leaves the dirty flags as
     * they are.
     */
    public final void setScale(int scale) {
        this.localTransform.setScale(scale);
        this.worldTransform.setScale(scale);
    }

    public final void setScale(int x, int y, int z) {
        this.localTransform.setScale(x, y, z);
        this.transformDirty = true;
        this.markDirty();
    }

    public final void rotate(int axisId) {
        this.localTransform.rotate(axisId);
        this.transformDirty = true;
        this.markDirty();
    }

    public final void roll(int axisId) {
        this.localTransform.rotateAxis(axisId);
        this.transformDirty = true;
        this.markDirty();
    }

    public final void turn(int axisId) {
        this.localTransform.rotateAround(axisId);
        this.transformDirty = true;
        this.markDirty();
    }

    public final void setRotation(int x, int y, int z) {
        this.localTransform.setRotation(x, y, z);
        this.transformDirty = true;
        this.markDirty();
    }

    public final int getLocalMin() {
        return this.localTransform.getMin();
    }

    public final int getLocalMax() {
        return this.localTransform.getMax();
    }

    public final int getLocalSize() {
        return this.localTransform.getSize();
    }

    public final void setLocalOrigin(int x, int y, int z) {
        this.localTransform.setScale(x, y, z);
        this.transformDirty = true;
        this.markDirty();
    }

    public final Vec3 toLocalNormal(Vec3 normal) {
        return this.localTransform.transformNormal(normal);
    }

    public final Vec3 getLocalBounds() {
        return this.localTransform.getBounds();
    }

    /**
     * Returns the live object. Changing it directly sets no dirty flag.
     */
    public final Formation getLocalTransform() {
        return this.localTransform;
    }

    public final Formation getWorldTransform() {
        return this.worldTransform;
    }

    public final void setTransform(Formation transform) {
        this.localTransform.set(transform);
        this.transformDirty = true;
        this.markDirty();
    }

    public final Formation multiplyTransform(Formation transform) {
        return this.localTransform.multiply(transform);
    }

    public final void setRotationAxes(Vec3 xAxis, Vec3 yAxis, Vec3 zAxis) {
        this.localTransform.setAxes(xAxis, yAxis, zAxis);
        this.transformDirty = true;
        this.markDirty();
    }

    public void setPriority(int priority) {
    }

    /**
     * The layer to draw in (GameObject); a container passes it to its children.
     */
    public void setKind(int kind) {
    }

    public int getDepth() {
        return 0;
    }

    public void onKey(int keyCode, int pointer) {
    }

    public void onMessage(byte messageType) {
    }

    public void onActivate() {
    }

    public boolean isSolid() {
        return false;
    }
}
