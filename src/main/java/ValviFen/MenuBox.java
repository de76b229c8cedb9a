package ValviFen;

/**
 * Simple popup panel showing wrapped text with an OK button or two choice buttons.
 */
public final class MenuBox {

    private int x;
    private int y;
    private int width;
    private int height;
    private String[] lines;
    private int textY;
    private boolean active;
    private boolean hasButtons;

    /**
     * Initialises the box bounds from the supplied coordinates and width.
     */
    public MenuBox(int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = Game.screenHeight / 2;
    }

    /**
     * Creates a menu box using the default centered layout for the current screen width.
     */
    public MenuBox() {
        // Screens narrower than 176 px get a 10 px side margin, others 20 px. For a width of 240
        // that gives x = 20 and width = 200.
        this((Game.screenWidth < 176 ? 10 : 20), (Game.screenHeight / 2), (Game.screenWidth - (Game.screenWidth < 176 ? 20 : 40)));
    }

    /**
     * Displays the menu box with only an OK option.
     */
    public final void show(String text) {
        show(text, false);
    }

    /**
     * Displays the menu box, optionally including two choice buttons, and computes wrapped line layout.
     */
    public final void show(String text, boolean hasButtons) {
        // The first option starts selected on every show.
        active = true;
        this.hasButtons = hasButtons;
        // Wraps to width - 14, leaving 7 px of padding on each side to match the x + 7 used in
        // paint.
        lines = AssetLoader.wrapText(text, width - 14);
        // Centres the text block plus two font heights and 4 px vertically on the screen.
        y = (Game.screenHeight >> 1) - (((AssetLoader.getTextHeight(lines) + (2 * AssetLoader.getLineHeight() + 4)) >> 1));
        // Button row sits below the text, which starts at y + 14 + 4, plus a 2 px gap.
        textY = y + lines.length * AssetLoader.getLineHeight() + 4 + 14 + 2;
        height = textY + AssetLoader.getLineHeight() + 7 - y;
    }

    public final void addLine(String text, boolean hasButtons) {
        show(text, hasButtons);
    }

    public final void selectFirst() {
        activate();
    }

    public final void selectSecond() {
        deactivate();
    }

    public final boolean isFirstSelected() {
        return isActive();
    }

    /**
     * Returns whether the first option is currently selected.
     */
    public final boolean isActive() {
        // A box with only OK never reports the first option as selected.
        if (hasButtons) {
            return active;
        } else {
            return false;
        }
    }

    /**
     * Selects the first option when both options are shown.
     */
    public final void activate() {
        // No effect on an OK-only box.
        if (!active && hasButtons) {
            active = true;
        }
    }

    /**
     * Selects the second option when both options are shown.
     */
    public final void deactivate() {
        if (active && hasButtons) {
            active = false;
        }
    }

    /**
     * Paints the panel with an empty caption, wrapped text, and either the two choice buttons or an OK button.
     */
    public final void paint() {
        MenuPainter.fillBackgroundPattern();
        MenuPainter.drawPanel("", x, y, width, height, true);
        AssetLoader.drawLines(lines, x + 7, y + 14 + 4, 0);
        Game.graphics.setColor(MenuPainter.colorFrameInner);
        if (hasButtons) {
            // Image state 2 marks the selected button and 1 the other.
            AssetLoader.drawTextAnchored(Game.texts.get(38), x + width / 3, textY, (active ? 2 : 1), 24);
            AssetLoader.drawTextAnchored(Game.texts.get(39), x + width - (width / 3), textY, (active ? 1 : 2), 24);
        } else {
            AssetLoader.drawString("OK", x + (width / 2) - (AssetLoader.measureTextAt("OK", 0) / 2), textY, 2);
        }
    }
}
