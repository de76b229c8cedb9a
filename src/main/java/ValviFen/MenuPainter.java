/*
 * Draws the game's menu chrome on the shared Game.graphics context: tiled backgrounds, bevelled
 * panels with a header strip, a softkey bar, button labels with optional lock icons, and an
 * on-screen virtual-key overlay that mirrors the Game key flags. loadResources must run before any
 * drawing method, because every tiled image, the key-overlay sheet and the dim pattern array it
 * creates are dereferenced without null checks. Blink and pulse timing comes from advanceTimers
 * feeding the two phase queries, and softkey label colours come from the highlight flags and the
 * countdown that drawSoftkeys reads.
 */
package ValviFen;

import javax.microedition.lcdui.Image;

public final class MenuPainter {

    /**
     * colorFrameInner draws the inner panel rectangle and header underline; colorHighlight and
     * colorShadow are the top-right and bottom-left edges of drawBevelFrame.
     */
    public static int colorFrameInner = -14328435;
    public static int colorHighlight = -14398096;
    public static int colorShadow = -15914687;
    public static int colorPanel = -9783452;
    public static int colorAccent = -14071252;
    public static int colorDark = -14935012;

    /**
     * Zero until loadResources sets it to 10; drawMessageScreen subtracts it from the panel
     * height.
     */
    private static int bottomMargin;
    private static int[] backgroundPattern;
    private static Image skipIcon;
    private static Image lockIcon;
    private static Image menuBackground;
    private static Image headerPattern;
    private static Image mainCorner;
    private static Image panelCornerInactive;
    private static Image panelCornerActive;
    private static Image virtualKeysImage;
    /**
     * Milliseconds accumulated by advanceTimers, reset to zero only inside isBlinkPhase and
     * isPulsePhase.
     */
    private static long blinkTimer;
    private static long pulseTimer;
    /**
     * Set to 5 by setLeftSoftkeyHighlight and lowered by decrementCountdown; while it is above
     * zero, drawSoftkeys may draw a label highlighted.
     */
    private static int countdown;
    private static boolean leftSoftkeyHighlight;
    private static boolean rightSoftkeyHighlight;

    /**
     * After this, loadResources must run again before fillBackgroundPattern or fillPatternRegion,
     * since they pass the array straight to drawRGB.
     */
    public static void clearPattern() {
        backgroundPattern = null;
    }

    /**
     * Only skipIcon is checked, so all images in the block are loaded together on the first call
     * and later calls reload none of them; the lock icon is not part of this batch.
     */
    public static void loadResources() {
        bottomMargin = 10;
        if (skipIcon == null) {
            skipIcon = AssetLoader.loadImage("/Resource/interface/skip.HCi", true);
            menuBackground = AssetLoader.loadImage("/Resource/interface/menu_background.HCi", true);
            headerPattern = AssetLoader.loadImage("/Resource/interface/menu_header_pattern.HCi", true);
            mainCorner = AssetLoader.loadImage("/Resource/interface/menu_main_corner.HCi", true);
            virtualKeysImage = AssetLoader.loadImage("/Resource/controls/virtual_keys.png", false);
            panelCornerInactive = AssetLoader.loadImage("/Resource/interface/menu_panel_corner_inactive.HCi", true);
            panelCornerActive = AssetLoader.loadImage("/Resource/interface/menu_panel_corner_active.HCi", true);
        }
        if (backgroundPattern == null) {
            // 32x32 tile of semi-transparent black
            backgroundPattern = new int[1024];
            for (int k = 0; k < backgroundPattern.length; k++) {
                backgroundPattern[k] = 0x88000000;
            }
        }
    }

    /**
     * Loads the lock icon on first request and then returns the cached image.
     */
    public static Image getLockIcon() {
        if (lockIcon == null) {
            lockIcon = AssetLoader.loadImage("/Resource/interface/lock.HCi", true);
        }
        return lockIcon;
    }

    /**
     * Must be called each frame with the elapsed time for the blink and pulse phases to advance.
     */
    public static void advanceTimers(int deltaMs) {
        blinkTimer += deltaMs;
        pulseTimer += deltaMs;
    }

    /**
     * False while the timer is at or below 1000 ms, then true; the call that sees it above 2000 ms
     * still returns true but restarts the cycle. With 100 ms steps, calls at 1100 to 2000 return
     * true, at 2100 it resets and returns true, and the next 10 calls return false.
     */
    public static boolean isBlinkPhase() {
        if (blinkTimer > 1000L) {
            if (blinkTimer > 2000L) {
                blinkTimer = 0L;
            }
            return true;
        }
        return false;
    }

    /**
     * Same scheme as isBlinkPhase on a 300 ms off / 300 ms on cycle.
     */
    public static boolean isPulsePhase() {
        if (pulseTimer > 300L) {
            if (pulseTimer > 600L) {
                pulseTimer = 0L;
            }
            return true;
        }
        return false;
    }

    /**
     * The clip always starts at x = 10 whatever region is wanted, and the full-screen clip is
     * restored afterwards, dropping any clip the caller had set.
     */
    public static void fillPatternRegion(int y, int width, int height) {
        Game.graphics.setClip(10, y, width, height);
        fillBackgroundPattern();
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public static void fillBackgroundPattern() {
        // Draws one extra column and row so partial tiles reach the edge. For example, a 240-wide
        // screen gets 8 tiles, the last cut to 16 pixels at the screen edge.
        for (int ix = 0; ix < Game.screenWidth / 32 + 1; ix++) {
            for (int iy = 0; iy < Game.screenHeight / 32 + 1; iy++) {
                // The final true tells drawRGB to blend the pattern's alpha over what is already
                // drawn; a scan length of 32 matches the 32-pixel tile rows.
                Game.graphics.drawRGB(backgroundPattern, 0, 32, ix << 5, iy << 5, Math.min(32, Game.screenWidth - (ix << 5)), Math.min(32, Game.screenHeight - (iy << 5)), true);
            }
        }
    }

    /**
     * Left-aligned label with no lock check; delegates through the six-argument overload.
     */
    public static void drawButtonText(String text, int x, int y, int width, boolean selected) {
        drawButtonText(text, x, y, width, selected, false);
    }

    public static void drawButtonText(String text, int x, int y, int width, boolean selected, boolean centered,
                               boolean showLock) {
        // Centered labels anchor at the middle of width, others at x + 12, leaving room for the
        // lock icon drawn at x + 3; selection only changes the style passed to drawTextAnchored.
        AssetLoader.drawTextAnchored(text, centered ? x + (width >> 1) : x + 12,
                y + 1, selected ? 2 : 1, centered ? 24 : 17);
        if (showLock) {
            if (lockIcon == null) {
                lockIcon = AssetLoader.loadImage("/Resource/interface/lock.HCi", true);
            }
            // entries that stay locked below a given level
            if (
                    GameState.getStage() < 13 && (text.equals(Game.texts.get(218)) || text.equals(Game.texts.get(33))) ||
                    GameState.getStage() < 9 && text.equals(Game.texts.get(72)) ||
                    GameState.getStage() < 5 && text.equals(Game.texts.get(62))
               ) {
                Game.graphics.drawImage(lockIcon, x + 3, y + 2, 0);
            }
        }
    }

    public static void drawButtonText(String text, int x, int y, int width, boolean selected,
                               boolean centered) {
        drawButtonText(text, x, y, width, selected, centered, false);
    }

    public static void drawBackground() {
        tileImage(0, 0, Game.screenWidth, Game.screenHeight, menuBackground);
    }

    /**
     * Draws width / imgW + 1 columns and height / imgH + 1 rows so the last partial tile reaches
     * the edge; for width 240 and a 64-pixel image that is 4 columns covering 256 pixels, clipped
     * to 240. The clip is reset to the full screen at the end.
     */
    private static void tileImage(int x, int y, int width, int height, Image img) {
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        Game.graphics.setClip(x, y, width, height);
        for (int ix = 0; ix < width / imgW + 1; ix++) {
            for (int iy = 0; iy < height / imgH + 1; iy++) {
                Game.graphics.drawImage(img, x + ix * imgW, y + iy * imgH, 20);
            }
        }
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public static void drawMessageScreen(String text) {
        drawMessageScreen(text, false);
    }

    /**
     * The panel height leaves room for the softkey bar: on a 320-high screen with bottomMargin 10
     * it is 302, so the panel ends at y = 303 where drawSoftkeys starts its bevel.
     */
    public static void drawMessageScreen(String text, boolean forceBackground) {
        Game.graphics.setColor(0);
        Game.graphics.drawRect(0, 0, Game.screenWidth - 1, Game.screenHeight - 1);
        Game.graphics.drawLine(0, Game.screenHeight - 2, Game.screenWidth, Game.screenHeight - 2);
        drawPanel(text, 1, 1, Game.screenWidth - 3, Game.screenHeight - 8 - bottomMargin, forceBackground);
    }

    /**
     * Walks the digits right to left, inserting a dot before every third one, then appends "$".
     * For 1234567 this gives "1.234.567$"; for -123 the loop yields "-.123", which the fix below
     * turns into "-123$".
     */
    public static String formatNumber(int number) {
        String numStr = String.valueOf(number);
        int digitCount = 0;
        String formatted = "";
        for (int ix = numStr.length() - 1; ix >= 0; ix--) {
            digitCount++;
            formatted = new StringBuffer().append(numStr.charAt(ix)).append(formatted).toString();
            if (digitCount == 3 && ix > 0) {
                digitCount = 0;
                formatted = new StringBuffer(".").append(formatted).toString();
            }
        }
        // drop a separator that ended up right after the minus sign
        if (formatted.length() > 2 && formatted.charAt(1) == '.' && formatted.charAt(0) == '-') {
            String suffix = formatted.substring(2);
            formatted = new StringBuffer("-").append(suffix).toString();
        }
        return new StringBuffer().append(formatted).append("$").toString();
    }

    public static void drawPanel(String title, int x, int y, int width, int height) {
        drawPanel(title, x, y, width, height, true);
    }

    /**
     * Draws a black rectangle, an inner coloured one and the bevel; a non-null title also adds the
     * header strip, corner image and key overlay, and a non-empty title is then written on the
     * header.
     */
    public static void drawPanel(String title, int x, int y, int width, int height, boolean showBackground) {
        if (showBackground) {
            tileImage(x, y, width, height, menuBackground);
        }
        Game.graphics.setColor(0);
        Game.graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        Game.graphics.setColor(colorFrameInner);
        Game.graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        drawBevelFrame(x, y, width, height);
        if (title != null) {
            tileImage(x + 2, y + 2, width - 3, 11, headerPattern);
            Game.graphics.setColor(colorFrameInner);
            Game.graphics.drawLine(x + 2, y + 14, (x + width) - 3, y + 14);
            Game.graphics.setColor(0);
            Game.graphics.drawLine(x + 1, y + 13, (x + width) - 2, y + 13);
            Game.graphics.drawImage(mainCorner, x, y, 20);

            // virtual key overlay, pressed or released state per key
            if (!Game.keyUpPressed) { Game.graphics.drawRegion(virtualKeysImage,   0,   5, 39, 19, 0, 75, 210, 3); };
            if (Game.keyUpPressed)  { Game.graphics.drawRegion(virtualKeysImage, 335, 139, 50, 38, 0, 75, 210, 3); };
            if (!Game.keyDownPressed) { Game.graphics.drawRegion(virtualKeysImage,   0,   5, 39, 19, 1, 75, 320, 3); };
            if (Game.keyDownPressed)  { Game.graphics.drawRegion(virtualKeysImage, 335, 139, 50, 38, 1, 75, 320, 3); };
            if (!Game.keyLeftPressed) { Game.graphics.drawRegion(virtualKeysImage,   0,   5, 39, 19, 4,  15, 265, 3); };
            if (Game.keyLeftPressed)  { Game.graphics.drawRegion(virtualKeysImage, 335, 139, 50, 38, 4,  15, 265, 3); };
            if (!Game.keyRightPressed) { Game.graphics.drawRegion(virtualKeysImage,   0,   5, 39, 19, 5, 135, 265, 3); };
            if (Game.keyRightPressed)  { Game.graphics.drawRegion(virtualKeysImage, 335, 139, 50, 38, 5, 135, 265, 3); };

            Game.graphics.drawRegion(virtualKeysImage,   0,   0, 22,  5, 0,  17, 342, 3);
            Game.graphics.drawRegion(virtualKeysImage,   0,   0, 22,  5, 2, 612, 290, 3);
            if (!Game.keySelectPressed) { Game.graphics.drawRegion(virtualKeysImage,   0,  88, 28, 25, 0,  20, 150, 3); };
            if (Game.keySelectPressed)  { Game.graphics.drawRegion(virtualKeysImage, 305, 150, 29, 27, 0,  20, 150, 3); };
            if (!Game.keyFirePressed) { Game.graphics.drawRegion(virtualKeysImage,   0,  24, 64, 64, 0, 575, 255, 3); };
            if (Game.keyFirePressed)  { Game.graphics.drawRegion(virtualKeysImage, 386, 114, 72, 72, 0, 575, 255, 3); };
        }
        if (title != null && !title.equals("")) {
            AssetLoader.drawString(title, x + 6, y + 1, 0);
        }
    }

    /**
     * Draws the corner sprite for the given state at its top-left, then the same virtual-key
     * overlay as drawPanel.
     */
    public static void drawCorner(int x, int y, boolean active) {

        Game.graphics.drawImage((active ? panelCornerActive : panelCornerInactive), x, y, 20);

        if (!Game.keyUpPressed) { Game.graphics.drawRegion(virtualKeysImage,   0,   5, 39, 19, 0, 75, 210, 3); };
        if (Game.keyUpPressed)  { Game.graphics.drawRegion(virtualKeysImage, 335, 139, 50, 38, 0, 75, 210, 3); };
        if (!Game.keyDownPressed) { Game.graphics.drawRegion(virtualKeysImage,   0,   5, 39, 19, 1, 75, 320, 3); };
        if (Game.keyDownPressed)  { Game.graphics.drawRegion(virtualKeysImage, 335, 139, 50, 38, 1, 75, 320, 3); };
        if (!Game.keyLeftPressed) { Game.graphics.drawRegion(virtualKeysImage,   0,   5, 39, 19, 4,  15, 265, 3); };
        if (Game.keyLeftPressed)  { Game.graphics.drawRegion(virtualKeysImage, 335, 139, 50, 38, 4,  15, 265, 3); };
        if (!Game.keyRightPressed) { Game.graphics.drawRegion(virtualKeysImage,   0,   5, 39, 19, 5, 135, 265, 3); };
        if (Game.keyRightPressed)  { Game.graphics.drawRegion(virtualKeysImage, 335, 139, 50, 38, 5, 135, 265, 3); };

        Game.graphics.drawRegion(virtualKeysImage,   0,   0, 22,  5, 0,  17, 342, 3);
        Game.graphics.drawRegion(virtualKeysImage,   0,   0, 22,  5, 2, 612, 290, 3);
        if (!Game.keySelectPressed) { Game.graphics.drawRegion(virtualKeysImage,   0,  88, 28, 25, 0,  20, 150, 3); };
        if (Game.keySelectPressed)  { Game.graphics.drawRegion(virtualKeysImage, 305, 150, 29, 27, 0,  20, 150, 3); };
        if (!Game.keyFirePressed) { Game.graphics.drawRegion(virtualKeysImage,   0,  24, 64, 64, 0, 575, 255, 3); };
        if (Game.keyFirePressed)  { Game.graphics.drawRegion(virtualKeysImage, 386, 114, 72, 72, 0, 575, 255, 3); };
    }

    public static void drawSoftkeys(String leftLabel, String rightLabel) {
        String label = leftLabel;
        drawSoftkeys(leftLabel, rightLabel, false);
    }

    /**
     * Starts a 5-step countdown; while it lasts, drawSoftkeys highlights the left label when this
     * flag is true and the right label when it is false.
     */
    public static void setLeftSoftkeyHighlight(boolean flag) {
        leftSoftkeyHighlight = flag;
        countdown = 5;
    }

    /**
     * Reports whether decrementCountdown has brought the countdown set by setLeftSoftkeyHighlight
     * down to zero or below.
     */
    public static boolean isCountdownDone() {
        if (countdown <= 0) {
            return true;
        }
        return false;
    }

    public static void decrementCountdown() {
        countdown--;
    }

    public static void setRightSoftkeyHighlight(boolean flag) {
        rightSoftkeyHighlight = flag;
    }

    /**
     * The trimmed text is passed to AssetLoader.nextLine with maxWidth - 2; if the returned line
     * differs from it, that line is drawn with "..." appended, otherwise the full trimmed text is
     * drawn.
     */
    public static void drawTrimmedText(String text, int x, int y, int maxWidth, int style) {
        String original = text;
        String trimmed = text.trim();
        String clipped = AssetLoader.nextLine(trimmed, maxWidth - 2, 0, true);
        AssetLoader.drawTextAnchored(clipped.equals(trimmed) ? trimmed : new StringBuffer().append(clipped).append("...").toString(), x, y, style, 17);
    }

    public static void drawSoftkeys2(String leftLabel, String rightLabel) {
        drawSoftkeys(leftLabel, rightLabel, false);
    }

    /**
     * The right and bottom lines are at x + width and y + height, so the frame covers width + 1 by
     * height + 1 pixels.
     */
    private static void drawBevelFrame(int x, int y, int width, int height) {
        Game.graphics.setColor(colorHighlight);
        Game.graphics.drawLine(x, y, x + width, y);
        Game.graphics.drawLine(x + width, y, x + width, y + height);
        Game.graphics.setColor(colorShadow);
        Game.graphics.drawLine(x, y, x, y + height);
        Game.graphics.drawLine(x, y + height, x + width, y + height);
    }

    public static void drawSoftkeys(String leftLabel, String rightLabel, boolean showSkip) {
        // The right highlight flag alone is enough to draw the left label highlighted, with no
        // countdown or empty-label check.
        boolean leftActive = (leftSoftkeyHighlight && countdown > 0 && !leftLabel.equals("")) || rightSoftkeyHighlight;
        boolean rightActive = (!leftSoftkeyHighlight && countdown > 0 && !rightLabel.equals(""));
        tileImage(3, Game.screenHeight - 15, Game.screenWidth - 5, 11, headerPattern);
        drawBevelFrame(1, (Game.screenHeight - 17), Game.screenWidth - 3, 14);
        Game.graphics.setColor(0);
        Game.graphics.drawRect(2, Game.screenHeight - 16, Game.screenWidth - 5, 12);
        AssetLoader.drawTextAnchored(leftLabel, 10, Game.screenHeight - 4, leftActive ? 6 : 1, 33);
        AssetLoader.drawTextAnchored(rightLabel, Game.screenWidth - 10, Game.screenHeight - 4, rightActive ? 4 : 1, 34);
        if (showSkip) {
            // Anchor 33 is bottom and horizontal center in Graphics, so the skip icon sits
            // centered just above the bottom edge.
            Game.graphics.drawImage(skipIcon, Game.screenWidth >> 1, Game.screenHeight - 5, 33);
        }
    }
}
