/*
 * Models a destructible object whose logical position is kept in scaleX, scaleY and scaleZ and
 * mirrored onto node and alternateNode. Collisions and targeting are tested against the Box array
 * given to setTargets, and every move updates those boxes with it. Each update decays knockback
 * and stun and steps forward while roaming. It draws the model no farther than 28000 units from
 * the camera. Once hull reaches zero, the object moves to state 3 and its child parts start flying
 * apart. In state 4, after the behavior is ready, it is hidden after a delay. In state 5, it
 * searches nearby enemies until one is close enough to switch it to state 1. Loot is rolled once,
 * in the constructor.
 */
package ValviFen;

public final class TargetTracker extends SpaceObject {
    /**
     * Hit boxes kept in step with the object's position. collidesAt and canTarget read this array
     * without a null check, so setTargets must be called before them.
     */
    private Box[] targets;
    /**
     * Time passed to the last update; draw reuses it to advance the behavior.
     */
    private long lastTime;
    private boolean paused;
    /**
     * World position of alternateNode, refreshed on every move. It is the centre for the
     * 50000-unit enemy search and the point the behavior aims back at after destruction.
     */
    private Vec3 origin;
    private Vec3 pivot;
    /**
     * Position of the neighbor found in state 5; if no ship qualifies, it keeps its previous
     * value.
     */
    private Vec3 hitPoint;
    private Vec3 offsetVec;
    /**
     * Scratch vector between the camera and the object, used for distance scaling.
     */
    private Vec3 cameraOffset;
    private Ship hitTarget;
    /**
     * Index of the box that canTarget last matched; aimAt reads from that box.
     */
    private int hitIndex;
    /**
     * Set when more than three child parts exist; draw then adds alternateNode during states 3 and
     * 4 even if the node is inactive.
     */
    private boolean manyTargets;
    private int cooldown;
    /**
     * startPositions and offsets are parallel to alternateNode's children in sibling order: an
     * outward vector and a per-update spin for each part.
     */
    private Vec3[] startPositions;
    private Vec3[] offsets;
    /**
     * Logical world position, copied to node.x, node.y and node.z at the end of every update.
     */
    private int scaleX;
    private int scaleY;
    private int scaleZ;
    /**
     * True while stun time remains; it stops the roaming step.
     */
    private boolean frozen;

    public TargetTracker(int kind, int id, Ship target, int x, int y, int z) {
        super(kind, id, target, null, x, y, z);
        this.origin = new Vec3();
        this.pivot = new Vec3();
        this.hitPoint = new Vec3();
        this.offsetVec = new Vec3();
        this.cameraOffset = new Vec3();
        this.origin.set(x, y, z);
        this.scaleX = x;
        this.scaleY = y;
        this.scaleZ = z;
        this.paused = false;
        // No loot is rolled while the current message is cached on stages 40 and 41.
        if (GameState.getCurrentMessage().isCached() && (GameState.getStage() == 40 || GameState.getStage() == 41)) {
            this.lootTable = null;
        } else {
            this.lootTable = (new LootGenerator()).rollDrops();
            if (this.lootTable != null) {
                // Loot entries come in pairs; the second of each pair is multiplied by 5 to 12 for
                // kind 14 and by 1 to 4 otherwise.
                for (int i = 0; i < this.lootTable.length; i += 2) {
                    if (kind == 14) {
                        this.lootTable[i + 1] *= 5 + Game.random.nextInt(8);
                    } else {
                        this.lootTable[i + 1] *= 1 + Game.random.nextInt(4);
                    }
                }
            }
        }

        this.node.setEnabled(true);
    }

    public final void dispose() {
        super.dispose();
        this.targets = null;
        this.hitTarget = null;
        this.origin = null;
        this.pivot = null;
        this.hitPoint = null;
        this.offsetVec = null;
    }

    public final void setRoaming(boolean paused) {
        this.paused = paused;
    }

    /**
     * Moves the object to an absolute position: it sets the logical and spawn coordinates, places
     * alternateNode there, copies its local transform into node.tracker, and moves every box to
     * match.
     */
    public final void onPosition(int x, int y, int z) {
        this.scaleX = x;
        this.scaleY = y;
        this.scaleZ = z;
        this.spawnX = x;
        this.spawnY = y;
        this.spawnZ = z;
        this.alternateNode.setPosition(x, y, z);
        this.node.tracker = this.alternateNode.getLocalTransform();
        this.origin = this.alternateNode.getPosition(this.origin);
        this.pivot = this.alternateNode.getPosition(this.pivot);
        if (this.targets != null) {
            for (int i = 0; i < this.targets.length; ++i) {
                this.targets[i].setPosition(this.node.tracker.getX(), this.node.tracker.getY(), this.node.tracker.getZ());
            }
        }
    }

    public final void setTargets(Box[] targets) {
        this.targets = targets;
    }

    /**
     * Writes the logical position into out and returns the same vector; nothing is transformed.
     */
    public final Vec3 transformPoint(Vec3 out) {
        out.set(this.scaleX, this.scaleY, this.scaleZ);
        return out;
    }

    /**
     * Moves alternateNode forward by amount and adds amount to scaleZ, then refreshes tracker,
     * origin and the boxes the same way onPosition does.
     */
    public final void scaleBy(int amount) {
        this.scaleZ += amount;
        this.alternateNode.moveForward(amount);
        this.node.tracker = this.alternateNode.getLocalTransform();
        this.origin = this.alternateNode.getPosition(this.origin);
        if (this.targets != null) {
            for (int i = 0; i < this.targets.length; ++i) {
                this.targets[i].setPosition(this.node.tracker.getX(), this.node.tracker.getY(), this.node.tracker.getZ());
            }
        }
    }

    public final void draw() {
        if (this.effectModel != null) {
            Game.scene.add(this.effectModel);
        }

        // While breaking apart, the behavior is advanced by the last update's time until it
        // reports ready.
        if (this.state == 3 || this.state == 4) {
            if (this.behavior != null && !this.behavior.isReady()) {
                this.behavior.advance(this.lastTime);
            }

            // With more than three parts, the node is drawn here and the method returns, which
            // skips the active check below.
            if (this.manyTargets) {
                Game.scene.add(this.alternateNode);
                return;
            }
        }

        if (this.node.isActive()) {
            Game.scene.add(this.alternateNode);
        }
    }

    public final boolean collidesAt(int cx, int cz, int cy) {
        // In state 4 nothing collides; otherwise a point inside any box counts. The coordinates
        // are passed on in the order received.
        if (this.state != 4) {
            for (int i = 0; i < this.targets.length; ++i) {
                if (this.targets[i].contains(cx, cz, cy)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public final Vec3 aimAt(Vec3 ray) {
        // Returns null when no boxes are set; otherwise the point comes from the box recorded by
        // canTarget.
        return this.targets != null ? this.targets[this.hitIndex].transformPoint(ray) : null;
    }

    public final boolean canTarget(Vec3 ray) {
        int otherZ = ray.z;
        int otherY = ray.y;
        int otherX = ray.x;
        TargetTracker self = this;
        // The first box hit wins, and its index is stored for aimAt; in state 4 nothing can be
        // targeted.
        if (this.state != 4) {
            for (int i = 0; i < self.targets.length; ++i) {
                if (self.targets[i].isHitBy(otherX, otherY, otherZ)) {
                    self.hitIndex = i;
                    return true;
                }
            }
        }

        return false;
    }

    public final void update(long time) {
        float oz;
        this.lastTime = time;
        this.node.update(time);
        // Kinds 8 and 9 always set docked and never destroyed; other kinds take both flags from
        // the joystick tilt. The checks below override this, and isLocked runs last, so it wins
        // over isChanged.
        this.node.docked = this.kindId == 8 || this.kindId == 9 || GameState.getJoystick().isTiltedToward(this.kindId);
        this.node.destroyed = this.kindId != 8 && this.kindId != 9 && GameState.getJoystick().isTiltedAway(this.kindId);
        if (this.node.isChanged()) {
            this.node.docked = true;
            this.node.destroyed = false;
        }

        if (this.node.isLocked()) {
            this.node.destroyed = true;
            this.node.docked = false;
        }

        // Knockback decays by 2% per update and snaps to zero below 0.05; for example, 1.0 becomes
        // 0.98. Stun time falls by the elapsed time and keeps frozen set until it runs out. State
        // 6 skips both.
        if (this.state != 6) {
            oz = this.node.getKnockback();
            float wy = this.node.getStunTime();
            if (oz > 0.0F) {
                oz *= 0.98F;
                if (oz < 0.05F) {
                    oz = 0.0F;
                }

                this.node.setKnockback(oz);
            }

            if (wy > 0.0F) {
                this.frozen = true;
                wy -= time;
                if (wy < 0.05F) {
                    wy = 0.0F;
                    this.frozen = false;
                }

                this.node.setStunTime(wy);
            }
        }

        // Roaming steps the object forward by the elapsed time, but only after setRoaming(true),
        // while not frozen, and not during destruction.
        if (!this.frozen && this.paused && this.state != 3 && this.state != 4) {
            this.scaleBy((int) time);
        }

        int dx;
        // velocity is used here as scratch to hold the logical position, so that cameraOffset gets
        // the vector between camera and object.
        this.position = Game.scene.getCamera().getPosition(this.position);
        this.velocity.set(this.scaleX, this.scaleY, this.scaleZ);
        this.velocity.subtract(this.position, this.cameraOffset);
        int length = this.cameraOffset.length();
        // Objects beyond 28000 units are drawn at that distance and scaled down (4096 = 1.0).
        if (length > 28000) {
            this.alternateNode.setTransform(this.alternateNode.getLocalTransform());
            this.cameraOffset.normalize();
            this.cameraOffset.scale(28000);
            this.cameraOffset.add(this.position);
            this.alternateNode.setPosition(this.cameraOffset);
            // Example: at a distance of 56000 the scale is 28000 / 56000 * 4096 = 2048, so the
            // model is drawn at half size at 28000 units.
            dx = (int)(28000.0F / length * 4096.0F);
            this.alternateNode.setScale(dx, dx, dx);
        } else {
            this.alternateNode.setScale(4096, 4096, 4096);
            this.alternateNode.setPosition(this.scaleX, this.scaleY, this.scaleZ);
        }

        // Destruction starts once: the state check keeps it from repeating on later updates.
        // Docked objects report an ally loss; others report a kill.
        if (this.node.getHull() <= 0 && this.state != 3 && this.state != 4) {
            if (this.node.docked) {
                this.inventory.onAllyLost(this.node.dead);
            } else {
                this.inventory.onEnemyKilled();
            }

            this.state = 3;
            if (this.behavior != null) {
                // The behavior is aimed at the node's current world position as destruction
                // begins.
                this.velocity = this.alternateNode.getPosition(this.velocity);
                this.behavior.aimAt(this.velocity.x, this.velocity.y, this.velocity.z);
            }

            // Objects with loot load model 0 and take the longer path in state 4 below.
            this.isBusy = this.hasLoot();
            if (this.isBusy) {
                this.loadModel(0);
            }

            SceneNode groupNode = this.alternateNode.getFirstChild();

            while(groupNode != null) {
                // Children whose index matches one of these six values are hidden for the
                // break-apart.
                if (groupNode.getIndex() == 13067 || groupNode.getIndex() == 13068 || groupNode.getIndex() == 13070 || groupNode.getIndex() == 13064 || groupNode.getIndex() == 13065 || groupNode.getIndex() == 13071) {
                    groupNode.setVisible(false);
                }

                groupNode = groupNode.getNextSibling();
            }

            Game.vibrate(1);
            this.cooldown = 10000;
            int count = 0;

            // The arrays are sized to the child count now. The animation loop below indexes them
            // by sibling order, so the child list must not grow afterwards.
            for (groupNode = this.alternateNode.getFirstChild(); groupNode != null; groupNode = groupNode.getNextSibling()) {
                ++count;
            }

            this.manyTargets = count > 3;
            this.startPositions = new Vec3[count];
            this.offsets = new Vec3[count];
            int index = 0;

            // Each part flies outward in a random direction with a random spin.
            for (groupNode = this.alternateNode.getFirstChild(); groupNode != null; groupNode = groupNode.getNextSibling()) {
                this.position = groupNode.getLocalTransform().getPosition(this.position);
                this.position.normalize();
                // Each part gets a vector 100 to 199 long along the direction of its local
                // position, and a spin of -10 to 9 on each axis.
                this.position.scale(100 + Game.random.nextInt(100));
                this.startPositions[index] = new Vec3(this.position);
                this.offsets[index] = new Vec3(-10 + Game.random.nextInt(20), -10 + Game.random.nextInt(20), -10 + Game.random.nextInt(20));
                ++index;
            }
        }

        boolean b_flag = false;
        switch (this.state) {
            // State 3 moves to state 4 once the behavior is ready, or at once if there is none;
            // both states animate the parts.
            case 3:
                b_flag = true;
                if (this.behavior != null) {
                    if (this.behavior.isReady()) {
                        this.state = 4;
                    }
                } else {
                    this.state = 4;
                }
                break;
            case 4:
                b_flag = true;
                this.deathTimer = this.deathTimer + (int) time;
                // With loot, an active node and an effect model, the effect scale is set to half
                // the elapsed time on each update. After 45000, the behavior is first aimed back
                // at origin, the player's combat target is cleared if it is this object, and the
                // timer jumps to 90000 so this runs once. Later, once the behavior is ready, the
                // effect is dropped and the node is hidden.
                if (this.isBusy && this.node.isActive() && this.effectModel != null) {
                    dx = (int) time >> 1;
                    this.effectModel.setScale(dx, dx, dx);
                    if (this.deathTimer > 45000 && this.behavior != null) {
                        if (this.deathTimer < 90000) {
                            this.behavior.aimAt(this.origin.x, this.origin.y, this.origin.z);
                            if (this.inventory.getPlayer().listener.combatTarget == this) {
                                this.inventory.getPlayer().listener.combatTarget = null;
                            }

                            this.deathTimer = 90000;
                        } else if (this.behavior.isReady()) {
                            this.effectModel = null;
                            this.deathTimer = 0;
                            this.setNodeVisible(false);
                        }
                    }
                } else if (this.deathTimer > 45000) {
                    this.setNodeVisible(false);
                }
                break;
            case 5:
                if (this.state != 4 && this.state != 3) {
                    // Looks for the first active enemy within 50000 units of origin on every axis.
                    // Its neighbor at the same index supplies the hit point.
                    Ship[] ships = this.node.getEnemies();
                    if (ships != null) {
                        this.hitTarget = null;

                        for (int i = 0; i < ships.length; ++i) {
                            if (ships[i].isActive()) {
                                this.position = ships[i].applyEffect(this.position);
                                if (this.origin.x - this.position.x < 50000
                                        && this.origin.x - this.position.x > -50000
                                        && this.origin.y - this.position.y < 50000
                                        && this.origin.y - this.position.y > -50000
                                        && this.origin.z - this.position.z < 50000
                                        && this.origin.z - this.position.z > -50000) {
                                    this.hitTarget = this.node.getNeighbor(i);
                                    this.position = this.hitTarget.applyEffect(this.position);
                                    this.hitPoint.x = this.position.x;
                                    this.hitPoint.y = this.position.y;
                                    this.hitPoint.z = this.position.z;
                                    break;
                                }
                            }
                        }
                    }
                }

                this.offsetVec.x = this.hitPoint.x - this.origin.x;
                this.offsetVec.y = this.hitPoint.y - this.origin.y;
                this.offsetVec.z = this.hitPoint.z - this.origin.z;
                // The object wakes into state 1 only when the hit point lies within 50000 units of
                // origin on every axis.
                if (this.offsetVec.x < 50000 && this.offsetVec.x > -50000 && this.offsetVec.y < 50000 && this.offsetVec.y > -50000 && this.offsetVec.z < 50000 && this.offsetVec.z > -50000) {
                    this.state = 1;
                    this.node.setActive(true);
                }
        }

        // While breaking apart, the cooldown falls by half the elapsed time, stopping at zero.
        if (b_flag) {
            this.cooldown -= (int) time >> 1;
            if (this.cooldown < 0) {
                this.cooldown = 0;
            }

            int index = 1;

            // Each part's vector is rescaled by 4096 minus the elapsed time and applied as its
            // position, and the part turns by its stored spin.
            for (SceneNode sceneNode = this.alternateNode.getFirstChild(); sceneNode != null; ++index) {
                this.startPositions[index - 1].scale(4096 - (int) time);
                sceneNode.setPosition(this.startPositions[index - 1]);
                sceneNode.rotate(this.offsets[index - 1].x, this.offsets[index - 1].y, this.offsets[index - 1].z);
                sceneNode = sceneNode.getNextSibling();
            }
        }

        this.node.x = this.scaleX;
        this.node.y = this.scaleY;
        this.node.z = this.scaleZ;
    }
}
