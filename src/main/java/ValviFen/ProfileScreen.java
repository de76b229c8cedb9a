/*
 * Shows a player's profile across three tabs held by a MedalList. Page 0 draws the player's face,
 * score, controls and an eleven-line statistics list; page 1 is the medal list; page 2 is a
 * ranking table built from LoginScreen arrays. paintScreen is called each frame with a held-key
 * mask and a scroll amount: it scrolls the active page, draws it and the softkeys, and draws the
 * message box last. handleKey routes single presses: tab changes, medal navigation, medal details
 * and the ranking action. Pages 0 and 2 each keep their own scroll offset, thumb and content size,
 * and drawRow and drawScrollBar choose between them by medalList.page.
 */
package ValviFen;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Profile screen with three tabs: personal statistics, medals and the ranking table.
 */
public final class ProfileScreen {
    private MedalList medalList;
    /**
     * True while messageBox is open; handleKey then consumes every key, and paintScreen draws the
     * box over the page.
     */
    private boolean messageShown;
    private MenuBox messageBox;
    /**
     * Label and value texts for the page 0 statistics, filled together by initLabels; the values
     * are captured as strings at that time, not when drawn.
     */
    private String[] labels;
    private String[] values;
    /**
     * Three-frame standing pose sheet; paintScreen picks a frame per tilt state.
     */
    private Sprite standingFrames;
    private Sprite standingLegs;
    private Sprite standingTorso;
    private Sprite logoSprite;
    private Image blackGlassesImage;
    private Image goldGlassesImage;
    /**
     * Top of the scrolling panel; content is clipped to the band from panelTop to panelTop +
     * panelHeight.
     */
    private int panelTop;
    private int panelHeight;
    private int marginX;
    private int contentWidth;
    private int contentHeight;
    /**
     * Thumb length in pixels for page 0, or 0 when the content fits, in which case no bar is
     * drawn.
     */
    private int scrollThumb;
    /**
     * Screen y of the top of page 0 content, kept between panelTop + panelHeight - contentHeight
     * and panelTop.
     */
    private int scrollOffset;
    /**
     * Loaded on the first draw of page 0 and kept afterwards.
     */
    private Image[] headerImages;
    private int statsTop;
    private int statsContentHeight;
    private int statsScrollThumb;
    private int statsScrollOffset;
    private int statsContentWidth;
    private Sprite medalSprite;
    private Sprite flagSprite;
    /**
     * Cached wrap of the help text that is shown when ranking data is missing.
     */
    private String[] wrappedHelp;
    /**
     * One text id per ranking entry, 15 in all; position i also selects statValue(i) and index i
     * in every LoginScreen array.
     */
    private final short[] stringIds = {
        70, 80, 71, 33, 158, 281, 287, 282, 31, 289,
        288, 283, 284, 32, 33
    };

    public ProfileScreen() {
        String[] tabs = new String[]{
            Game.texts.get(64), Game.texts.get(63), StringTable.getString(58)
        };
        medalList = new MedalList(tabs, Game.texts.get(64));
        messageShown = false;
        messageBox = new MenuBox(20, Game.screenHeight / 3, Game.screenWidth - 40);
        initLabels();
        panelTop = 35;
        marginX = 9;
        scrollOffset = panelTop;
        // The panel leaves 35 pixels above and 21 below; for example, a 320-pixel screen gives
        // 264.
        panelHeight = Game.screenHeight - panelTop - 16 - 5;
        contentWidth = Game.screenWidth - 2 * marginX;
        // Estimated height of page 0: fixed section headers, the face box, six extra text lines
        // and one line per label.
        contentHeight = 66 + FaceTables.BOX_HEIGHT + 4
                + 6 * (AssetLoader.getLineHeight() + 2)
                + labels.length * (AssetLoader.getLineHeight() + 2);
        scrollThumb = 0;
        if (contentHeight > panelHeight) {
            // The thumb is the visible fraction of the panel: with panelHeight 264 and content
            // 400, 264 / 400 * 264 = 174.24, truncated to 174. The content then narrows by 5
            // pixels to make room for the bar.
            scrollThumb = (int) ((float) panelHeight / contentHeight * panelHeight);
            contentWidth -= 5;
        }
        statsTop = panelTop;
        statsContentWidth = Game.screenWidth - 2 * marginX;
        // Each ranking entry takes at most a 22-pixel header plus three lines, as drawStats lays
        // it out; with 15 entries and 14-pixel lines that is 15 * 64 = 960.
        statsContentHeight = stringIds.length * (22 + 3 * AssetLoader.getLineHeight());
        statsScrollThumb = 0;
        if (statsContentHeight > panelHeight) {
            statsScrollThumb = (int) ((float) panelHeight / statsContentHeight * panelHeight);
            statsContentWidth -= 5;
        }
        statsScrollOffset = statsTop;
        Image medalImg = AssetLoader.loadImage("/Resource/interface/medals_on.HCi", true);
        // The medal and logo sheets use square frames as wide as the image is tall.
        medalSprite = new Sprite(medalImg, medalImg.getHeight(), medalImg.getHeight());
        Image flagImg = AssetLoader.loadImage("/Resource/interface/flaggen.HCi", true);
        flagSprite = new Sprite(flagImg, 16, 11);
        Image logosImg = AssetLoader.loadImage("/Resource/interface/logos_small.HCi", true);
        logoSprite = new Sprite(logosImg, logosImg.getHeight(), logosImg.getHeight());
        Image standImg;
        // Screens narrower than 240 pixels use the small pose images.
        if (Game.screenWidth < 240) {
            standImg = AssetLoader.loadImage("/Resource/interface/standing_small_0.HCi", true);
        } else {
            standImg = AssetLoader.loadImage("/Resource/interface/standing_0.HCi", true);
        }
        // The pose sheet holds three frames side by side, each anchored at its bottom-left corner
        // so they stand on a common baseline.
        standingFrames = new Sprite(standImg, standImg.getWidth() / 3, standImg.getHeight());
        standingFrames.defineReferencePixel(0, standingFrames.getHeight());
        Image legImg;
        if (Game.screenWidth < 240) {
            legImg = AssetLoader.loadImage("/Resource/interface/standing_small_1.HCi", true);
        } else {
            legImg = AssetLoader.loadImage("/Resource/interface/standing_1.HCi", true);
        }
        standingLegs = new Sprite(legImg);
        standingLegs.defineReferencePixel(0, standingLegs.getHeight());
        Image torsoImg;
        if (Game.screenWidth < 240) {
            torsoImg = AssetLoader.loadImage("/Resource/interface/standing_small_2.HCi", true);
        } else {
            torsoImg = AssetLoader.loadImage("/Resource/interface/standing_2.HCi", true);
        }
        standingTorso = new Sprite(torsoImg);
        // The torso is anchored at its top centre, so paintScreen positions it by its horizontal
        // middle.
        standingTorso.defineReferencePixel(standingTorso.getWidth() >> 1, 0);
    }

    /**
     * Releases the menu, the texts and the pose sprites, asking the medal list to clear its images
     * first.
     */
    public final void dispose() {
        if (medalList != null) {
            medalList.clearImages();
        }
        medalList = null;
        messageBox = null;
        labels = null;
        values = null;
        standingFrames = null;
        standingLegs = null;
        standingTorso = null;
        logoSprite = null;
    }

    /**
     * Fills eleven label/value pairs from the profile and GameState; since the values become
     * strings here, the figures shown change only when this runs again.
     */
    public final void initLabels() {
        // The screen is kept while the hub is open, so the medal rows are built again on each
        // later visit to show the levels reached since.
        if (labels != null) {
            medalList = new MedalList(medalList.tabIcons, Game.texts.get(64));
        }
        labels = new String[11];
        values = new String[11];
        labels[0] = Game.texts.get(77);
        // The rank name is a text whose id is 532 plus the profile's rank index.
        values[0] = Game.texts.get(532 + GameState.getProfile().rankIndex());
        labels[1] = Game.texts.get(290);
        values[1] = new StringBuffer().append(GameState.getProfile().experience()).toString();
        labels[2] = Game.texts.get(291);
        values[2] = new StringBuffer().append(GameState.getProfile().reputation()).toString();
        labels[3] = Game.texts.get(33);
        values[3] = new StringBuffer().append(GameState.raceCount()).toString();
        labels[4] = Game.texts.get(71);
        values[4] = new StringBuffer().append(GameState.winCount()).toString();
        labels[5] = Game.texts.get(282);
        values[5] = new StringBuffer().append(GameState.crashCount()).toString();
        labels[6] = Game.texts.get(280);
        values[6] = new StringBuffer().append(GameState.retryCount()).toString();
        labels[7] = Game.texts.get(287);
        values[7] = new StringBuffer().append(GameState.bestStreak()).toString();
        labels[8] = Game.texts.get(281);
        values[8] = new StringBuffer().append(GameState.topSpeed()).toString();
        labels[9] = Game.texts.get(283);
        values[9] = new StringBuffer().append(GameState.bonusCount).toString();
        labels[10] = Game.texts.get(284);
        values[10] = new StringBuffer().append(GameState.penaltyCount).toString();
    }

    /**
     * Returns whether the key was consumed; it returns false only for code 8192, and only when no
     * message is open.
     */
    public final boolean handleKey(int keyCode) {
        // confirming on the medal tab opens the details of the selected medal
        if ((keyCode == 256 || keyCode == 16384)
                && medalList.getPage() == 1 && !messageShown) {
            MenuRow item = (MenuRow) medalList.getSelected();
            // A medal not yet earned opens nothing, but the key is still consumed.
            if (ProfileData.medalLevels()[item.medalIndex] != 0) {
                // The detail text has a placeholder that is replaced by the threshold for the
                // row's level; for example, a row at level 2 uses medalThresholds[index][1].
                String message = GameState.replace(
                        Game.texts.get(782 + item.medalIndex),
                        new StringBuffer().append(ProfileData.medalThresholds[item.medalIndex][item.level - 1]).toString());
                // Five medals at level 2 add a header and one line per thing still missing: ores
                // not found, rare finds not found, entries not unlocked, items not active, and
                // items with no resets. Each is named from its own text range.
                if (item.medalIndex == 2 && item.level == 2) {
                    message = new StringBuffer().append(message).append("\n\n")
                            .append(Game.texts.get(134)).toString();
                    for (int i = 0; i < Game.oreFound.length; i++) {
                        if (!Game.oreFound[i]) {
                            message = new StringBuffer().append(message).append("\n- ")
                                    .append(Game.texts.get(i + 723)).toString();
                        }
                    }
                } else if (item.medalIndex == 3 && item.level == 2) {
                    message = new StringBuffer().append(message).append("\n\n")
                            .append(Game.texts.get(134)).toString();
                    for (int i = 0; i < Game.rareFound.length; i++) {
                        if (!Game.rareFound[i]) {
                            message = new StringBuffer().append(message).append("\n- ")
                                    .append(Game.texts.get(i + 734)).toString();
                        }
                    }
                } else if (item.medalIndex == 9 && item.level == 2) {
                    message = new StringBuffer().append(message).append("\n\n")
                            .append(Game.texts.get(134)).toString();
                    for (int i = 0; i < GameState.getUnlocked().length; i++) {
                        if (!GameState.getUnlocked()[i]) {
                            message = new StringBuffer().append(message).append("\n- ")
                                    .append(Game.texts.get(i + 701)).toString();
                        }
                    }
                } else if (item.medalIndex == 13 && item.level == 2) {
                    message = new StringBuffer().append(message).append("\n\n")
                            .append(Game.texts.get(134)).toString();
                    for (int i = 0; i < GameState.items.length; i++) {
                        if (!GameState.items[i].active) {
                            message = new StringBuffer().append(message).append("\n- ")
                                    .append(Game.texts.get(569 + GameState.items[i].itemIndex)).toString();
                        }
                    }
                } else if (item.medalIndex == 14 && item.level == 2) {
                    message = new StringBuffer().append(message).append("\n\n")
                            .append(Game.texts.get(134)).toString();
                    for (int i = 0; i < GameState.items.length; i++) {
                        if (GameState.items[i].resets == 0) {
                            message = new StringBuffer().append(message).append("\n- ")
                                    .append(Game.texts.get(569 + GameState.items[i].itemIndex)).toString();
                        }
                    }
                }
                MenuBox box = messageBox;
                // The box stays up until handleKey clears messageShown.
                messageBox.show(message, false);
                messageShown = true;
            }
            return true;
        }
        // Only code 256 on tab 1 or 2 closes the box, and every key is swallowed while it is open.
        if (messageShown) {
            if ((medalList.page == 1 || medalList.page == 2) && keyCode == 256) {
                messageShown = false;
            }
            return true;
        } else {
            // On the ranking tab, code 16384 shows a notice if no game has started; otherwise it
            // sets GameScreen.endingPending.
            if (medalList.page == 2 && keyCode == 16384) {
                if (!Game.gameStarted) {
                    messageBox.show(
                            Game.texts.get(257), false);
                    messageShown = true;
                } else {
                    GameScreen.endingPending = true;
                }
            }
            // Codes 4 and 32 change tab on every page; codes 2 and 64 move the selection only on
            // the medal tab.
            if (keyCode == 4) {
                medalList.moveLeft();
            }
            if (keyCode == 32) {
                medalList.moveRight();
            }
            if (medalList.page == 1) {
                if (keyCode == 2) {
                    medalList.moveUp();
                }
                if (keyCode == 64) {
                    medalList.moveDown();
                }
            }
            return keyCode != 8192;
        }
    }

    /**
     * Draws a 17-pixel section header with a two-tone frame and a corner across the active page's
     * content width, with the title inset 6 pixels.
     */
    private void drawRow(int rowY, String title) {
        int w = contentWidth;
        if (medalList.page == 2) {
            w = statsContentWidth;
        }
        Game.graphics.setColor(MenuPainter.colorShadow);
        Game.graphics.fillRect(marginX, rowY, w, 17);
        Game.graphics.setColor(0);
        Game.graphics.drawRect(marginX + 1, rowY + 1, w - 3, 16);
        Game.graphics.setColor(MenuPainter.colorFrameInner);
        Game.graphics.drawRect(marginX, rowY, w - 1, 18);
        MenuPainter.drawCorner(marginX, rowY, false);
        AssetLoader.drawString(title, marginX + 6, rowY + 4, 0);
    }

    /**
     * Returns the player's own figure for ranking entry idx, in the same order as stringIds; any
     * other index gives 0.
     */
    private static long statValue(int idx) {
        switch (idx) {
            case 0:
                return GameState.getPlayTime();
            case 1:
                return GameState.score;
            case 2:
                return GameState.winCount();
            case 3:
                return GameState.raceCount();
            case 4:
                return GameState.getStage();
            case 5:
                return GameState.topSpeed();
            case 6:
                return GameState.bestStreak();
            case 7:
                return GameState.crashCount();
            case 8:
                return GameState.secretsFound;
            case 9:
                return GameState.perfectRuns;
            case 10:
                return GameState.jumpCount;
            case 11:
                return GameState.bonusCount;
            case 12:
                return GameState.penaltyCount;
            case 13:
                return GameState.lapCount;
            case 14:
                return GameState.dailyCount;
            default:
                return 0L;
        }
    }

    /**
     * Ids at positions 8, 13 and 14 come from Strings, all others from Game.texts. Keep this
     * list in step with stringIds.
     */
    private String statName(int i) {
        if (i == 8 || i == 13 || i == 14) {
            return StringTable.getString(stringIds[i]);
        }
        return Game.texts.get(stringIds[i]);
    }

    /**
     * Draws the page 2 ranking table from LoginScreen's arrays, which are indexed like stringIds.
     * It needs ranks, labels, colors and levels all non-null; otherwise it shows a wrapped help
     * text instead.
     */
    private void drawStats() {
        if (LoginScreen.ranks == null || LoginScreen.labels == null
                || LoginScreen.colors == null || LoginScreen.levels == null) {
            // The wrapping is done once and cached.
            if (wrappedHelp == null) {
                wrappedHelp = AssetLoader.wrapText(StringTable.getString(55),
                        Game.screenWidth - 20);
            }
            AssetLoader.drawLines(wrappedHelp, 10, 40, 1);
            return;
        }
        int fh = AssetLoader.getLineHeight();
        Game.graphics.setColor(0);
        // Clipping to the panel keeps scrolled rows off the tabs and softkeys; the clip is reset
        // to the full screen at the end.
        Game.graphics.setClip(0, statsTop, Game.screenWidth, panelHeight);
        int y = statsScrollOffset;
        // Five spaces leave room at the start of a line for the medal or flag drawn over it.
        String indent = "     ";
        for (int i = 0; i < stringIds.length; i++) {
            int yy = y;
            // Rank 1 means the player leads, so the separate leader line is skipped.
            boolean equal = LoginScreen.ranks[i] == 1;
            // Ranks 1 to 3 get an indented title and a medal icon with frame rank - 1; for
            // example, rank 3 uses frame 2 and rank 4 gets no medal.
            if (LoginScreen.ranks[i] > 0 && LoginScreen.ranks[i] <= 3) {
                drawRow(yy, new StringBuffer().append(indent).append(statName(i)).toString());
                medalSprite.setFrame(LoginScreen.ranks[i] - 1);
                medalSprite.setPosition(15, yy + 2);
                medalSprite.paint(Game.graphics);
            } else {
                drawRow(yy, statName(i));
            }
            y += 22;
            // Leader line: the flag comes from keyMap[levels[i]], falling back to the sheet's last
            // frame when the index is out of range or the mapped value is negative. It is placed
            // just after the width of "1. ".
            if (!equal) {
                int k = LoginScreen.levels[i];
                if (k >= 0 && k < LoginScreen.keyMap.length) {
                    byte abyte2 = LoginScreen.keyMap[k];
                    if (abyte2 >= 0) {
                        flagSprite.setFrame(abyte2);
                    } else {
                        flagSprite.setFrame(flagSprite.getRawFrameCount() - 1);
                    }
                    int ix = marginX + 2;
                    flagSprite.setPosition(ix + AssetLoader.measureTextAt("1. ", 0), y);
                    flagSprite.paint(Game.graphics);
                } else {
                    flagSprite.setFrame(flagSprite.getRawFrameCount() - 1);
                    int ix = marginX + 2;
                    flagSprite.setPosition(ix + AssetLoader.measureTextAt("1. ", 0), y);
                    flagSprite.paint(Game.graphics);
                }
                // Entry 1 is number-formatted, and entry 0 is a time multiplied by 1000 before
                // formatting; the player's own time further down is passed unscaled.
                String s = new StringBuffer().append(LoginScreen.colors[i]).toString();
                if (i == 1) {
                    s = MenuPainter.formatNumber(LoginScreen.colors[i]);
                } else if (i == 0) {
                    s = AssetLoader.formatTime((long) (LoginScreen.colors[i] * 1000));
                }
                AssetLoader.drawTextAnchored(new StringBuffer("1. ").append(indent)
                        .append(LoginScreen.labels[i]).append(" (").append(s)
                        .append(")").toString(), marginX + 2, y, 1, 17);
                y += fh;
            }
            // Player line: the flag comes from keyMap[pendingAction] with the same fallback,
            // placed after the width of the player's own rank prefix, for example "12. ".
            int m = LoginScreen.pendingAction;
            if (LoginScreen.pendingAction >= 0 && m < LoginScreen.keyMap.length) {
                byte abyte1 = LoginScreen.keyMap[m];
                if (abyte1 >= 0) {
                    flagSprite.setFrame(abyte1);
                } else {
                    flagSprite.setFrame(flagSprite.getRawFrameCount() - 1);
                }
                flagSprite.setPosition(marginX + 2
                        + AssetLoader.measureTextAt(new StringBuffer()
                        .append(LoginScreen.ranks[i]).append(". ")
                        .toString(), 0), y);
                flagSprite.paint(Game.graphics);
            } else {
                flagSprite.setFrame(flagSprite.getRawFrameCount() - 1);
                flagSprite.setPosition(marginX + 2
                        + AssetLoader.measureTextAt(new StringBuffer()
                        .append(LoginScreen.ranks[i]).append(". ")
                        .toString(), 0), y);
                flagSprite.paint(Game.graphics);
            }
            // The player's figure comes from statValue with the same formatting as the leader's.
            // Its line uses style 2 and advances y by two lines, so each entry takes 22 pixels
            // plus 2 or 3 lines.
            String s = new StringBuffer().append(statValue(i)).toString();
            if (i == 1) {
                s = MenuPainter.formatNumber((int) statValue(i));
            } else if (i == 0) {
                s = AssetLoader.formatTime(statValue(i));
            }
            AssetLoader.drawTextAnchored(new StringBuffer()
                    .append(LoginScreen.ranks[i]).append(". ").append(indent)
                    .append(LoginScreen.login).append(" (").append(s)
                    .append(")").toString(), marginX + 2, y, 2, 17);
            y += fh << 1;
        }
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawScrollBar();
    }

    /**
     * Uses page 2's metrics on page 2 and page 0's otherwise, and draws nothing when that thumb is
     * 0.
     */
    private void drawScrollBar() {
        int w = contentWidth;
        int h = contentHeight;
        int off = scrollOffset;
        int thumb = scrollThumb;
        if (medalList.page == 2) {
            w = statsContentWidth;
            h = statsContentHeight;
            off = statsScrollOffset;
            thumb = statsScrollThumb;
        }
        if (thumb > 0) {
            // Maps scroll distance to track space: off = panelTop gives 0, while the lowest
            // offset, panelTop + panelHeight - h, gives panelHeight - thumb, so the thumb ends at
            // the bottom.
            int y = (int) ((float) (panelTop - off)
                    / (h - panelHeight) * (panelHeight - thumb));
            Game.graphics.setColor(MenuPainter.colorFrameInner);
            Game.graphics.drawLine(marginX + w + 3, panelTop, marginX + w + 3,
                    panelTop + panelHeight - 1);
            Game.graphics.setColor(-35072);
            Game.graphics.fillRect(marginX + w + 2, panelTop + y, 3, thumb);
            Game.graphics.setColor(-4827904);
            Game.graphics.drawLine(marginX + w + 2, panelTop + 1 + y,
                    marginX + w + 2, panelTop + thumb - 2 + y);
            Game.graphics.drawLine(marginX + w + 2, panelTop + thumb - 1 + y,
                    marginX + w + 3, panelTop + thumb - 1 + y);
            Game.graphics.setColor(-11520);
            Game.graphics.drawLine(marginX + w + 3, panelTop + 1 + y,
                    marginX + w + 3, panelTop + thumb - 2 + y);
            Game.graphics.setColor(MenuPainter.colorFrameInner);
        }
    }

    /**
     * Bits 2 and 64 of keyPressed scroll by direction / 8 pixels per call; for example, a
     * direction of 40 moves 5 pixels.
     */
    public final void paintScreen(int keyPressed, int direction) {
        MenuPainter.drawBackground();
        medalList.drawMenu();
        if (medalList.page == 0) {
            if (scrollThumb > 0) {
                if ((keyPressed & 2) != 0) {
                    // Scrolling up raises the offset but never past panelTop, where the top of the
                    // content shows.
                    scrollOffset += direction / 8;
                    if (scrollOffset > panelTop) {
                        scrollOffset = panelTop;
                    }
                }
                if ((keyPressed & 64) != 0) {
                    scrollOffset -= direction / 8;
                    // Scrolling down stops once the bottom of the content meets the bottom of the
                    // panel.
                    if (scrollOffset + contentHeight < panelTop + panelHeight) {
                        scrollOffset = panelTop + panelHeight - contentHeight;
                    }
                }
            }
            ProfileScreen self = this;
            int fh = AssetLoader.getLineHeight();
            Game.graphics.setColor(0);
            Game.graphics.setClip(0, panelTop, Game.screenWidth, panelHeight);
            int y = scrollOffset;
            drawRow(y, Game.texts.get(819));
            y += 22;
            if (headerImages == null) {
                // The face images load on the first draw and are kept.
                headerImages = FaceTables.loadFaceImages(AssetCatalog.layoutRow0);
            }
            FaceTables.drawFaceFrame(headerImages, marginX, y, 20);
            // Golden glasses take precedence over black ones, and each overlay image loads the
            // first time it is needed.
            if (ProfileData.hasGoldenGlasses()) {
                if (goldGlassesImage == null) {
                    goldGlassesImage = AssetLoader.loadImage("/Resource/interface/faces/Brille_golden.HCi", true);
                }
                Game.graphics.drawImage(goldGlassesImage, marginX + 1, y + 1, 20);
            } else if (ProfileData.hasBlackGlasses()) {
                if (blackGlassesImage == null) {
                    blackGlassesImage = AssetLoader.loadImage("/Resource/interface/faces/Brille_schwarz.HCi", true);
                }
                Game.graphics.drawImage(blackGlassesImage, marginX + 1, y + 1, 20);
            }
            AssetLoader.drawTextAnchored(Game.texts.get(80),
                    marginX + FaceTables.BOX_WIDTH + 4, y, 1, 17);
            // Score, stage and play time are right-aligned at the content edge beside the face
            // box.
            AssetLoader.drawTextAnchored(MenuPainter.formatNumber(GameState.score), marginX + contentWidth, y, 6, 18);
            y += fh + 2;
            AssetLoader.drawTextAnchored(Game.texts.get(158),
                    marginX + FaceTables.BOX_WIDTH + 4, y, 1, 17);
            AssetLoader.drawTextAnchored(new StringBuffer().append(GameState.getStage()).toString(),
                    marginX + contentWidth, y, 1, 18);
            y += fh + 2;
            AssetLoader.drawTextAnchored(Game.texts.get(70), marginX
                    + FaceTables.BOX_WIDTH + 4, y, 1, 17);
            AssetLoader.drawTextAnchored(AssetLoader.formatHoursMinutes(GameState.getPlayTime()),
                    marginX + contentWidth, y, 1, 18);
            // y is recomputed from scrollOffset rather than from the text lines, so the next
            // section starts just below the face box whatever the line height.
            y = scrollOffset + 18 + 4 + FaceTables.BOX_HEIGHT + 4;
            drawRow(y, Game.texts.get(298));
            y += 26;
            Joystick joy = GameState.getJoystick();
            // Two rows, one per joystick axis i; each shows the pair of directions 0/1 or 2/3, one
            // on the left and one on the right.
            for (int i = 0; i < 2; i++) {
                int rowX = self.marginX + 6;
                self.logoSprite.setFrame(i == 0 ? 0 : 2);
                self.logoSprite.setPosition(rowX, y);
                self.logoSprite.paint(Game.graphics);
                rowX += self.logoSprite.getHeight() + 4;
                AssetLoader.drawString(Game.texts.get(i == 0 ? 229 : 231),
                        rowX, y + AssetLoader.getLineHeight() + self.standingTorso.getHeight(), 1);
                self.standingFrames.setTransform(0);
                // Pose frame 0 is used when tilted toward the direction, 1 when tilted away, and 2
                // otherwise.
                self.standingFrames.setFrame(
                        joy.isTiltedToward(i == 0 ? 0 : 2) ? 0 : (joy.isTiltedAway(i == 0 ? 0 : 2) ? 1 : 2));
                self.standingFrames.setRefPixelPosition(rowX,
                        y + self.standingFrames.getHeight());
                self.standingFrames.paint(Game.graphics);
                rowX += self.standingFrames.getWidth() + 1;
                self.standingLegs.setTransform(0);
                self.standingLegs.setRefPixelPosition(rowX,
                        y + self.standingFrames.getHeight());
                self.standingLegs.paint(Game.graphics);
                rowX = self.marginX + self.contentWidth - 2;
                self.logoSprite.setFrame(i == 0 ? 1 : 3);
                self.logoSprite.setPosition(rowX - self.logoSprite.getHeight(), y);
                self.logoSprite.paint(Game.graphics);
                rowX -= 4 + self.logoSprite.getHeight();
                AssetLoader.drawTextAnchored(Game.texts.get(i == 0 ? 230 : 232),
                        rowX, y + AssetLoader.getLineHeight() + self.standingTorso.getHeight(), 1, 18);
                // Transform 2 mirrors the sprite, so the right-hand pose faces the other way.
                self.standingFrames.setTransform(2);
                self.standingFrames.setFrame(
                        joy.isTiltedToward(i == 0 ? 1 : 3) ? 0 : (joy.isTiltedAway(i == 0 ? 1 : 3) ? 1 : 2));
                self.standingFrames.setRefPixelPosition(rowX,
                        y + self.standingFrames.getHeight());
                self.standingFrames.paint(Game.graphics);
                rowX -= self.standingFrames.getWidth() + 1;
                self.standingLegs.setTransform(2);
                self.standingLegs.setRefPixelPosition(rowX,
                        y + self.standingFrames.getHeight());
                self.standingLegs.paint(Game.graphics);
                // The torso is centred on the screen and shifted by the axis value, read as a
                // percentage of the pose width plus a 1-pixel gap plus the legs width. For
                // example, axis 50 with widths 20 and 30 gives 0.5 * 51 = 25.5, truncated to 25
                // pixels left; a negative value moves it right.
                int tx = (Game.screenWidth >> 1) - (int) (joy.getAxis(i == 0 ? 0 : 1) / 100.0F * (self.standingFrames.getWidth() + 1 + self.standingLegs.getWidth()));
                self.standingTorso.setRefPixelPosition(tx,
                        y + self.standingFrames.getHeight());
                self.standingTorso.paint(Game.graphics);
                y += 3 * AssetLoader.getLineHeight() + 4;
            }
            self.drawRow(y, Game.texts.get(299));
            y += 22;
            // The eleven pairs from initLabels are drawn with labels at the left margin and values
            // at the content edge.
            for (int i = 0; i < self.labels.length; i++) {
                AssetLoader.drawTextAnchored(self.labels[i], self.marginX + 2, y, 1, 17);
                AssetLoader.drawTextAnchored(self.values[i],
                        self.marginX + self.contentWidth, y, 0, 18);
                y += fh + 2;
            }
            Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            self.drawScrollBar();
        } else if (medalList.page == 2) {
            // Page 2 scrolls the same way, using its own offset and sizes.
            if (statsScrollThumb > 0) {
                if ((keyPressed & 2) != 0) {
                    statsScrollOffset += direction / 8;
                    if (statsScrollOffset > statsTop) {
                        statsScrollOffset = statsTop;
                    }
                }
                if ((keyPressed & 64) != 0) {
                    statsScrollOffset -= direction / 8;
                    if (statsScrollOffset + statsContentHeight < statsTop + panelHeight) {
                        statsScrollOffset = statsTop + panelHeight - statsContentHeight;
                    }
                }
            }
            drawStats();
        }
        // On the medal tab the left softkey is shown only for an earned medal; the ranking tab
        // shows its action there, and every tab shows the same right label.
        if (medalList.getPage() == 1) {
            String softLabel = ((MenuRow) medalList.getSelected()).level > 0 ? Game.texts.get(212) : "";
            MenuPainter.drawSoftkeys(softLabel, Game.texts.get(65));
        } else if (medalList.getPage() == 2) {
            MenuPainter.drawSoftkeys(StringTable.getString(61), Game.texts.get(65));
        } else {
            MenuPainter.drawSoftkeys("", Game.texts.get(65));
        }
        // The message box is drawn last so that it covers the page.
        if (messageShown) {
            messageBox.paint();
        }
    }
}
