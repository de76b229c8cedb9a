/*
 * Decides whether one level goal is met by reading the shared Level state each time check is
 * called, choosing the test by a numeric type fixed at construction. Most types look up an entry
 * of the targets, enemies or pickups arrays by index, or count dying entries over a prefix or over
 * the range from index up to endIndex. Type 3 instead compares the timer passed by the caller,
 * which isTimerType lets the caller detect. No result is cached, so the answer follows the level
 * as it changes.
 */
package ValviFen;

/**
 * Mission goal condition for level progression,
 * evaluated against the level state.
 */
public final class Condition
{
    private int type;
    private int index;
    /**
     * Exclusive end of the target range used by types 18, 20 and 21; left at 0 when the
     * three-argument constructor is used.
     */
    private int endIndex;
    /**
     * Level whose targets, enemies, pickups, route and counters every check reads; it is assigned
     * only in the constructor.
     */
    private Level state;

    public Condition(int type, int index, Level state)
    {
        this.type = type;
        this.index = index;
        this.state = state;
    }

    public Condition(int type, int index, int endIndex, Level state)
    {
        this(type, index, state);
        this.endIndex = endIndex;
    }

    /**
     * Evaluates whether this condition is satisfied.
     *
     * @param timer Value compared against the index (used by type 3)
     * @return true if the condition is met
     */
    public final boolean check(int timer) {
        // Types with no case, such as 24, fall to default and are false. Only type 3 reads timer;
        // every other type ignores it.
        switch(this.type) {
            case 0:  // No targets left
                if(this.state.getTargetsLeft() == 0) {
                    return true;
                }
                return false;

            case 1:  // Single destructible destroyed
                // Types 1 and 6 run the same test on targets[index], so index must lie within the
                // targets array or the access throws.
                if(this.state.getTargets()[this.index].isDying()) {
                    return true;
                }
                return false;

            case 2:  // NPC path finished
                if(this.state.getRoute().getCurrent() == null) {
                    return true;
                }
                return false;

            case 5:  // No enemies left
                if(this.state.getEnemiesLeft() == 0) {
                    return true;
                }
                return false;

            case 3:  // Passed value exceeds index
                // Strictly greater: with index 300, a timer of 300 is still false and 301 is true.
                if(timer > this.index) {
                    return true;
                }
                return false;

            case 4:  // Pickup collected
                if(this.state.getPickups()[this.index].isDone()) {
                    return true;
                }
                return false;

            case 23:  // Specific entity active
                return this.state.getTargets()[this.index].node.isActive();

            case 6:  // Single destructible destroyed
                if(this.state.getTargets()[this.index].isDying()) {
                    return true;
                }
                return false;

            case 7:  // First index destructibles destroyed
                {
                    SpaceObject[] targets = this.state.getTargets();
                    int count = 0;

                    // Only the first index targets are counted, so all of them must be dying; with
                    // index 3, targets 0, 1 and 2 must be dying, and index 0 is true at once since
                    // 0 equals 0.
                    for(int i = 0; i < this.index; ++i) {
                        if(targets[i].isDying()) {
                            ++count;
                        }
                    }

                    if(count == this.index) {
                        return true;
                    }
                    return false;
                }

            case 8:  // More than index enemies dying
                {
                    SpaceObject[] targets = this.state.getEnemies();
                    int count = 0;

                    for(int i = 0; i < targets.length; ++i) {
                        if(targets[i].isDying()) {
                            ++count;
                        }
                    }

                    // Strictly more than index: with index 2, three dying enemies make this true
                    // and two do not.
                    if(count > this.index) {
                        return true;
                    }
                    return false;
                }

            case 9:  // Enemies present and index not positive
                {
                    SpaceObject[] targets = this.state.getEnemies();

                    // The loop returns at i equal to 0 whenever index is 0 or below, so this is
                    // true only when there is at least one enemy and index is not positive; a
                    // positive index always ends false.
                    for(int i = 0; i < targets.length; ++i) {
                        if(i >= this.index) {
                            if(this.index <= 0) {
                                return true;
                            }
                            return false;
                        }
                    }

                    return false;
                }

            case 10: // Never true
                {
                    SpaceObject[] targets = this.state.getEnemies();

                    for(int i = 0; i < targets.length; ++i) {
                        if(i >= this.index) {
                            return false;
                        }
                    }

                    return false;
                }

            case 11: // Specific TrackingUnit done
                // The target at index must be a TrackingUnit, or the cast throws
                // ClassCastException.
                return ((TrackingUnit)this.state.getTargets()[this.index]).isDone2();

            case 12: // Specific TrackingUnit removable
                return ((TrackingUnit)this.state.getTargets()[this.index]).isRemovable();

            case 13: // Never true
                return false;

            case 14: // Index not positive
                if(this.index <= 0) {
                    return true;
                }
                return false;

            case 15: // Target's node visible
                return this.state.getTargets()[this.index].node.isActive();

            case 16: // All TrackingUnits done (isDone2)
                {
                    SpaceObject[] targets = this.state.getTargets();

                    // Every target is cast to TrackingUnit; an empty targets array makes this
                    // true, since no entry can fail.
                    for(int i = 0; i < targets.length; ++i) {
                        if(!((TrackingUnit)targets[i]).isDone2()) {
                            return false;
                        }
                    }

                    return true;
                }

            case 17: // Any TrackingUnit removable
                {
                    SpaceObject[] targets = this.state.getTargets();

                    // An empty targets array makes this false.
                    for(int i = 0; i < targets.length; ++i) {
                        if(((TrackingUnit)targets[i]).isRemovable()) {
                            return true;
                        }
                    }

                    return false;
                }

            case 18: // Subset destructibles destroyed (index..endIndex)
                {
                    SpaceObject[] targets = this.state.getTargets();
                    int count = 0;

                    // Covers targets index through endIndex minus 1; with index 2 and endIndex 5,
                    // targets 2, 3 and 4 must all be dying. When endIndex equals index the loop is
                    // empty and the result is true.
                    for(int i = this.index; i < this.endIndex; ++i) {
                        if(targets[i].isDying()) {
                            ++count;
                        }
                    }

                    if(count == this.endIndex - this.index) {
                        return true;
                    }
                    return false;
                }

            case 19: // Game paused
                return this.state.isPaused();

            case 20: // Subset of kind 8 destroyed, misses above hits
            case 21: // Subset of kind 8 destroyed, misses not above hits
                {
                    SpaceObject[] targets = this.state.getTargets();
                    int count = 0;

                    for(int i = this.index; i < this.endIndex; ++i) {
                        // Only dying targets of kindId 8 count, so a dying target of another kind
                        // in the range keeps the count short and the result false.
                        if(targets[i].isDying() && targets[i].kindId == 8) {
                            ++count;
                        }
                    }

                    // Types 20 and 21 split the same full range on the score: with misses 4 and
                    // hits 3 only type 20 passes, with misses 3 and hits 3 only type 21.
                    if(this.type == 20) {
                        if(count == this.endIndex - this.index && this.state.misses > this.state.hits) {
                            return true;
                        }
                        return false;
                    }

                    if(count == this.endIndex - this.index && this.state.misses <= this.state.hits) {
                        return true;
                    }
                    return false;
                }

            case 22: // Last pickup collected
                // Reads the final entry of the pickups array regardless of index.
                if(this.state.getPickups()[this.state.getPickups().length - 1].isDone()) {
                    return true;
                }
                return false;

            case 25: // Target speed level is zero
                // True only when speedLevel is exactly 0; index must name an existing target.
                if(this.state.getTargets()[this.index].speedLevel == 0) {
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Returns true if this condition compares the passed value (type 3).
     */
    public final boolean isTimerType() {
        // Callers can use this to know when the timer argument of check matters.
        if(this.type == 3) {
            return true;
        }
        return false;
    }
}
