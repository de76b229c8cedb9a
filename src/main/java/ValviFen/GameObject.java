package ValviFen;

public abstract class GameObject extends Effect {
    protected int kind;
    protected Formation transformedBox = new Formation();

    public GameObject(GameObject other) {
        super(other);
        this.kind = other.kind;
    }

    public GameObject() {
        this.kind = 0;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * Culled when the camera classifies the bounding sphere as outside. Otherwise the camera and
     * world transforms are combined into transformedBox and the object is registered in the layer
     * for its kind.
     */
    public void onEnter(Camera2 camera, LayerStack layers) {
        if (this.visible) {
            if (camera.classifySphere(this.boundingSphere) == 0) {
                return;
            }

            this.transformedBox = camera.view.copyTo(this.transformedBox);
            this.transformedBox.multiply(this.worldTransform);
            layers.setLayerContent(this.kind, this);
        }

    }

    /**
     * The same as onEnter but without culling.
     */
    public void onExit(Camera2 camera, LayerStack layers) {
        if (this.visible) {
            this.transformedBox = camera.view.copyTo(this.transformedBox);
            this.transformedBox.multiply(this.worldTransform);
            layers.setLayerContent(this.kind, this);
        }

    }

    public abstract void update();

    public void reset() {
    }

    public abstract SceneNode createNode();

    public static GameObject createSprite(int kind) {
        return new QuadBatch(0, kind, (byte) 2);
    }

    public abstract void attachTo(Disposable target);

    public abstract void destroy();

    public void update(long time) {
    }

    /**
     * Skins for the mesh user IDs 0 and 1, taken from the attached texture set by applyMaterials.
     */
    public void setMaterials(int primary, int secondary) {
    }

    public void applyMaterials() {
    }
}
