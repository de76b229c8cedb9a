/*
 * Shows a centred panel that announces a medal. setMedal loads the medal sprite sheet, wraps the
 * title and description texts, and recomputes the panel's vertical position and height from the
 * wrapped text. paint then draws the background, the panel, the sprite, the texts and an OK label.
 * setMedal must run before paint, because medalSprite is only assigned there.
 */
package ValviFen;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MedalPanel {
    private int x = 10, y, width, height;
    private String[] titleLines, descriptionLines;
    private int buttonY, frame;
    private Sprite medalSprite;

    private MedalPanel(int y, int width) {
        this.y = y;
        this.width = width;
        height = Game.screenWidth / 2;
    }

    public MedalPanel() {
        this(Game.screenHeight / 2,
                          Game.screenWidth - 20);
    }

    /**
     * frame picks the sprite frame and, as frame - 1, the row of medalThresholds, so it must be at
     * least 1.
     */
    public final void setMedal(int medal, int frame) {
        this.frame = frame;
        Image image = AssetLoader.loadImage("/Resource/interface/medals.HCi", true);
        medalSprite = new Sprite(image, 31, 15);
        // The title width leaves room for the two 7-pixel insets, the 31-pixel sprite and a
        // 4-pixel gap.
        titleLines = AssetLoader.wrapText(Game.texts.get(745 + medal), width - 14 - 31 - 4);
        descriptionLines = AssetLoader.wrapText(GameState.replace(Game.texts.get(782 + medal),
                String.valueOf(ProfileData.medalThresholds[medal][frame - 1])), width - 14);
        // Centres the content vertically. For example, screenHeight 320, a 48-pixel description
        // and 16-pixel lines give y = 160 - (48 + 19 + 32) / 2 = 111.
        y = Game.screenHeight / 2
                - (AssetLoader.getTextHeight(descriptionLines) + 15 + 4 + 2 * AssetLoader.getLineHeight()) / 2;
        buttonY = (y + descriptionLines.length * AssetLoader.getLineHeight() + 15 + 4 + 14 + 2);
        height = buttonY + AssetLoader.getLineHeight() + 7 - y;
    }

    public final void paint() {
        MenuPainter.fillBackgroundPattern();
        MenuPainter.drawPanel(Game.texts.get(178), x, y, width, height, true);
        medalSprite.setFrame(frame);
        medalSprite.setPosition(x + 7, y + 14 + 2);
        medalSprite.paint(Game.graphics);
        AssetLoader.drawLines(titleLines, x + 7 + 31 + 4, y + 14 + 2, 1);
        AssetLoader.drawLines(descriptionLines, x + 7, y + 15 + 2 + 14, 0);
        Game.graphics.setColor(MenuPainter.colorFrameInner);
        AssetLoader.drawString("OK", x + width / 2 - AssetLoader.measureTextAt("OK", 0) / 2, buttonY,
                2);
    }
}
