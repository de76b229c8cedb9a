package ValviFen;

import javax.microedition.lcdui.Image;

/**
 * Detail panel for one menu row: an item, a ship or a blueprint product. It slides up into place
 * when shown; its text scrolls with the held up and down keys.
 */
public final class ItemInfoPanel {
    private static final int[] KIND_TEXTS = {123, 124, 125, 127, 128};

    private int x, y, width, height;
    /**
     * Pixels the panel still lies below its place; 0 once it is in place.
     */
    private int slide;
    private int elapsed;
    private MenuRow row;
    private ItemStack item;
    private Image icons;
    private Image overlays;
    private String title;
    private ScrollingLabel body;
    private boolean priced;
    private boolean equipped;

    public ItemInfoPanel() {
        x = 10;
        y = 10;
        width = Game.screenWidth - 20;
        height = Game.screenHeight - 30;
    }

    /**
     * Ships use the ship images, everything else the item images; with priced set, the price is
     * shown beside the icon.
     */
    public final void open(MenuRow row, Image items, Image itemTypes, Image ships, Image shipsColor, boolean priced) {
        this.row = row;
        this.priced = priced;
        equipped = false;
        StringBuffer text = new StringBuffer();
        if (row.isShip()) {
            item = null;
            icons = ships;
            overlays = shipsColor;
            title = Game.texts.get(532 + row.ship.getTypeId());
            text.append(Game.texts.get(128)).append(": ").append(row.ship.getCargoCapacity()).append("t");
            for (int t = 0; t < 4; ++t) {
                if (row.ship.getSlotCount(t) > 0) {
                    text.append("\n").append(Game.texts.get(KIND_TEXTS[t])).append(": ").append(row.ship.getSlotCount(t));
                }
            }
        } else {
            item = row.stack != null ? row.stack : AssetCatalog.getItemTable()[row.getItemId()];
            icons = items;
            overlays = itemTypes;
            title = AssetCatalog.lookupName(item.getTypeId());
            text.append(Game.texts.get(KIND_TEXTS[item.getKind()]));
            if (row.stack != null) {
                text.append("\n").append(item.getQuantity()).append("t");
            }
            // A blueprint lists what it still needs, as done/needed per ingredient.
            if (row.progress != null) {
                int[] ids = row.progress.getIds();
                for (int i = 0; i < ids.length; ++i) {
                    text.append("\n").append(AssetCatalog.lookupName(ids[i])).append(" ")
                            .append(row.progress.costOf(ids[i]) - row.progress.levelOf(ids[i])).append("/")
                            .append(row.progress.costOf(ids[i]));
                }
            }
        }
        body = new ScrollingLabel(x + 7, y + 14 + 6 + FaceTables.FACE_HEIGHT + 6, width - 14,
                height - 14 - 6 - FaceTables.FACE_HEIGHT - 6 - 7, text.toString());
        slide = Game.screenHeight - y;
        elapsed = 0;
    }

    /**
     * An installed item shows what selling it brings instead of the unit price.
     */
    public final void setEquipped(boolean equipped) {
        this.equipped = equipped;
    }

    public final boolean isAnimating() {
        return slide > 0;
    }

    /**
     * Counts the time for the slide; any key puts the panel in place at once.
     */
    public final void handleInput(int flags, int delta) {
        elapsed += delta;
        if (flags != 0) {
            slide = 0;
        }
    }

    public final void animate() {
        slide -= elapsed;
        elapsed = 0;
        if (slide < 0) {
            slide = 0;
        }
    }

    public final void scrollUp(int delta) {
        body.scrollDown(delta);
    }

    public final void scrollDown(int delta) {
        body.scrollUp(delta);
    }

    public final void draw() {
        int top = y + slide;
        MenuPainter.drawPanel(title, x, top, width, height);
        int iconY = top + 14 + 6 + FaceTables.FACE_HEIGHT / 2;
        if (item == null) {
            FaceTables.drawFacePairDirected(row.ship.getTypeId(), row.ship.getColor(), icons, overlays, x + 7, iconY);
        } else {
            FaceTables.drawFacePair(item.getTypeId(), item.getKind(), icons, overlays, x + 7, iconY);
        }
        if (priced) {
            int price = item == null ? row.ship.getPrice() : (equipped ? item.getTotalSize() : item.getPower());
            AssetLoader.drawTextAnchored(MenuPainter.formatNumber(price), x + width - 7, iconY, 1, 2 | 4);
        }
        if (slide == 0) {
            body.paint();
        }
    }
}
