package ValviFen;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Menu whose medal tab lists every medal with its earned level.
 */
public final class MedalList extends ShopMenu {
    private Sprite itemSprite;

    /**
     * Fills tab 1 with one row per stored medal level. When medalLevels() is null, the tab stays
     * empty and the count reads 0.
     */
    public MedalList(String[] tabs, String title) {
        super(tabs, title);
        Image img = AssetLoader.loadImage("/Resource/interface/medals.HCi", true);
        // The frames are 31x15, and a medal's level selects its frame directly.
        itemSprite = new Sprite(img, 31, 15);
        setRowHeight(17);
        int[] counts = ProfileData.medalLevels();
        int unlocked = 0;
        if (counts != null) {
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] > 0) {
                    unlocked++;
                }
            }
            Camera3[] rows = new Camera3[counts.length];
            for (int i = 0; i < counts.length; i++) {
                rows[i] = new Camera3(i, counts[i]);
            }
            super.setTabItems(1, rows);
        }
        // The title shows unlocked medals over the number of threshold rows, for example 5/15.
        this.title = new StringBuffer().append(Config.texts.get(63))
                .append(": ").append(unlocked).append("/")
                .append(ProfileData.medalThresholds.length).toString();
    }

    public final void drawMenu() {
        super.drawMenu();
        if (activeTab == 1) {
            drawWeightBar();
        }
    }

    public final void drawWeightBar() {
        Config.graphics.setColor(Theme.colorShadow);
        Config.graphics.fillRect(boxX + 2, boxY + boxHeight - 14, boxWidth - 4, 12);
        Config.graphics.setColor(0);
        Config.graphics.drawLine(boxX + 3, boxY + boxHeight - 15, boxWidth - 3, boxY + boxHeight - 15);
        Config.graphics.drawLine(boxX + 3, boxY + boxHeight - 1, boxWidth - 3, boxY + boxHeight - 1);
        Config.graphics.drawRect(boxX + 3, boxY + boxHeight - 13, boxWidth - 6, 10);
        Config.graphics.setColor(Theme.colorFrameInner);
        Config.graphics.drawRect(boxX + 2, boxY + boxHeight - 14, boxWidth - 4, 12);
        AssetLoader.drawTextAnchored(title, boxX + boxWidth - 3, boxY + boxHeight - 13, 1, 18);
    }

    public final void drawRow(Object row, int idx) {
        Camera3 item = (Camera3) row;
        itemSprite.setFrame(item.level);
        // Row y is relative to firstVisible, so each row is drawn at its scrolled position.
        itemSprite.setPosition(listX + 4, listY + (idx - firstVisible) * rowHeight + 1);
        itemSprite.paint(Config.graphics);
        // The text starts after the 31-pixel icon and a 5-pixel gap. The selected row uses style
        // 2.
        Theme.drawTrimmedText(Config.texts.get(745 + item.medalIndex),
                listX + 4 + 31 + 5,
                listY + (idx - firstVisible) * rowHeight + 2,
                boxWidth - listX - 31 - 4 - 5 - scrollbarWidth - 2,
                selectedIndex == idx ? 2 : 1);
    }
}
