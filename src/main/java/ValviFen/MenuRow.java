package ValviFen;

import javax.microedition.lcdui.Image;

/**
 * One row of a menu list (trade pages, medal list) or one entry of the HUD message ticker. A row
 * holds one of: a label (title, header or action), a ship, an item stack, an empty slot, a
 * blueprint in progress, a blueprint delivery or a medal.
 */
public final class MenuRow {
    private static final int LABEL = 0, ACTION = 1, SHIP = 2, ITEM = 3, EMPTY_SLOT = 4, PROGRESS = 5, DATA = 6, MEDAL = 7;

    public String text;
    public Image icon;
    public int iconIndex;
    /**
     * On a header, the slot type or item kind whose count it shows, -1 for none. On a ticker
     * entry, 1 marks a notice, which the ticker draws in style 2.
     */
    public int state;
    /**
     * A persistent entry keeps the cargo line hidden while it is on show.
     */
    public boolean persistent;

    public boolean selectable;
    public ItemInstance ship;
    public ItemStack stack;
    public ItemProgress progress;
    public ItemData data;
    public int slotType;
    /**
     * Position within its slot type for a row of the ship's slots, -1 for any other row.
     */
    public int slotIndex = -1;
    public int medalIndex;
    public int level;
    private int kind;
    /**
     * 0 unequip, 1 sell, -1 a placeholder that does nothing.
     */
    private int action;

    /**
     * A title or header without a count.
     */
    public MenuRow(String text) {
        this(text, -1);
    }

    public MenuRow(String text, int state) {
        this.text = text;
        this.state = state;
    }

    public MenuRow(String text, boolean selectable, int action) {
        this.text = text;
        this.selectable = selectable;
        this.action = action;
        kind = ACTION;
    }

    public MenuRow(ItemInstance ship) {
        this.ship = ship;
        selectable = true;
        kind = SHIP;
    }

    public MenuRow(ItemStack stack) {
        this.stack = stack;
        selectable = true;
        kind = ITEM;
    }

    /**
     * An empty slot of the given type.
     */
    public MenuRow(int slotType) {
        this.slotType = slotType;
        selectable = true;
        kind = EMPTY_SLOT;
    }

    public MenuRow(ItemProgress progress) {
        this.progress = progress;
        selectable = true;
        kind = PROGRESS;
    }

    public MenuRow(ItemData data) {
        this.data = data;
        selectable = true;
        kind = DATA;
    }

    public MenuRow(int medalIndex, int level) {
        this.medalIndex = medalIndex;
        this.level = level;
        selectable = true;
        kind = MEDAL;
    }

    /**
     * A copy that shares the ship, stack and slot of the original, so acting on the copy acts on
     * the original's stack.
     */
    public MenuRow(MenuRow row) {
        text = row.text;
        state = row.state;
        selectable = row.selectable;
        ship = row.ship;
        stack = row.stack;
        progress = row.progress;
        data = row.data;
        slotType = row.slotType;
        slotIndex = row.slotIndex;
        medalIndex = row.medalIndex;
        level = row.level;
        kind = row.kind;
        action = row.action;
    }

    public final boolean isHeader() {
        return kind == LABEL;
    }

    public final boolean isAction() {
        return kind == ACTION;
    }

    public final boolean isUnequip() {
        return kind == ACTION && action == 0;
    }

    public final boolean isSell() {
        return kind == ACTION && action == 1;
    }

    public final boolean isShip() {
        return kind == SHIP;
    }

    public final boolean isItem() {
        return kind == ITEM;
    }

    public final boolean isEmptySlot() {
        return kind == EMPTY_SLOT;
    }

    public final boolean isProgress() {
        return kind == PROGRESS;
    }

    public final boolean isData() {
        return kind == DATA;
    }

    /**
     * The item type of a stack, blueprint or delivery row.
     */
    public final int getItemId() {
        if (kind == PROGRESS) {
            return progress.itemIndex;
        }
        if (kind == DATA) {
            return data.id;
        }
        return stack.getTypeId();
    }

    /**
     * The price of a ship row.
     */
    public final int getPrice() {
        return ship.getPrice();
    }

    /**
     * An item installed in one of the player's slots.
     */
    public final boolean isEquipped() {
        return kind == ITEM && slotIndex >= 0;
    }

    /**
     * An item in the hold or the station's stock, or a ship the station offers.
     */
    public final boolean isSellable() {
        return kind == ITEM && slotIndex < 0 || kind == SHIP && ship != GameState.getShip();
    }

    /**
     * The player's own ship.
     */
    public final boolean isRepairable() {
        return kind == SHIP && ship == GameState.getShip();
    }

    /**
     * A blueprint in progress or waiting for delivery.
     */
    public final boolean isUpgradable() {
        return kind == PROGRESS || kind == DATA;
    }

    /**
     * Locked in the trial version: ships with more than 4 equipment slots; items of tier 4 or
     * more or of function 6, 7, 13, 14 or 15 (the same rules as the trade pages).
     */
    public final boolean isLocked() {
        if (Game.fullVersion) {
            return false;
        }
        if (kind == SHIP) {
            return ship.getSlotCount(3) > 4;
        }
        if (kind != ITEM) {
            return false;
        }
        int f = stack.getFunction();
        return stack.getSlot() >= 4 || f == 6 || f == 7 || f == 13 || f == 14 || f == 15;
    }

    /**
     * A row that can be opened: selectable and not locked.
     */
    public final boolean isAvailable() {
        return selectable && !isLocked();
    }
}
