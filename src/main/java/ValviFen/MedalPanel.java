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
        // Provisional height only; setMedal recomputes it, and paint needs the sprite that
        // setMedal creates.
        height = Game.screenWidth / 2;
    }

    public MedalPanel() {
        this(Game.screenWidth / 2,
                          Game.screenHeight - 20);
    }

    public final void setMedal(int medal, int frame) {
        this.frame = frame;
        Image image = Gfx.loadImage("/Resource/interface/medals.HCi", true);
        medalSprite = new Sprite(image, 31, 15);
        // Title space is the width minus 7 px padding on each side, the 31 px medal sprite and a 4
        // px gap, matching the title's x offset in paint.
        titleLines = Gfx.wrapText(Game.texts.get(745 + medal), width - 14 - 31 - 4);
        // medalNames is indexed by frame - 1, so frame must be at least 1.
        descriptionLines = Gfx.wrapText(GameState.format(Game.texts.get(782 + medal),
                String.valueOf(Defaults.medalNames[medal][frame - 1])), width - 14);
        // buttonY and height are derived from this y, so it must be set first.
        y = Game.screenWidth / 2
                - (Gfx.maxWidth(descriptionLines) + 15 + 4 + 2 * Gfx.fontHeight()) / 2;
        buttonY = (y + descriptionLines.length * Gfx.fontHeight() + 15 + 4 + 14 + 2);
        height = buttonY + Gfx.fontHeight() + 7 - y;
    }

    public final void paint() {
        MenuPainter.fillBackgroundPattern();
        MenuPainter.drawPanel(Game.texts.get(178), x, y, width, height, true);
        medalSprite.setFrame(frame);
        medalSprite.setPosition(x + 7, y + 14 + 2);
        medalSprite.paint(Game.graphics);
        Gfx.drawLines(titleLines, x + 7 + 31 + 4, y + 14 + 2, 1);
        Gfx.drawLines(descriptionLines, x + 7, y + 15 + 2 + 14, 0);
        Game.graphics.setColor(MenuPainter.colorFrameInner);
        Gfx.drawText("OK", x + width / 2 - Gfx.stringWidth("OK", 0) / 2, buttonY,
                2);
    }
}
