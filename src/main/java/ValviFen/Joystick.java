package ValviFen;

/**
 * Two axes clamped to -100..100. Direction 0 is -X, 1 is +X, 2 is -Y, 3 is +Y.
 */
public final class Joystick {
    private int[] axes = new int[2];

    public Joystick() {
        // Starts with X at 30, inside the ±60 deflection threshold.
        this.axes[0] = 30;
        this.axes[1] = 0;
    }

    public final void setAxes(int[] axesData) {
        // The array is kept by reference and must have at least two entries.
        this.axes = axesData;
    }

    public final int[] getAxes() {
        return this.axes;
    }

    public final int getAxis(int index) {
        return this.axes[index];
    }

    /**
     * Tilt the joystick in a given direction.
     * @param direction The direction index (0-3).
     */
    public final void tilt(int direction) {
        if (direction == 1) {
            // 35 stays below the threshold of 60, so a tilt alone never reads as deflected.
            this.axes[0] = 35;
        } else if (direction == 0) {
            this.axes[0] = -35;
        } else if (direction == 3) {
            this.axes[1] = 35;
        } else if (direction == 2) {
            this.axes[1] = -35;
        }
    }

    /**
     * Check if the joystick is currently deflected from the center.
     * @return True if deflected, false otherwise.
     */
    public final boolean isDeflected() {
        int axisX = this.axes[0];
        int axisY = this.axes[1];
        // The bounds are strict, so exactly ±60 is not deflected.
        if (axisX > 60 || axisX < -60 || axisY > 60 || axisY < -60) {
            return true;
        }
        return false;
    }

    /**
     * Check if the joystick is tilted toward a specific direction.
     * @param direction Direction index (0-3).
     * @return True if tilted toward that direction.
     */
    public final boolean isTiltedToward(int direction) {
        if (direction == 1) {
            if (this.axes[0] > 60) return true;
            else return false;
        } else if (direction == 0) {
            if (this.axes[0] < -60) return true;
            else return false;
        } else if (direction == 3) {
            if (this.axes[1] > 60) return true;
            else return false;
        } else if (direction == 2) {
            if (this.axes[1] < -60) return true;
            else return false;
        } else {
            return false;
        }
    }

    /**
     * Check if the joystick is tilted away from a specific direction.
     * @param direction Direction index (0-3).
     * @return True if tilted away from that direction.
     */
    public final boolean isTiltedAway(int direction) {
        if (direction == 1) {
            if (this.axes[0] < -60) return true;
            else return false;
        } else if (direction == 0) {
            if (this.axes[0] > 60) return true;
            else return false;
        } else if (direction == 3) {
            if (this.axes[1] < -60) return true;
            else return false;
        } else if (direction == 2) {
            if (this.axes[1] > 60) return true;
            else return false;
        } else {
            return false;
        }
    }

    /**
     * Get the opposite direction index.
     * @param direction Direction index (0-3).
     * @return The opposite direction index.
     */
    public static int opposite(int direction) {
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                // Unknown directions map to 8, which tiltByKey treats as a push against the
                // heading.
                return 8;
        }
    }

    /**
     * Adjust a specific axis by an amount, clamping to -100/100 bounds.
     * @param axisIndex Index of the axis to adjust.
     * @param amount Amount to change the axis by.
     */
    private void adjustAxis(int axisIndex, int amount) {
        // Clamped after adding, e.g. 98 + 5 gives 100.
        this.axes[axisIndex] += amount;
        if (this.axes[axisIndex] > 100) {
            this.axes[axisIndex] = 100;
        } else if (this.axes[axisIndex] < -100) {
            this.axes[axisIndex] = -100;
        }
    }

    /**
     * Pushes the joystick in a direction; direction 8 pushes weakly against the ship's heading.
     * @param requestedDir The direction code.
     */
    public final void tiltByKey(int requestedDir) {
        // When locked, 9 matches no case, so current stays 8. applyAxisDelta then ignores it and
        // the stick does not move.
        int dir = GameState.isLocked() ? 9 : GameState.getShip().getColor();
        int current = requestedDir;
        int speed = 5;
        
        // Direction 8 pushes opposite the heading at speed 1 instead of 5.
        if (requestedDir == 8) {
            switch (dir) {
                case 0: current = 1; break;
                case 1: current = 0; break;
                case 2: current = 3; break;
                case 3: current = 2; break;
            }
            speed = 1;
        }
        
        this.applyAxisDelta(current, speed);
    }

    /**
     * Slightly adjust the joystick position in a given direction.
     * @param direction Direction index (0-3).
     */
    public final void nudge(int direction) {
        this.applyAxisDelta(direction, 2);
    }

    /**
     * Apply a "drift" force to the joystick in a given direction.
     * @param direction Direction index (0-3).
     */
    public final void drift(int direction) {
        // The delta is negative, so drift pulls against the given direction. drift(1) lowers X by
        // 7.
        this.applyAxisDelta(direction, -7);
    }

    /**
     * Same adjustment as nudge.
     * @param direction Direction index (0-3).
     */
    public final void nudgeLightly(int direction) {
        this.applyAxisDelta(direction, 2);
    }

    /**
     * Apply delta to the appropriate joystick axis.
     */
    private void applyAxisDelta(int direction, int delta) {
        // Codes outside 0..3 change nothing.
        if (direction == 1) {
            this.adjustAxis(0, delta);
        } else if (direction == 0) {
            this.adjustAxis(0, -delta);
        } else if (direction == 3) {
            this.adjustAxis(1, delta);
        } else if (direction == 2) {
            this.adjustAxis(1, -delta);
        }
    }
}
