/*
 * Runs a mining minigame: a cursor drifts sideways on its own, and the player steers it with two
 * keys to keep it inside a green zone that narrows with each stage. The constructor loads the
 * images and reads drift, correction and yield settings from the ship item returned by
 * findByFunction(19). update is called each frame with the elapsed delta and a key mask; it
 * returns false once the run ends, either by failing or by clearing every stage. After that,
 * isCancelled, getYield and hasRareFind report the outcome. draw reads the same state to render
 * the rows, the red bars, the cursor and the yield counter.
 */
package ValviFen;

import javax.microedition.lcdui.Image;

public final class MiningView {
    /**
     * Time inside the green zone, in delta units, that clears the current stage; it starts at 6000
     * and is cut to 83% after each stage.
     */
    private int stageDuration;
    /**
     * Number of stages in this run; update and draw index stageWidths by stage, and that array has
     * seven entries, so the limit must be at most 7.
     */
    private int stageLimit;
    private int stage;
    private int stageElapsed;
    /**
     * Time since the last drift change; once it passes driftInterval, a new direction and interval
     * are drawn.
     */
    private int driftTimer;
    private int driftInterval;
    private float direction;
    private float speed;
    /**
     * Divisor for the automatic drift: the cursor moves delta / speedScale pixels per update, so a
     * higher value gives a slower drift.
     */
    private float speedScale = 25.0F;
    /**
     * Player correction that grows while a direction key is held and is subtracted from the drift.
     */
    private float sway;
    /**
     * Cursor position relative to the screen centre, clamped each update to plus or minus half the
     * three-zone layout width.
     */
    private float offset;
    /**
     * Red bar fill from 0 to 2500; it never decreases, and reaching the cap ends the run as a
     * failure.
     */
    private float progress;
    private float yieldAmount;
    /**
     * Yield at the moment the popup was last triggered, so each new whole unit triggers it once.
     */
    private float lastYield;
    /**
     * Age of the popup in delta units; the popup shows while this is below 400.
     */
    private int popupTimer;
    private int lastDelta;
    private float yieldMultiplier;
    /**
     * Divisor for correction: each update, a held key changes sway by delta / swayPeriod.
     */
    private float swayPeriod = 50.0F;
    private Image background;
    private Image cursor;
    private Image greenCompleteImage;
    private Image greenEmptyImage;
    private Image redAreaImage;
    private Image frame;
    private HudOverlay panel;
    private int baseY;
    private int originX;
    private int originY;
    private int regionWidth;
    private int padding;
    private boolean finished;
    /**
     * Width of the green zone for each stage index, narrowing as stages advance.
     */
    private int[] stageWidths = new int[] { 44, 39, 34, 29, 23, 18, 13 };
    private Image keysImage;

    public MiningView(int limit, int baseY, HudOverlay panel) {
        if (this.background == null) {
            this.background = AssetLoader.loadImage("/Resource/interface/mining_background.HCi", true);
            this.cursor = AssetLoader.loadImage("/Resource/interface/mining_cursor.HCi", true);
            this.greenCompleteImage = AssetLoader.loadImage("/Resource/interface/mining_green_complete.HCi", true);
            this.greenEmptyImage = AssetLoader.loadImage("/Resource/interface/mining_green_empty.HCi", true);
            this.redAreaImage = AssetLoader.loadImage("/Resource/interface/mining_redarea.HCi", true);
            this.keysImage = AssetLoader.loadImage("/Resource/controls/virtual_keys.png", false);
        }

        this.panel = panel;
        this.frame = panel.itemsImage;
        // originX centres the background horizontally; originY is its bottom edge, which matches
        // the bottom-left anchor used when drawing it.
        this.originX = Game.screenWidth / 2 - this.background.getWidth() / 2;
        this.originY = Game.screenHeight / 2 + this.background.getHeight() / 2;
        this.regionWidth = this.background.getWidth();
        this.padding = 2;
        // -1 makes the first update pick a drift direction, because driftTimer is then at least 0.
        this.driftInterval = -1;
        this.speed = 1.0F;
        this.finished = false;
        this.baseY = baseY;
        this.stageLimit = limit;
        // With no item in slot 19 the skill is 0 and yieldMultiplier stays 0, so nothing is mined.
        ItemStack item = GameState.getShip().findByFunction(19);
        this.stageDuration = 6000;
        if (item != null) {
            // Example: a lookup value of 50 gives skill 0.5, so speedScale becomes 52.5 and
            // swayPeriod 150; both drift and correction are then slower than with skill 0.
            float skill = item.lookup(30) / 100.0F;
            this.speedScale = 25.0F + skill * 55.0F;
            this.swayPeriod = 50.0F + skill * 200.0F;
            this.yieldMultiplier = item.lookup(31) / 100.0F;
        }

        // Starting at 400 keeps the yield popup hidden until the first whole unit is mined.
        this.popupTimer = 400;
    }

    /**
     * True once the red bar is full; by then update has also reset the yield to zero.
     */
    public final boolean isCancelled() {
        return this.progress >= 2500.0F;
    }

    public final int getYield() {
        return (int)this.yieldAmount;
    }

    /**
     * Only a run of seven stages, cleared in full, counts here.
     */
    public final boolean hasRareFind() {
        return this.finished && this.stageLimit == 7;
    }

    public final boolean update(int delta, int keyMask) {
        // Once every stage is done, further calls change nothing and keep returning false.
        if (this.stage >= this.stageLimit) {
            return false;
        } else {
            this.lastDelta = delta;
            // Clamp bound for the cursor: half the width of three zones plus two paddings. At
            // stage 0 this is (4 + 132) / 2 = 68, while the green zone only covers offsets up to
            // 22.
            int half = (2 * this.padding + 3 * this.stageWidths[this.stage]) / 2;
            int negHalf = -half;
            this.driftTimer += delta;
            // Outside the green zone the red bar fills; inside it the ore is mined.
            if (MathUtil.abs((int)this.offset) > this.stageWidths[this.stage] / 2) {
                this.progress += delta;
                // At the cap the mined yield is lost and update returns false, which makes
                // isCancelled true.
                if (this.progress > 2500.0F) {
                    this.progress = 2500.0F;
                    this.yieldAmount = 0.0F;
                    return false;
                }
            } else {
                this.stageElapsed += delta;
                // The rate per 1000 delta units rises from about 0.49 at stage 0 to 2.5 at stage
                // 6, then is multiplied by yieldMultiplier. With a multiplier of 1, all 6000 units
                // of stage 0 yield about 2.9.
                float rate = (0.15F + (this.stage + 1) / 7.0F * 2.35F) * this.yieldMultiplier;
                this.yieldAmount += rate / 1000.0F * delta;
            }

            // Stage durations run 6000, 4980, 4133 and so on, because the compound multiply casts
            // the result back to int.
            if (this.stageElapsed > this.stageDuration) {
                this.stageElapsed = 0;
                ++this.stage;
                this.stageDuration *= 0.83F;
                if (this.stage >= this.stageLimit) {
                    this.finished = true;
                    return false;
                }

                // Pushing driftTimer past the interval forces a new drift on this same update. The
                // cursor is also pulled 12% toward the centre, ready for the narrower zone.
                this.driftTimer = this.driftInterval + 1;
                this.offset *= 0.88F;
            }

            if (this.driftTimer > this.driftInterval) {
                this.driftTimer = 0;
                // The new interval is 500 to 2480 delta units, with a random direction. Sway is
                // halved so that a held key does not carry full strength into the new drift.
                this.driftInterval = 500 + (int)(Game.random.nextInt(100) / 100.0F * 2000.0F);
                this.direction = Game.random.nextInt(2) == 0 ? -1.0F : 1.0F;
                this.speed = 0.0F;
                this.sway /= 2.0F;
            }

            // Example: delta 50 with speedScale 25 drifts the cursor 2 pixels this update; the
            // speed of 0 set above is always replaced here.
            this.speed = delta / this.speedScale * this.direction;
            // Bit 32 lowers sway, which moves the cursor toward positive offsets, and bit 4 does
            // the opposite. Sway keeps growing while a key stays held and resets to zero when no
            // key is held.
            if ((keyMask & 32) != 0) {
                this.sway -= delta / this.swayPeriod;
            } else if ((keyMask & 4) != 0) {
                this.sway += delta / this.swayPeriod;
            } else {
                this.sway = 0.0F;
            }

            this.offset += this.speed - this.sway;
            if (this.offset > half) {
                this.offset = half;
            } else if (this.offset < negHalf) {
                this.offset = negHalf;
            }

            return true;
        }
    }

    public final void draw() {
        // Anchor 36 is bottom-left, so the background's bottom-left corner lands on the origin.
        Game.graphics.drawImage(this.background, this.originX, this.originY, 36);
        // The first four key hints reuse one 39 by 19 region of the key sheet and differ only in
        // the transform value.
        Game.graphics.drawRegion(this.keysImage, 0, 5, 39, 19, 0, 75, 210, 3);
        Game.graphics.drawRegion(this.keysImage, 0, 5, 39, 19, 1, 75, 320, 3);
        Game.graphics.drawRegion(this.keysImage, 0, 5, 39, 19, 4, 15, 265, 3);
        Game.graphics.drawRegion(this.keysImage, 0, 5, 39, 19, 5, 135, 265, 3);
        Game.graphics.drawRegion(this.keysImage, 0, 24, 64, 64, 0, 575, 255, 3);
        Game.graphics.drawRegion(this.keysImage, 92, 54, 27, 25, 0, 17, 342, 3);
        Game.graphics.drawRegion(this.keysImage, 120, 0, 27, 25, 0, 620, 170, 3);
        Game.graphics.drawRegion(this.keysImage, 65, 0, 27, 25, 0, 500, 320, 3);
        Game.graphics.drawRegion(this.keysImage, 92, 0, 27, 24, 0, 210, 320, 3);
        Game.graphics.drawRegion(this.keysImage, 64, 53, 27, 25, 0, 20, 150, 3);
        // Each stage is a 7-pixel row stacked upward from originY; the clip limits the empty image
        // to the rows of this run.
        int totalHeight = this.stageLimit * 7;
        int stageHeight = (this.stage + 1) * 7;
        Game.graphics.setClip(0, this.originY - totalHeight, Game.screenWidth, totalHeight);
        Game.graphics.drawImage(this.greenEmptyImage, this.originX + 50, this.originY, 36);
        // Cleared stages are redrawn with the complete image over the lowest stage * 7 rows.
        if (this.stage > 0) {
            int doneHeight = this.stage * 7;
            Game.graphics.setClip(0, this.originY - doneHeight, Game.screenWidth, doneHeight);
            Game.graphics.drawImage(this.greenCompleteImage, this.originX + 50, this.originY, 36);
        }

        // min keeps the index in range when draw runs after the final stage, where stage equals
        // stageLimit.
        int baseWidth = this.stageWidths[MathUtil.min(this.stage, 6)];
        // The current row fills outward from the centre: 3000 of 6000 elapsed with a width of 44
        // gives a 22-pixel strip.
        int fillWidth = (int)(this.stageElapsed / (float)this.stageDuration * baseWidth);
        Game.graphics.setClip((Game.screenWidth >> 1) - (fillWidth >> 1), this.originY - stageHeight, fillWidth, 7);
        Game.graphics.drawImage(this.greenCompleteImage, this.originX + 50, this.originY, 36);
        // barY is the bottom of the current stage's row; barX is the left edge of the three-zone
        // layout, centred in the background.
        int barY = this.originY - this.stage * 7;
        int barX = this.originX + (this.regionWidth - 2 * this.padding - 3 * baseWidth) / 2;
        // Each red strip reaches baseWidth + 5 when the bar is full. One grows leftward from the
        // end of the first zone and the other rightward from the start of the third, both 5 pixels
        // tall above barY.
        int redWidth = (int)(this.progress / 2500.0F * (baseWidth + 5));
        Game.graphics.setClip(barX + baseWidth - redWidth, barY - 5, redWidth, 5);
        Game.graphics.drawImage(this.redAreaImage, this.originX, this.originY, 36);
        Game.graphics.setClip(barX + (baseWidth << 1) + 2 * this.padding, barY - 5, redWidth, 5);
        Game.graphics.drawImage(this.redAreaImage, this.originX, this.originY, 36);
        // Restore the full clip so the cursor and text are not cut off.
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int cursorX = (Game.screenWidth >> 1) + (int)this.offset;
        Game.graphics.drawImage(this.cursor, cursorX, barY + 2, 33);
        int headerY = this.originY - this.background.getHeight();
        if (this.stageLimit == 7) {
            FaceTables.drawFacePart(this.baseY + 11, this.frame, (Game.screenWidth >> 1) - 1, headerY + 10, 3);
        }

        // A new whole unit of yield restarts the popup. popupTimer only advances below, by the
        // delta of the last update, so the popup times out only while update keeps running.
        if ((int)this.yieldAmount > (int)this.lastYield) {
            this.lastYield = this.yieldAmount;
            this.popupTimer = 0;
        }

        boolean showPopup = this.popupTimer < 400;
        // The label text sits at index baseY + 569. The yield number goes to the label's left, as
        // a digit image while the popup lasts and as plain text afterwards.
        String label = "    t " + Game.texts.get(this.baseY + 569);
        AssetLoader.drawTextAnchored(label, Game.screenWidth >> 1, this.originY + AssetLoader.getLineHeight(), 2, 24);
        if (showPopup) {
            this.panel.drawDigit((int)this.yieldAmount, (Game.screenWidth >> 1) - (AssetLoader.measureTextAt(label, 0) >> 1) - 16, this.originY + AssetLoader.getLineHeight() - 2);
            this.popupTimer += this.lastDelta;
        } else {
            AssetLoader.drawTextAnchored((new StringBuffer()).append((int)this.yieldAmount).toString(), (Game.screenWidth >> 1) - (AssetLoader.measureTextAt(label, 0) >> 1) + AssetLoader.measureTextAt("   ", 0), this.originY + AssetLoader.getLineHeight(), 2, 18);
        }
    }
}
