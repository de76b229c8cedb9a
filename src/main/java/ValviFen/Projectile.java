package ValviFen;

/**
 * Passive space object whose destruction may drop loot. collidesAt never reports a hit.
 */
public final class Projectile extends SpaceObject {
    private long lastUpdate;

    public Projectile(Ship shipData, GameObject parent, int startX, int startY, int startZ) {
        // Call the base class SpaceObject constructor
        super(9996, -1, shipData, parent, startX, startY, startZ);
        
        // Share the model's node and give it a random size
        this.node.displayNode = parent;
        // nextInt(8096) returns 0..8095, so the uniform scale lies in 4096..12191.
        int scale = 4096 + Game.random.nextInt(8096);
        parent.setScale(scale, scale, scale);
        
        this.isDestroyed = true;
    }

    /**
     * Primary update method for projectile movement and destruction logic.
     * @param deltaTime Time since the last frame.
     */
    public final void update(long deltaTime) {
        this.lastUpdate = deltaTime;
        
        // Check whether the health is used up
        if (this.node.getHull() <= 0 && this.state != 3 && this.state != 4) {
            inventory.onAllyLost(this.node.dead);
            this.state = 3; // Destroyed
            
            // 10% chance to generate loot upon destruction
            if (Game.random.nextInt(100) < 10) {
                this.isBusy = true;
                this.lootTable = new int[2];
                this.lootTable[1] = 1 + Game.random.nextInt(10);
                this.lootTable[0] = 99;
                loadModel(2);
                this.isBusy = true;
            } else {
                this.node.setEnabled(false);
                
                // Clear the player's locked target if it was this object
                if (inventory.getPlayer().listener.lockedTarget == this) {
                    inventory.getPlayer().listener.lockedTarget = null;
                }
            }
            
            // Trigger behavior destruction event
            if (this.behavior != null) {
                // Start the behavior at the model's world position
                this.worldPos = this.model.getWorldPosition(this.worldPos);
                this.behavior.aimAt(this.worldPos.x, this.worldPos.y, this.worldPos.z);
            }
        }

        // Check behavior completion to transition state
        switch (this.state) {
            case 3:
                // State 3 holds until the behavior finishes. With no behavior it moves to 4 in the
                // same update.
                if (this.behavior != null && !this.behavior.isReady()) {
                    break;
                }
                this.state = 4;
                break;
        }
    }

    /**
     * Adds the projectile and its components to the scene graph.
     */
    public final void draw() {
        // Manage effect model visibility
        if (this.effectModel != null) {
            Game.scene.add(this.effectModel);
        }
        
        // Default rendering if still active
        if (this.state != 4 && this.state != 3) {
            super.draw();
        }
        
        // Update behavior state and timing
        if (this.state == 3 && this.behavior != null) {
            // The behavior advances using the deltaTime stored by update, so update must run
            // before render.
            this.behavior.advance(this.lastUpdate);
        }
    }

    /**
     * Projectiles never collide through this check.
     * @param ox X coordinate.
     * @param oy Y coordinate.
     * @param oz Z coordinate.
     * @return Always false.
     */
    public final boolean collidesAt(int ox, int oy, int oz) {
        return false;
    }
}
