package ValviFen;

/**
 * Camera for the menu backdrops: type 0 circles the scene origin without end, type 1 flies slowly
 * towards it.
 */
public final class Overlay {
    private final int type;
    private final ContainerNode rig;
    private final Camera2 camera;

    public Overlay(int type) {
        this.type = type;
        this.camera = Camera2.create(Game.screenWidth, Game.screenHeight, 750, 500, 32000);
        this.camera.setPosition(0, 2000, 16000);
        this.camera.setRotation(-256, 0, 0);
        this.rig = new ContainerNode();
        this.rig.addChild(this.camera);
        this.rig.update(true);
    }

    public final Camera2 getRoot() {
        return this.camera;
    }

    public final void update(long delta) {
        if (this.type == 0) {
            this.rig.turn((int) delta >> 4);
        } else {
            this.camera.moveForward(-(int) delta);
        }
        this.rig.update(true);
    }
}
