/*
 * Drives one asteroid: random extents set its size percent, hull and type class; update spins it,
 * applies decaying knockback, and either draws distant ones at a 30000 range at matching apparent
 * size or, for homing ones, respawns them near the player and rescales them by distance to the
 * shared target. On destruction it shows a glow, plays a distance-scaled sound and may set loot.
 * State moves 0 to 3 in update, then 3 to 4 in draw.
 */
package ValviFen;

public final class Asteroid extends SpaceObject {
    private int sizePercent;
    /**
     * tempVector and position2 are static scratch shared by every asteroid; their contents do not
     * last between calls.
     */
    private static Vec3 tempVector = new Vec3();
    private static Vec3 position2 = new Vec3();
    private Formation solver = new Formation();
    public boolean clipped;
    /**
     * Static, so setTarget on any asteroid changes the target all homing asteroids rescale
     * against; rescaleToTarget needs it set first.
     */
    private static Vec3 target2;
    private boolean visible2;
    private int frameTime;
    private int typeClass;
    private boolean homing;
    private GameObject glow;
    /**
     * True position, moved by knockback and respawning; the model may be drawn elsewhere while
     * clipped, and collidesAt tests these.
     */
    private int posX, posY, posZ;
    private int sizeX, sizeY, sizeZ;
    /**
     * Sum of frame times since the last reset; gates the homing respawn (over 10000) and the
     * glow-to-hidden step in draw (over 3000).
     */
    private int idleTime;
    public int spawnId;
    private Vec3 spinAxis = new Vec3();

    public Asteroid(int spawnOffset, GameObject parent, int itemId, boolean useHoming, int startX, int startY, int startZ) {
        super(spawnOffset, -1, new Ship(1500.0f, 30, 0, 0, 0), parent, startX, startY, startZ);
        this.node.setEntity(this);
        this.spawnId = itemId;
        this.position2.set(startX, startY, startZ);
        this.posX = startX;
        this.posY = startY;
        this.posZ = startZ;
        this.homing = useHoming;
        this.clipped = false;
        this.sizeX = 1024 + Game.random.nextInt(2448);
        this.sizeY = 1024 + Game.random.nextInt(2448);
        this.sizeZ = 1024 + Game.random.nextInt(2448);
        // Integer average of the extents, each 1024 to 3471, as a percent of 3072: extents 1024,
        // 2048 and 3072 average 2048, giving 66.
        this.sizePercent = (int) ((long) (sizeX + sizeY + sizeZ) / 3L / 3072.0f * 100.0f);
        this.node.setHullMax(30 + (int) ((float) sizePercent / 100f * 100f));
        // Class is 2 plus (sizePercent + 15) * 5 / 100, capped at 7: 66 gives 2 + 4 = 6.
        this.typeClass = MathUtil.min(7, 2 + (int) ((sizePercent + 15) / 100.0f * 5.0f));
        // The inherited position vector first holds a random direction; it is copied to spinAxis
        // because update reuses position as scratch.
        this.position.set(-4096 + Game.random.nextInt(8192), -4096 + Game.random.nextInt(8192), -4096 + Game.random.nextInt(8192));
        this.position.normalize();
        this.spinAxis.set(this.position);
        this.model.setPosition(position2);
        this.model.setVisible(true);
        this.model.onKey(itemId - 154, itemId - 154);
        this.model.update(true);
        this.visible2 = true;
        this.isDisabled = true;
        this.isBusy = true;
        this.state = 0;
    }

    /**
     * Dispose of this Asteroid.
     */
    public final void dispose() {
        super.dispose();
        this.glow = null;
    }

    /**
     * Get the size percent of this Asteroid.
     * @return Int size percent.
     */
    public final int getSizePercent() {
        return sizePercent;
    }

    /**
     * Get the type class of this Asteroid.
     * @return Int type class.
     */
    public final int getTypeClass() {
        return this.typeClass;
    }

    /**
     * Get the inverse of the type class.
     * @return Inverted type class value.
     */
    public final int getInverseTypeClass() {
        return 7 - typeClass;
    }

    /**
     * Set the target vector for this Asteroid by reference.
     * @param targetVec The new target direction.
     */
    public final void setTarget(Vec3 targetVec) {
        this.target2 = targetVec;
        if (this.homing) {
            rescaleToTarget();
        }
    }

    /**
     * Enables or disables the idle spinning.
     * @param isVisible Spinning flag.
     */
    public final void setSelectable(boolean isVisible) {
        this.visible2 = isVisible;
    }

    /**
     * Shows or hides the model. The asteroid keeps updating while hidden, so a homing one shrunk to
     * nothing far from the field is placed ahead of the ship again and regrows.
     */
    private void setAlive(boolean alive) {
        this.model.setVisible(alive);
    }

    /**
     * Core update method for Asteroid logic and state.
     * @param deltaTime Time elapsed since last update.
     */
    public final void update(long deltaTime) {
        this.frameTime = (int) deltaTime;
        if (!this.node.isActive()) {
            this.clipped = false;
            return;
        }
        this.idleTime += this.frameTime;
        if (this.node.getHull() <= 0 && this.state == 0) {
            position2 = this.model.getPosition(position2);
            // The glow geometry is fetched on the first destruction and reused afterwards.
            if (this.glow == null) {
                this.glow = AssetLoader.getGeometry(6782);
                this.glow.onMessage((byte) 2);
                this.glow.setPriority(100);
                this.node.setEntity(this);
            }
            this.glow.setPosition(this.model.getPosition(tempVector));
            this.glow.onMessage((byte) 1);
            this.node.displayNode = this.glow;
            position2.subtract(inventory.getPlayer().getTargetPos());
            // Volume falls linearly with distance from the player's target position: 10000 away
            // plays at 0.75 of the volume, 40000 or more is silent.
            float normDist = 1.0f - (float) MathUtil.min(40000, position2.length()) / 40000.0f;
            int currentVol = Game.sound.getVolume();
            Game.sound.playSfx(5, (int) ((float) currentVol * normDist));
            this.behavior.aimAt(this.model.getX(), this.model.getY(), this.model.getZ());
            this.state = 3;
            inventory.enemyRemoved();
            // Restarting idleTime lets draw show the glow for 3000 before moving to state 4.
            this.idleTime = 0;
            GameState.asteroidsDestroyed++;
            // Loot needs isBusy, a spawnId other than 164, and a 40 percent roll for class 7 or 20
            // percent otherwise; class 7 stores spawnId plus 11 with count 1, others spawnId with
            // 1 to 3.
            if (this.isBusy && ((this.typeClass == 7 && Game.random.nextInt(100) < 40) || (this.typeClass < 7 && Game.random.nextInt(100) < 20)) && this.spawnId != 164) {
                this.lootTable = new int[2];
                int tableOffset = this.typeClass == 7 ? 11 : 0;
                this.lootTable[0] = this.spawnId + tableOffset;
                this.lootTable[1] = this.typeClass == 7 ? 1 : 1 + Game.random.nextInt(3);
                loadModel(1);
            } else {
                this.isBusy = false;
            }
        } else {
            if (this.state == 4) {
                setAlive(false);
            } else if (this.state != 3 && this.visible2) {
                // Turns each axis by its spinAxis component times deltaTime/4 over 4096: a
                // component of 4096 with deltaTime 40 turns 10.
                this.model.rotate(spinAxis.x * ((int) deltaTime >> 2) >> 12, spinAxis.y * ((int) deltaTime >> 2) >> 12, spinAxis.z * ((int) deltaTime >> 2) >> 12);
            }
            float velMag;
            if ((velMag = this.node.getKnockback()) > 0.0f) {
                this.position.set(this.node.getKnockbackDirection());
                // Larger asteroids are pushed less, by up to 60 percent: velocity 1 at sizePercent
                // 66 moves 1024 * 0.4 = 409.
                this.position.scale((int) (1024.0f * velMag * (1.0f - (float) MathUtil.min(60, this.sizePercent) / 100.0f)));
                this.model.translate(this.position);
                this.posX += this.position.x;
                this.posY += this.position.y;
                this.posZ += this.position.z;
                this.model.rotate((int) deltaTime >> 1, (int) deltaTime >> 1, (int) deltaTime >> 1);
                // Decays per update rather than per time, and stops once under 0.05.
                float newVel = velMag * 0.98f;
                if (newVel < 0.05f) {
                    newVel = 0.0f;
                }
                this.node.setKnockback(newVel);
            }
            this.position = Game.scene.getCamera().getWorldPosition(this.position);
            this.worldPos.set(this.posX, this.posY, this.posZ);
            this.worldPos.subtract(this.position, tempVector);
            int distSq = tempVector.length();
            if (!this.homing) {
                // Beyond 30000 the model sits on the 30000 sphere, scaled by 30000 over the
                // distance, so it keeps its apparent size: at 60000 it is drawn halfway at half
                // extents.
                if (distSq > 30000) {
                    tempVector.normalize();
                    tempVector.scale(30000);
                    tempVector.add(this.position);
                    this.model.setPosition(tempVector);
                    float clipScale = 30000.0f / (float) distSq;
                    int nx = (int) (clipScale * (float) this.sizeX);
                    int ny = (int) (clipScale * (float) this.sizeY);
                    int nz = (int) (clipScale * (float) this.sizeZ);
                    this.model.setScale(nx, ny, nz);
                    this.clipped = true;
                } else {
                    this.model.setScale(this.sizeX, this.sizeY, this.sizeZ);
                    this.model.setPosition(this.posX, this.posY, this.posZ);
                    this.clipped = false;
                }
            } else if (distSq > 35000 && this.idleTime > 10000) {
                int rx = Game.random.nextInt(20000) - 10000;
                int ry = Game.random.nextInt(20000) - 10000;
                int rz = Game.random.nextInt(2000) + 30000;
                this.idleTime = 0;
                tempVector.set(rx, ry, rz);
                if (inventory.getPlayer() != null) {
                    this.solver = inventory.getPlayer().root.getLocalTransform();
                } else {
                    this.solver.reset();
                }
                this.worldPos = this.solver.transform(tempVector, this.worldPos);
                this.model.setPosition(this.worldPos);
                this.posX = this.worldPos.x;
                this.posY = this.worldPos.y;
                this.posZ = this.worldPos.z;
                setAlive(true);
                rescaleToTarget();
            }
            if (this.glow != null) {
                this.glow.setPosition(this.model.getPosition(tempVector));
            }
        }
    }

    /**
     * Rescales the asteroid by its distance to the target and updates its size class.
     */
    private void rescaleToTarget() {
        this.position.set(this.posX, this.posY, this.posZ);
        this.worldPos.set(target2);
        this.worldPos.subtract(this.position, tempVector);
        // Size falls linearly to zero at 100000 from the target, so 40000 away gives 0.6; the base
        // extents stay, only the model scale changes.
        float sizeFactor = (float) MathUtil.max(0, 100000 - tempVector.length()) / 100000.0f;
        int targetSX = (int) (sizeFactor * (float) this.sizeX);
        int targetSY = (int) (sizeFactor * (float) this.sizeY);
        int targetSZ = (int) (sizeFactor * (float) this.sizeZ);
        // Extents summing under 256 zero the class, so draw skips the asteroid until a homing
        // respawn regrows it.
        if (targetSX + targetSY + targetSZ < 256) {
            this.sizePercent = 0;
            this.typeClass = 0;
            setAlive(false);
            return;
        }
        this.model.setScale(targetSX, targetSY, targetSZ);
        // Same formula as the constructor on scaled extents: 0.6 of 1024, 2048 and 3072 gives 39
        // percent and class 4.
        this.sizePercent = (int) ((long) (targetSX + targetSY + targetSZ) / 3L / 3072.0f * 100.0f);
        this.typeClass = MathUtil.min(7, 2 + (int) ((sizePercent + 15) / 100.0f * 5.0f));
    }

    /**
     * Adds the Asteroid and its components to the scene graph.
     */
    public final void draw() {
        if (this.typeClass > 0) {
            if (this.effectModel != null) {
                Game.scene.add(this.effectModel);
            }
            if (this.state == 3) {
                Game.scene.add(this.glow);
                // The 3 to 4 step happens here, so the glow stays until a draw after 3000 of idle
                // time.
                if (this.idleTime > 3000) {
                    this.state = 4;
                }
            } else if (this.state == 0) {
                Game.scene.add(this.model);
            }
        }
    }

    /**
     * Check if a position vector collides with this Asteroid.
     * @param testPos Vector to test.
     * @return True if collision occurs.
     */
    public final boolean canTarget(Vec3 testPos) {
        return collidesAt(testPos.x, testPos.y, testPos.z);
    }

    /**
     * Calculate the normalized direction from a source to the center of this Asteroid.
     * @param sourcePos Source vector, overwritten with the result.
     * @return Resulting vector.
     */
    public final Vec3 aimAt(Vec3 sourcePos) {
        position2 = this.model.getPosition(position2);
        position2.subtract(sourcePos);
        sourcePos.set(position2);
        sourcePos.normalize();
        return sourcePos;
    }

    /**
     * Perform a bounding box collision test at specific coordinates.
     * @param ox X coordinate.
     * @param oy Y coordinate.
     * @param oz Z coordinate.
     * @return True if collision occurs.
     */
    public final boolean collidesAt(int ox, int oy, int oz) {
        // An axis-aligned cube of half-width node.radius around the true position; the bounds are
        // strict, so a point exactly radius away misses.
        return ox - this.posX < this.node.radius && 
               ox - this.posX > -this.node.radius && 
               oy - this.posY < this.node.radius && 
               oy - this.posY > -this.node.radius && 
               oz - this.posZ < this.node.radius && 
               oz - this.posZ > -this.node.radius;
    }
}
