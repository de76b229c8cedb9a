package ValviFen;

/**
 * The slot-13 device (crate lock): it hauls in the loot of the wreck or crate that TargetHud has
 * locked as combatTarget, one item per pull, and frees the lock once the loot is gone.
 */
public final class Alarm {

    private int pullTime;
    private long timer;
    private SpaceObject target;
    private Vec3 targetPos = new Vec3();
    private Vec3 shipPos = new Vec3();
    private Vec3 beamPos = new Vec3();
    private Trail beam;

    /**
     * tier is the device's type id less 68; each tier pulls faster. Tier 0 takes 1000 ms an item.
     */
    public Alarm(int tier) {
        this.pullTime = 1000 / (tier + 1);
        this.beam = new Trail(1);
    }

    public final void update(long delta, TargetHud hud, Level level, HudOverlay overlay) {
        if (hud.combatTarget == null || !hud.combatTarget.hasLoot()) {
            hud.combatTarget = null;
            this.target = null;
            this.timer = 0;
            return;
        }
        this.targetPos = hud.combatTarget.transformPoint(this.targetPos);
        this.shipPos.set(level.getPlayer().getTargetPos());
        if (this.target != hud.combatTarget) {
            this.target = hud.combatTarget;
            this.timer = 0;
            this.beam.reset(this.targetPos);
        }
        this.timer += delta;
        if (this.timer > this.pullTime) {
            this.timer = 0;
            this.beam.reset(this.targetPos);
            this.target.tryLoot(overlay);
        }
    }

    /**
     * While pulling, a point runs from the target to the ship once per pull; the trail behind it
     * is the beam.
     */
    public final void draw() {
        if (this.target != null) {
            this.beamPos.set(this.targetPos.x + (int) ((this.shipPos.x - this.targetPos.x) * this.timer / this.pullTime),
                    this.targetPos.y + (int) ((this.shipPos.y - this.targetPos.y) * this.timer / this.pullTime),
                    this.targetPos.z + (int) ((this.shipPos.z - this.targetPos.z) * this.timer / this.pullTime));
            this.beam.render(this.beamPos);
            this.beam.addToScene();
        }
    }
}
