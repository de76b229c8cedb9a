package ValviFen;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One font layer of AssetLoader, drawn with the platform font in one colour. The name is that
 * colour in hex, e.g. "FFFFFF".
 */
public final class Music {
    private static Graphics graphics;
    private Font font;
    private int baseColor;
    private int color;
    private int spacing;

    public Music(String name, Graphics g, int spacing, int height) {
        graphics = g;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.baseColor = Integer.parseInt(name, 16);
        this.color = this.baseColor;
        this.spacing = spacing;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Only the platform font's own mode exists, so the mode is not used.
     */
    public final void setMode(int mode) {
    }

    public final void drawString(String text, int x, int y) {
        graphics.setFont(this.font);
        graphics.setColor(this.color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    public final int substringWidth(String text, int start, int end) {
        return this.font.substringWidth(text, start, end - start);
    }

    public final int getHeight() {
        return this.font.getHeight();
    }

    public final int getSpacing() {
        return this.spacing;
    }

    /**
     * Colour 0 and the palettes all give the layer's own colour back.
     */
    public final void setColor(int color) {
        this.color = color == 0 ? this.baseColor : color;
    }

    public final void setPalette(int palette) {
        this.color = this.baseColor;
    }
}
