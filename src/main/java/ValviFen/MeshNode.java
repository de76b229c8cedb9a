package ValviFen;

/**
 * A mesh resource registered under a name without the ".HCm" suffix; it draws through a Model
 * loaded from that name.
 */
public class MeshNode extends GameObject {
    protected Model mesh;

    public MeshNode(String name, int radius) {
        this.mesh = new Model(0, name, radius);
        this.radius = radius;
    }

    protected MeshNode(MeshNode other) {
        super(other);
        this.mesh = (Model) other.mesh.createNode();
    }

    public void update() {
        this.mesh.transformedBox.set(this.transformedBox);
        this.mesh.update();
    }

    public void reset() {
        this.mesh.transformedBox.set(this.transformedBox);
        this.mesh.reset();
    }

    public void update(long time) {
        this.mesh.update(time);
    }

    public SceneNode createNode() {
        return new MeshNode(this);
    }

    public final void attachTo(Disposable resources) {
        this.mesh.attachTo(resources);
    }

    public final void destroy() {
        this.mesh.destroy();
    }
}
