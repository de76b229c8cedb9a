/*
 * Base for objects in the scene, each wrapping a Ship node drawn through either a GameObject model
 * or a ContainerNode attached later. The Ship's tracker is bound to the transform of whichever was
 * set last: the model, the container, or the effect model from loadModel. A short state code
 * steers the lifecycle: activate sets 1, isRetreating checks 3, beginDeath sets 4 and beginDocked
 * sets 5. Loot lives in a flat table of pairs, which tryLoot drains one item at a time into the
 * cargo of GameState's ship.
 */
package ValviFen;

public abstract class SpaceObject {
    protected short state = 0;
    protected int speedLevel = 2;
    public Ship node;
    public GameObject model;
    public ContainerNode alternateNode;
    private int typeId;
    protected int slotIndex;
    protected int kindId;
    protected Level inventory;
    protected CheckpointTrack owner;
    protected TurretGroup behavior;
    protected Vec3 position = new Vec3();
    protected Vec3 velocity = new Vec3();
    protected int spawnX;
    protected int spawnY;
    protected int spawnZ;
    protected boolean hasSpecialLoot;
    public boolean isDisabled;
    public boolean isDestroyed;
    public boolean isBusy;
    /**
     * Pairs of item-table index and remaining amount, e.g. {40, 3, 12, 0}.
     */
    protected int[] lootTable;
    public GameObject effectModel;
    protected GameObject auxModel;
    protected boolean specialMissed;
    protected boolean specialCollected;
    protected int counter;
    protected boolean hasTarget;
    protected int targetIndex;
    protected int orderMode;
    protected SpaceObject target;
    protected boolean done;
    protected int rank;
    public String label;
    public boolean highlighted;
    public boolean reserved;
    protected boolean enabled;
    public boolean visible = true;
    /** Scratch vector for world positions. */
    protected Vec3 worldPos = new Vec3();
    protected int deathTimer;
    /** Set by showMarker: after 20 s on its path the unit leaves (state 6), drawing its marker. */
    protected boolean canLeave;
    /** Counted targets get weapons and a hit marker. */
    public boolean counted = true;
    /** Hovering a priority target takes the lock from the current one. */
    public boolean priority;
    /** Stored for the mission scripts; no behaviour reads them. */
    public boolean wanders = true;
    public SpaceObject leader;
    /**
     * node must not be null, since setEntity is called on it whether or not a model is given. The
     * spawn point is kept so attachNode can place a container there later.
     */
    public SpaceObject(int typeId, int kindId, Ship node, GameObject model, int x, int y, int z) {
        this.kindId = kindId;
        this.node = node;
        this.model = model;
        this.typeId = typeId;
        if(this.model != null) {
            this.model.translate(x, y, z);
            this.model.setRotation(0, 0, 0);
            // The Ship follows the model's transform from here on.
            this.node.tracker = this.model.getLocalTransform();
        }
        this.node.setEntity(this);
        reserved = false;
        spawnX = x;
        spawnY = y;
        spawnZ = z;
        isDisabled = false;
        isDestroyed = false;
        isBusy = false;
        hasSpecialLoot = false;
        specialMissed = false;
        specialCollected = false;
        hasTarget = false;
        if(position == null) {
            position = new Vec3();
        }
        done = false;
        label = null;
        enabled = true;
    }
    public final boolean isEnabled() {
        return enabled;
    }
    public final void setEnabled(boolean enabled) {
        // Both representations follow the flag, whichever of them exist.
        this.enabled = enabled;
        if(alternateNode != null) {
            alternateNode.setVisible(enabled);
        }
        if(model != null) {
            model.setVisible(enabled);
        }
    }
    public final void attachNode(ContainerNode node, int i) {
        slotIndex = i;
        alternateNode = node;
        // The container is placed at the spawn point and takes over the tracker, replacing any
        // binding to the model.
        alternateNode.translate(spawnX, spawnY, spawnZ);
        alternateNode.setRotation(0, 0, 0);
        this.node.tracker = node.getLocalTransform();
    }
    public final void markDone() {
        done = true;
    }
    public final boolean isDone() {
        return done;
    }
    /**
     * After this node is null, so setNodeVisible, tryLoot, beginDocked and activate must not run
     * again.
     */
    public void dispose() {
        node = null;
        if(model != null) {
            model.destroy();
        }
        model = null;
        alternateNode = null;
        inventory = null;
        owner = null;
        if(behavior != null) {
            behavior.dispose();
        }
        behavior = null;
        auxModel = null;
    }
    public abstract void update(long l);
    public boolean canTarget(Vec3 vec3) {
        return false;
    }
    public Vec3 aimAt(Vec3 vec3) {
        return null;
    }
    public void respawn() {
    }
    public void setNodeVisible(boolean visible) {
        node.setActive(visible);
    }
    public void onPosition(int x, int y, int z) {
    }
    public final void tryLoot(HudOverlay statusDisplay) {
        // A dying or retreating object stops being busy and its node goes inactive before any loot
        // is drawn.
        if(isDying() || isRetreating()) {
            isBusy = false;
            setNodeVisible(false);
        }
        effectModel = null;
        ItemStack item = null;
        // Only the first pair with stock left yields an item per call, and the drawn amount is
        // subtracted from that pair. With {40, 3, 12, 0}, repeated calls take from entry 40 until
        // its count reaches 0. lootTable must be set here, because unlike hasLoot this loop does
        // not check for null.
        for(int pair = 0; pair < lootTable.length; pair += 2) {
            if(lootTable[pair + 1] > 0) {
                int amount = MathUtil.clamp(1, Game.random.nextInt(lootTable[pair + 1]));
                item = AssetCatalog.getItemTable()[lootTable[pair]].copyWithQuantity(amount);
                lootTable[pair + 1] -= amount;
                break;
            }
        }
        if(item != null) {
            if(node.destroyed) {
                inventory.pause();
            }
            ++GameState.lootCount;
            // An item counts as special only if the object has special loot and the item type is
            // 116 or 117.
            boolean special = hasSpecialLoot && (item.getTypeId() == 116 || item.getTypeId() == 117);
            // With room, the item goes to cargo and adds its quantity to the level's phase.
            // Without room, it is only reported, with the third message flag set.
            if(GameState.getShip().hasCargoSpace(item.getQuantity())) {
                GameState.pickupCount += item.getQuantity();
                if(special) {
                    item.setSelected(true);
                }
                GameState.getShip().addCargo(item);
                inventory.phase += item.getQuantity();
                if(special) {
                    specialCollected = true;
                }else {
                    // Kind 9 also pays money equal to the quantity. Otherwise, types 132 to 153
                    // each unlock one entry; type 140, for example, sets getUnlocked()[8].
                    if(kindId == 9) {
                        GameState.addMoney(item.getQuantity());
                    }else if(item.getTypeId() >= 132 && item.getTypeId() < 154) {
                        GameState.getUnlocked()[item.getTypeId() - 132] = true;
                    }
                }
                statusDisplay.queueMessage(item.getTypeId(), item.getQuantity(), false, special, false, false);
            }else {
                if(special) {
                    specialMissed = true;
                }
                statusDisplay.queueMessage(item.getTypeId(), item.getQuantity(), true, false, false, false);
            }
        }
    }
    /**
     * The boss (type 14) carries the second gun.
     */
    public final boolean hasSecondary() {
        return typeId == 14;
    }
    public final void setTeam(int kind) {
        kindId = kind;
    }
    /**
     * An untargetable object is not drawn; it still moves.
     */
    public final void setTargetable(boolean targetable) {
        visible = targetable;
    }
    public final void showMarker() {
        canLeave = true;
    }
    public final boolean hasPendingTarget() {
        return hasTarget;
    }
    /**
     * Writes the same orderMode field that setTarget uses, with the value 2.
     */
    public final void lockTarget(int index) {
        hasTarget = true;
        targetIndex = index;
        orderMode = 2;
    }
    public void setTarget(int priority, SpaceObject target) {
        orderMode = priority;
        this.target = target;
    }
    public void setSpeed(int speed) {
        speedLevel = speed;
    }
    public final void attach(Level inventory) {
        this.inventory = inventory;
    }
    public final void setTurrets(TurretGroup behavior) {
        this.behavior = behavior;
    }
    public final void setRoute(CheckpointTrack controller) {
        owner = controller;
    }
    public final CheckpointTrack getController() {
        return owner;
    }
    public final void setPart(Emitter part, int slot) {
        Emitter partRef = part;
        Ship shipRef = node;
        // Accepts only slots 0 to 3, and only when the ship has a slots array. The slot is
        // replaced by a one-element array holding the part.
        if(node.slots == null || slot > 3 || slot < 0) {
            return;
        }
        shipRef.slots[slot] = new Emitter[1];
        shipRef.slots[slot][0] = partRef;
    }
    public final int getTypeId() {
        return typeId;
    }
    /**
     * Returns null when neither a model nor a container is attached.
     */
    public Vec3 transformPoint(Vec3 point) {
        // The object's own world position: callers hand in reused scratch vectors.
        point.set(0, 0, 0);
        if(model != null) {
            return model.toWorldPoint(point);
        }else if(alternateNode != null) {
            return alternateNode.toWorldPoint(point);
        }else {
            return null;
        }
    }
    public final boolean isDying() {
        if(state == 4) {
            return true;
        }
        return false;
    }
    public final boolean isRetreating() {
        if(state == 3) {
            return true;
        }
        return false;
    }
    public final void beginDeath() {
        // beginDeath goes through the overridable setNodeVisible, while beginDocked and activate
        // switch the node directly.
        state = 4;
        setNodeVisible(false);
    }
    public final void beginDocked() {
        state = 5;
        node.setActive(false);
    }
    public final void activate() {
        state = 1;
        node.setActive(true);
    }
    public final void setAuxModel(GameObject auxModel) {
        this.auxModel = auxModel;
    }
    public final void loadModel(int kind) {
        // Kinds 0, 2 and 3 each pick their own geometry and local origin, and every other kind
        // falls to the last branch.
        if(kind == 0) {
            effectModel = AssetLoader.getGeometry(17);
            effectModel.setLocalOrigin(16384, 16384, 16384);
        }else if(kind == 2) {
            effectModel = AssetLoader.getGeometry(9996);
            effectModel.setLocalOrigin(2048, 2048, 2048);
        }else if(kind == 3) {
            effectModel = AssetLoader.getGeometry(6767);
            effectModel.setLocalOrigin(5000, 1024, 2048);
        }else {
            effectModel = AssetLoader.getGeometry(6769);
            effectModel.setLocalOrigin(128, 128, 128);
        }
        effectModel.setKind(2);
        // The effect model starts at the model's position, or at the container's when there is no
        // model, so one of them must exist. The tracker then moves to the effect model.
        effectModel.translate(model != null ? model.getPosition():alternateNode.getPosition());
        node.tracker= effectModel.getLocalTransform();
        node.setEntity(this);
    }
    public abstract boolean collidesAt(int x, int y, int x1);
    public void draw() {
        // The model takes precedence over the container, so draw needs at least one of them.
        if(model != null) {
            Game.scene.add(model);
            return;
        }
        Game.scene.add(alternateNode);
    }
    public final boolean hasLoot() {
        // True as soon as any pair still has stock; a null table means no loot.
        boolean found = false;
        if(lootTable != null) {
            for(int pair = 0; pair < lootTable.length; pair += 2) {
                if(lootTable[pair + 1] > 0) {
                    return true;
                }
            }
            return found;
        }
        return found;
    }
}
