/*
 * Builds the medal tab of a tabbed menu. The constructor reads each medal's earned level, makes
 * one row per medal on page 1, and forms a caption with the number of medals earned. drawRow
 * paints each row as an icon frame chosen by the level, followed by the medal's name. drawMenu
 * adds the caption bar below the list, but only on that page.
 */
package ValviFen;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Menu whose medal tab lists every medal with its earned level.
 */
public final class MedalList extends ShopMenu {
    private Sprite itemSprite;

    public MedalList(String[] tabs, String title) {
        super(tabs, title);
        Image img = AssetLoader.loadImage("/Resource/interface/medals.HCi", true);
        // The sheet is cut into 31 by 15 frames, and a row's level is used directly as its frame
        // index.
        itemSprite = new Sprite(img, 31, 15);
        setRowHeight(17);
        int[] counts = ProfileData.medalLevels();
        // Counts the entries above zero; for example, levels {0,2,1} give 2. With null levels no
        // rows are made and the count stays 0.
        int unlocked = 0;
        if (counts != null) {
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] > 0) {
                    unlocked++;
                }
            }
            MenuRow[] rows = new MenuRow[counts.length];
            for (int i = 0; i < counts.length; i++) {
                rows[i] = new MenuRow(i, counts[i]);
            }
            super.setPageItems(1, rows);
        }
        // The denominator comes from medalThresholds, not from the levels array; with 2 earned and
        // 15 thresholds the caption ends in ": 2/15".
        this.caption = new StringBuffer().append(Game.texts.get(63))
                .append(": ").append(unlocked).append("/")
                .append(ProfileData.medalThresholds.length).toString();
    }

    public final void drawMenu() {
        super.drawMenu();
        if (page == 1) {
            drawWeightBar();
        }
    }

    public final void drawWeightBar() {
        Game.graphics.setColor(MenuPainter.colorShadow);
        Game.graphics.fillRect(x + 2, y + height - 14, width - 4, 12);
        Game.graphics.setColor(0);
        Game.graphics.drawLine(x + 3, y + height - 15, width - 3, y + height - 15);
        Game.graphics.drawLine(x + 3, y + height - 1, width - 3, y + height - 1);
        Game.graphics.drawRect(x + 3, y + height - 13, width - 6, 10);
        Game.graphics.setColor(MenuPainter.colorFrameInner);
        Game.graphics.drawRect(x + 2, y + height - 14, width - 4, 12);
        AssetLoader.drawTextAnchored(caption, x + width - 3, y + height - 13, 1, 18);
    }

    public final void drawRow(Object row, int idx) {
        MenuRow item = (MenuRow) row;
        itemSprite.setFrame(item.level);
        // Row y subtracts scroll, so the first visible row sits at contentTop. The text width
        // leaves room for the 31-pixel icon, the gaps and the scroll bar.
        itemSprite.setPosition(contentLeft + 4, contentTop + (idx - scroll) * lineHeight + 1);
        itemSprite.paint(Game.graphics);
        MenuPainter.drawTrimmedText(Game.texts.get(745 + item.medalIndex),
                contentLeft + 4 + 31 + 5,
                contentTop + (idx - scroll) * lineHeight + 2,
                width - contentLeft - 31 - 4 - 5 - scrollBarWidth - 2,
                selected == idx ? 2 : 1);
    }
}
