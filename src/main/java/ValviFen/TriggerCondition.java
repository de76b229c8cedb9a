package ValviFen;

/**
 * Objective condition for mission goals.
 *
 * Evaluated against the player's state; once met, it reports itself
 * to its owner panel.
 */
public final class TriggerCondition {
    private DialogPanel owner;
    private int x;
    private int y;
    private int type;
    private int param;
    private int[] indices;
    private boolean satisfied;
    private boolean done;
    private int lastValue;

    /**
     * Single-target condition constructor.
     */
    public TriggerCondition(int x, int y, int type, int param) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.param = param;
        // The single target is also kept in indices, so the index-list cases work with either
        // constructor.
        this.indices = new int[]{param};
        this.satisfied = false;
        this.done = false;
    }

    /**
     * Multi-target condition constructor.
     */
    public TriggerCondition(int[] indices) {
        // The multi-target form is always type 9. indices must hold at least one entry, and the
        // first becomes param.
        this.x = 854;
        this.y = 0;
        this.type = 9;
        this.param = indices[0];
        this.indices = indices;
        this.satisfied = false;
    }

    /**
     * Returns the objective marker X position.
     */
    public final int getX() {
        return this.x - 0;
    }

    /**
     * Returns the objective marker Y position.
     */
    public final int getY() {
        return this.y;
    }

    /**
     * Links this condition to its parent dialog panel.
     */
    public final void setOwner(DialogPanel panel) {
        this.owner = panel;
    }

    /**
     * Returns true once this condition has been met.
     */
    public final boolean isSatisfied() {
        return this.satisfied;
    }

    public final boolean isDone() {
        return this.done;
    }

    public final void markDone() {
        this.done = true;
    }

    /**
     * Evaluates whether this objective condition is satisfied.
     *
     * @param time Game time
     * @param controller Player controller (for state queries)
     * @return true if objective completed
     */
    public final boolean evaluate(long time, PlayerController controller) {
        // A met condition never reports true again, so evaluate returns true at most once.
        if (this.satisfied) {
            return false;
        }

        boolean complete = false;
        boolean flag = false;

        // Types with no case here (7, 13 and any above 24) never complete.
        switch(this.type) {
        case 0: // Camera value moved past param
            if(controller.getCamera() != null) {
                // True only on the call after a reading of exactly param rose further. With param
                // 5, readings 5 then 6 complete on the second call. lastValue starts at 0.
                complete = controller.getCamera().getCurrentIndex() > this.lastValue && this.lastValue == this.param;
                this.lastValue = controller.getCamera().getCurrentIndex();
            }
            break;

        case 1: // Any indexed ship dead
            Ship[] ships = controller.world.getEnemies();
            // Every entry of indices must be a valid position in the enemy array.
            for(int i = 0; i < this.indices.length; ++i) {
                if(ships[this.indices[i]].isDead()) {
                    complete = true;
                    break;
                }
            }
            break;

        case 2: // Any indexed ship destroyed and dead
            ships = controller.world.getEnemies();
            for(int i = 0; i < this.indices.length; ++i) {
                if(ships[this.indices[i]].destroyed && ships[this.indices[i]].isDead()) {
                    complete = true;
                    break;
                }
            }
            break;

        case 3: // All targets destroyed
            complete = controller.state.getTargetsLeft() <= 0;
            break;

        case 4: // All enemies destroyed
            complete = controller.state.getEnemiesLeft() <= 0;
            break;

        case 5: // Time reached param
            complete = time >= (long)this.param;
            break;

        case 6: // Linked condition satisfied
            // Needs setOwner() first; param is an item index in the owner panel.
            flag = this.owner.getItem(this.param).satisfied;
            complete = flag;
            break;

        case 8: // Any indexed ship undocked and active
            ships = controller.world.getEnemies();
            for(int i = 0; i < this.indices.length; ++i) {
                if(!ships[this.indices[i]].isDocked() && ships[this.indices[i]].isActive()) {
                    complete = true;
                    break;
                }
            }
            break;

        case 9: // All target ships destroyed
            complete = true;
            ships = controller.world.getEnemies();
            for(int i = 0; i < this.indices.length; ++i) {
                if(!ships[this.indices[i]].isDead()) {
                    complete = false;
                    break;
                }
            }
            break;

        case 10: // Any indexed ship destroyed and active
            ships = controller.world.getEnemies();
            for(int i = 0; i < this.indices.length; ++i) {
                if(ships[this.indices[i]].destroyed && ships[this.indices[i]].isActive()) {
                    complete = true;
                    break;
                }
            }
            break;

        case 11:
            // flag is still false at this point, so type 11 never completes.
            complete = flag;
            break;

        case 12: // NPC below 50% health
            ships = controller.world.getEnemies();
            for(int i = 0; i < this.indices.length; ++i) {
                // Integer halving: a max of 101 gives 50, so hull 49 counts and 50 does not.
                if(ships[this.indices[i]].getHull() < ships[this.indices[i]].getHullMax() / 2) {
                    complete = true;
                    break;
                }
            }
            break;

        case 14: // Entity done
            flag = ((TrackingUnit) controller.world.getEnemies()[this.param].getEntity()).isDone2();
            complete = flag;
            break;

        case 15: // Any undocked ship dead
            complete = false;
            ships = controller.world.getEnemies();
            // Types 15, 16, 17 and 20 scan every enemy rather than indices.
            for(int i = 0; i < ships.length; ++i) {
                if(ships[i].isDead() && !ships[i].isDocked()) {
                    complete = true;
                    break;
                }
            }
            break;

        case 16: // Any undocked, unlocked ship active
            ships = controller.world.getEnemies();
            for(int i = 0; i < ships.length; ++i) {
                if(!ships[i].isDocked() && ships[i].isActive() && !ships[i].isLocked()) {
                    complete = true;
                    break;
                }
            }
            break;

        case 17: // All ships destroyed except one specific ship
            ships = controller.world.getEnemies();
            complete = true;
            for(int i = 0; i < ships.length; ++i) {
                // Docked ships and the ship at param are skipped, so an empty enemy list
                // completes.
                if(i != this.param && !ships[i].isDocked() && !ships[i].isDead()) {
                    complete = false;
                    break;
                }
            }
            break;

        case 18: // Entity idle
            TrackingUnit unit = (TrackingUnit) controller.world.getEnemies()[this.param].getEntity();
            if(!unit.isIdle()) {
                controller.world.getEnemies()[this.param].getEntity();
                TrackingUnit.isHostile();
                complete = false;
            } else {
                complete = true;
            }
            break;

        case 19: // NPC below 75% health
            ships = controller.world.getEnemies();
            for(int i = 0; i < this.indices.length; ++i) {
                // Division comes before multiplication: a max of 10 gives 2 * 3 = 6, so hull 5
                // counts and 6 does not.
                if(ships[this.indices[i]].getHull() < ships[this.indices[i]].getHullMax() / 4 * 3) {
                    complete = true;
                    break;
                }
            }
            break;

        case 20: // At least param ships dead
            complete = false;
            int destroyed = 0;
            ships = controller.world.getEnemies();
            // A param of 0 or less completes at the first ship, but an empty list never completes.
            for(int i = 0; i < ships.length; ++i) {
                if(ships[i].isDead()) {
                    ++destroyed;
                }
                if(destroyed >= this.param) {
                    complete = true;
                    break;
                }
            }
            break;

        case 21: // Specific NPC entity active
            if(controller.world.getEnemies()[this.param].isActive()) {
                flag = true;
                complete = flag;
            }
            break;

        case 22: // Phase reached (param = phase index)
            complete = controller.state.phase >= this.param;
            break;

        case 23: // Carrier selected
            TargetHud hud = controller.listener;
            complete = controller.listener.hoverTargetSelected != null && hud.hoverTargetSelected instanceof Carrier;
            break;

        case 24: // Specific ship neither active nor dead
            flag = !controller.world.getEnemies()[this.param].isActive() && !controller.world.getEnemies()[this.param].isDead();
            complete = flag;
            break;
        }

        // Until met, satisfied is recomputed on each call. Once true, the owner is told which
        // condition completed.
        this.satisfied = complete;
        if(this.satisfied) {
            this.owner.setCurrent(this);
        }

        return complete;
    }
}
