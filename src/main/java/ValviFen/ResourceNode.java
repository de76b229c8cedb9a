package ValviFen;

/**
 * Sky box: a mesh resource drawn around the camera, turned with it but never moved away from it.
 */
public final class ResourceNode extends MeshNode {

    public ResourceNode(String name) {
        super(name, 0);
    }

    private ResourceNode(ResourceNode other) {
        super(other);
    }

    public final void onEnter(Camera2 camera, LayerStack layers) {
        if (this.visible) {
            this.transformedBox = camera.view.copyTo(this.transformedBox);
            this.transformedBox.setPosition(0, 0, 0);
            layers.setLayerContent(this.kind, this);
        }
    }

    public final void onExit(Camera2 camera, LayerStack layers) {
        this.onEnter(camera, layers);
    }

    public final SceneNode createNode() {
        return new ResourceNode(this);
    }
}
