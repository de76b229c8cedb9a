/*
 * Draws the in-flight heads-up display and runs a four-direction quick menu wheel over it. The
 * constructor loads the images and fills two 5x4 tables from the player's ship, hotkeyLabels and
 * hotkeyState, in which an empty label marks a slot that cannot be chosen. Each frame the caller
 * runs paintHud for controls, panels, bars, icons and the timed message queue, and updateWheel
 * while the wheel is up. handleKey moves the wheel through opening, shown and closed states; both
 * painters read those states. Messages enter a fixed array through setStatusMessage and
 * queueMessage and scroll out on a timer, and a use request is raised here for the caller to poll
 * and clear.
 */
package ValviFen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Most state is per instance, but lastMenuAction and selectedItemSlot are static, so the last
 * order and the last chosen item slot carry over to any new HudOverlay.
 */
public final class HudOverlay
{
    /**
     * Rows are indexed by wheelMode: row 0 holds the main wheel, row 1 the item list and row 3 the
     * orders, each with four directions. handleKey treats an empty string as "slot disabled", so
     * entries must never be null.
     */
    private String[][] hotkeyLabels;
    /**
     * Each entry is 0 or 1 and is used directly as the quickMenuSprite frame for that slot in
     * updateWheel; frame 2 is reserved for the highlighted slot.
     */
    private byte[][] hotkeyState;
    /**
     * The order code last sent from the orders wheel: 2, 4, 3 or 1 for the up, right, down and
     * left keys, and 0 for any other key.
     */
    private static int lastMenuAction;
    /**
     * The 1-based wheel slot of the item last picked in the item wheel. The static initializer
     * sets it to -1, and paintHud shows the selected item only when it is above 0.
     */
    private static int selectedItemSlot;
    /**
     * Derived from screen width in loadResources; for a 640-pixel screen baseX is 299 and baseY
     * 313.
     */
    private int baseX;
    private int baseY;
    /**
     * Drawn beside the right-hand and left-hand bars; releaseImages drops both references.
     */
    private Image rightIcon;
    private Image leftIcon;
    private Sprite iconSprite;
    private Sprite crosshairSprite;
    private Sprite quickMenuSprite;
    private Image barEmptyImage;
    private Image barFullImage;
    private Sprite upperLeftPanel;
    private Sprite lowerLeftPanel;
    private Sprite digitSprite;
    private Image shipIcon;
    public Image itemsImage;
    private Image logoImage;
    private int flashTimer;
    private String message;
    private String popupText;
    private boolean hasPrimary;
    private boolean hasSecondary;
    private boolean hasHealth;
    private boolean hasAlarm;
    /**
     * The energy value seen on the previous paintHud call; a drop below it resets flashTimer.
     */
    private int lastHitValue;
    /**
     * When false, paintHud draws nothing at all.
     */
    public boolean visible;
    private boolean popupActive;
    /**
     * Returned by handleKey; true from the moment the wheel starts opening until an action or
     * toggle closes it.
     */
    private boolean wheelOpen;
    /**
     * Selects the row of hotkeyLabels and hotkeyState in use: 0 for the main wheel, 1 for items, 3
     * for orders.
     */
    private int wheelMode;
    /**
     * Highlighted direction, 1 up, 2 right, 3 down, 4 left, matching slot index i = wheelSlot - 1
     * in updateWheel; 0 means nothing is highlighted.
     */
    private int wheelSlot;
    private int iconSize;
    private boolean pendingBanner;
    /**
     * The wheel has three phases: wheelOpening while the crosshair animates, wheelShown while the
     * slots are laid out and accept keys, and wheelAnimating for the short fly-in drawn by
     * paintHud after the wheel closes.
     */
    private boolean wheelOpening;
    private boolean wheelShown;
    private boolean wheelAnimating;
    /**
     * Millisecond accumulator shared by two phases: crosshair frame stepping in updateWheel and
     * the 1500 ms post-close animation in paintHud, so each phase resets it on entry.
     */
    private int animTime;
    /**
     * Current distance of the four slots from the screen centre; it starts beyond the screen edge
     * and shrinks each frame to its resting value.
     */
    private int wheelRadius;
    /**
     * Offset of the chosen slot icon from the centre during the post-close animation; it counts
     * down to 0.
     */
    private int wheelDistance;
    /**
     * Snapshot of getSlots(1) taken by refreshItemLabels; paintHud indexes it with
     * selectedItemSlot - 1.
     */
    private ItemStack[] weapons;
    /**
     * Holds one or two items, or is null when the ship has neither; the first item found always
     * sits at index 0.
     */
    private ItemStack[] quickItems;
    /**
     * Index 0 is the line scrolling away, index 1 the line on display, and later indices wait
     * their turn; addMessage writes only from index 1 up.
     */
    private MenuRow[] messages;
    private int messageTimer;
    private boolean hasMessages;
    /**
     * 0 while a message is still; from 1 up to FACE_HEIGHT - 2 while the list slides up one pixel
     * per frame.
     */
    private int messageSlide;
    private boolean useRequested;
    private Image virtualKeysImage;
    private Image alarmsImage;

    
    
    public HudOverlay()
    {
        // Every label starts as an empty string so the .equals("") tests in handleKey work even
        // for rows loadResources does not fill.
        this.hotkeyLabels = new String[][]{ { "", "", "", "" }, { "", "", "", "" }, { "", "", "", "" }, { "", "", "", "" }, { "", "", "", "" } };
        this.popupText = "";
        this.loadResources();
    }
    
    /**
     * Runs only while itemsImage is still null, so repeated calls load nothing twice. Any
     * exception is printed, and the fields not yet assigned keep their default values.
     */
    private void loadResources() {
        try {
            if (this.itemsImage == null) {
                this.messages = new MenuRow[29];
                if (this.shipIcon == null) {
                    this.shipIcon = AssetLoader.loadImage("/Resource/interface/hud_hull_alarm_shipicon.HCi", true);
                }
                this.itemsImage = AssetLoader.loadImage("/Resource/interface/items.HCi", true);
                // The digit sheet is cut into 13x12 frames, one per digit, as drawDigit indexes
                // them.
                this.digitSprite = new Sprite(AssetLoader.loadImage("/Resource/interface/hud_hull_alarm_numbers.HCi", true), 13, 12);
                AssetLoader.loadImage("/Resource/interface/hud_hull_alarm.HCi", true);
                this.rightIcon = AssetLoader.loadImage("/Resource/interface/empty.HCi", true);
                this.leftIcon = AssetLoader.loadImage("/Resource/interface/empty.HCi", true);
                this.barEmptyImage = AssetLoader.loadImage("/Resource/interface/hud_hull_bar_empty_png24.HCi", true);
                this.barFullImage = AssetLoader.loadImage("/Resource/interface/hud_hull_bar_full_png24.HCi", true);
                AssetLoader.loadImage("/Resource/interface/hud_hull_bar_hit_png24.HCi", true);
                final Image loadImage2 = AssetLoader.loadImage("/Resource/interface/hud_panel_upper_left_png24.HCi", true);
                this.upperLeftPanel = new Sprite(loadImage2);
                final Image loadImage3 = AssetLoader.loadImage("/Resource/interface/hud_panel_lower_left_png24.HCi", true);
                this.lowerLeftPanel = new Sprite(loadImage3);
                final Image loadImage4 = AssetLoader.loadImage("/Resource/interface/hud_icons.HCi", true);
                // The icon sheet is a row of square frames whose side equals the image height, so
                // iconSize is both frame width and height.
                this.iconSize = loadImage4.getHeight();
                this.iconSprite = new Sprite(loadImage4, this.iconSize, this.iconSize);
                final Image loadImage5 = AssetLoader.loadImage("/Resource/interface/quickmenu_crosshair_anim.HCi", true);
                virtualKeysImage = AssetLoader.loadImage("/Resource/controls/virtual_keys.png", false);
                // Centre reference pixels let updateWheel and paintHud place the crosshair and
                // slot sprites by their centres with setRefPixelPosition.
                this.crosshairSprite = new Sprite(loadImage5, loadImage5.getHeight(), loadImage5.getHeight());
                this.crosshairSprite.defineReferencePixel(this.crosshairSprite.getWidth() >> 1, this.crosshairSprite.getHeight() >> 1);
                final Image loadImage6 = AssetLoader.loadImage("/Resource/interface/quickmenu.HCi", true);
                this.quickMenuSprite = new Sprite(loadImage6, loadImage6.getHeight(), loadImage6.getHeight());
                this.quickMenuSprite.defineReferencePixel(this.quickMenuSprite.getWidth() >> 1, this.quickMenuSprite.getHeight() >> 1);
                alarmsImage = AssetLoader.loadImage("/Resource/interface/hud_alarms.HCi", true);
                this.baseX = Game.screenWidth / 2 - 21;
                this.baseY = this.baseX + 14;
                final int n = this.baseY;
                final int n2 = Game.screenWidth;
                // These four flags fix which HUD parts paintHud draws for this ship: the boost
                // icon, the right bar, the left bar and the alarm icon; hasAlarm and hasPrimary
                // also gate status codes 1 to 4.
                this.hasPrimary = GameState.getShip().findByFunction(9) != null;
                this.hasSecondary = GameState.getShip().getHull() > 0;
                this.hasHealth = GameState.getShip().findByFunction(8) != null;
                this.hasAlarm = GameState.getShip().getUsedSlotCount(0) > 0;
                this.hotkeyState = new byte[5][4];
                // The main wheel's up slot is enabled when any entry in getSlots(1) is non-null; a
                // null array counts as empty.
                final ItemStack[] slots = GameState.getShip().getSlots(1);
                boolean b = true;
                if (slots != null) {
                    for (int i = 0; i < slots.length; ++i) {
                        if (slots[i] != null) {
                            b = false;
                        }
                    }
                }
                if (!b) {
                    this.hotkeyState[0][0] = 1;
                    // The item row is filled only when the ship has at least one item, which keeps
                    // weapons non-null for the later lookups.
                    this.refreshItemLabels();
                    this.hotkeyLabels[0][0] = Game.texts.get(124);
                }
                else {
                    this.hotkeyLabels[0][0] = "";
                    this.hotkeyState[0][0] = 0;
                }
                final ItemStack item = GameState.getShip().findByFunction(21);
                final ItemStack item2 = GameState.getShip().findByFunction(18);
                if (item != null || item2 != null) {
                    // Sized to the number of quick items found, 2 when both exist and 1 otherwise.
                    this.quickItems = new ItemStack[((item != null && item2 != null) ? 2 : 1)];
                }
                else {
                    this.quickItems = null;
                }
                // Next free index in quickItems, so item2 lands at index 0 when item is missing
                // and at index 1 when both are present.
                int n3 = 0;
                if (item != null) {
                    this.hotkeyState[0][1] = 1;
                    // Item names use text index 569 plus the item type id; queueMessage uses the
                    // same offset.
                    this.hotkeyLabels[0][1] = Game.texts.get(569 + item.getTypeId());
                    ++n3;
                    this.quickItems[0] = item;
                }
                else {
                    this.hotkeyState[0][1] = 0;
                    this.hotkeyLabels[0][1] = "";
                }
                if (item2 != null) {
                    this.hotkeyState[0][3] = 1;
                    this.hotkeyLabels[0][3] = Game.texts.get(569 + item2.getTypeId());
                    this.quickItems[n3] = item2;
                }
                else {
                    this.hotkeyState[0][3] = 0;
                    this.hotkeyLabels[0][3] = "";
                }
                // Hired wingmen (the party) enable main-wheel slot 3 and all four order slots.
                if (GameState.partyNames != null) {
                    this.hotkeyState[0][2] = 1;
                    this.hotkeyState[3][0] = 1;
                    this.hotkeyState[3][1] = 1;
                    this.hotkeyState[3][2] = 1;
                    this.hotkeyState[3][3] = 1;
                    this.hotkeyLabels[0][2] = Game.texts.get(146);
                    this.hotkeyLabels[3][0] = Game.texts.get(147);
                    this.hotkeyLabels[3][1] = Game.texts.get(148);
                    this.hotkeyLabels[3][2] = Game.texts.get(149);
                    this.hotkeyLabels[3][3] = Game.texts.get(151);
                }
                else {
                    this.hotkeyLabels[0][2] = "";
                }
                // Resets popup, wheel and use-request state, and makes the HUD visible.
                this.popupText = "";
                this.popupActive = false;
                this.wheelOpen = false;
                this.visible = true;
                this.useRequested = false;
            }
            
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Rebuilds row 1 from up to four ship slots as "name(quantity)". A slot with quantity 0 gets
     * an empty label, so handleKey refuses it, but only a null slot resets its state to 0; slots
     * past the array end keep their previous state.
     */
    private void refreshItemLabels() {
        this.weapons = GameState.getShip().getSlots(1);
        final ItemStack[] weapons = this.weapons;
        for (int i = 0; i < this.hotkeyLabels[1].length; ++i) {
            if (i < weapons.length && weapons[i] != null && weapons[i].getQuantity() > 0) {
                this.hotkeyState[1][i] = 1;
                this.hotkeyLabels[1][i] = weapons[i].toString() + "(" + weapons[i].getQuantity() + ")";
            }
            else {
                if (i < weapons.length && weapons[i] == null) {
                    this.hotkeyState[1][i] = 0;
                }
                this.hotkeyLabels[1][i] = "";
            }
        }
    }
    
    public final void releaseImages() {
        this.leftIcon = null;
        this.rightIcon = null;
    }
    
    /**
     * Draws message rows 0 to 3, each FACE_HEIGHT - 2 pixels apart, starting 25 pixels down and
     * shifted up by messageSlide. The clip is a band two rows high, from n + 25 down, so only rows
     * 1 and 2 show while the list slides.
     */
    private void drawMessages() {
        final int y = 25 - this.messageSlide;
        final int n = FaceTables.FACE_HEIGHT - 2;
        // The slide advances one pixel per drawn frame until it reaches the row spacing; for
        // FACE_HEIGHT 20 it runs from 1 to 18, at which point row 2 sits where row 1 was.
        if (this.messageSlide > 0 && this.messageSlide < n) {
            ++this.messageSlide;
        }
        Game.graphics.setClip(0, n + 25, Game.screenWidth, n << 1);
        for (int i = 0; i < 4; ++i) {
            final MenuRow row;
            if ((row = this.messages[i]) != null) {
                final boolean b = row.icon != null;
                if (b) {
                    // Rows with an icon are centred half a face box to the right, and the face
                    // image is drawn just left of the text's measured half-width.
                    final int n2 = (Game.screenWidth >> 1) + FaceTables.BOX_WIDTH / 2;
                    final String s = row.text;
                    FaceTables.drawFacePart(row.iconIndex, row.icon, n2 - (AssetLoader.measureTextAt(row.text, 0) >> 1) - 5, y + i * n - 2, 24);
                }
                // The style argument is 0 or 2, chosen by row.state, for row 1 and, once the slide
                // has finished, for row 2; every other row uses style 1.
                AssetLoader.drawTextAnchored(row.text, (Game.screenWidth >> 1) + (b ? (FaceTables.BOX_WIDTH / 2 - 5) : 0), y + i * n, (i != 1 && (i != 2 || this.messageSlide != n)) ? 1 : ((row.state == 1) ? 2 : 0), 24);
            }
        }
        // Restores the full-screen clip so later drawing is not cut to the message band.
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }
    
    /**
     * Places the row in the first empty slot from index 1. When all 28 slots are taken, the row is
     * dropped without notice. Duplicates are checked by setStatusMessage and not here.
     */
    private void addMessage(final MenuRow row) {
        for (int i = 1; i < this.messages.length; ++i) {
            if (this.messages[i] == null) {
                this.messages[i] = row;
                this.hasMessages = true;
                break;
            }
        }
    }
    
    /**
     * Advances the message clock by n milliseconds. After 2000 ms the slide starts; after 4000 ms
     * the array shifts down one place, the old index 1 becomes index 0, and timer and slide reset.
     * At 50 ms per frame the slide begins after 41 frames and the shift comes on frame 81.
     */
    private void updateMessages(final int n) {
        this.messageTimer += n;
        if (this.messageTimer <= 4000) {
            if (this.messageSlide == 0 && this.messageTimer > 2000) {
                this.messageSlide = 1;
            }
        }
        else {
            this.messageTimer = 0;
            for (int i = 1; i < this.messages.length; ++i) {
                this.messages[i - 1] = this.messages[i];
            }
            // After the shift, an empty index 1 means nothing is waiting, so paintHud stops
            // updating and drawing messages.
            if (this.messages[1] == null) {
                this.hasMessages = false;
            }
            this.messageSlide = 0;
        }
    }
    
    /**
     * Maps a status code from 1 to 24 to a text and queues it unless an identical text is already
     * waiting. Codes 1 to 4 return early without queuing when the ship lacks the alarm or boost
     * flag. A code outside the list reuses the previous message text.
     */
    public final void setStatusMessage(final int n, final PlayerController player) {
        switch (n) {
            case 1: {
                if (!this.hasAlarm) {
                    return;
                }
                this.message = Game.texts.get(13) + " " + Game.texts.get(15);
                break;
            }
            case 2: {
                if (!this.hasAlarm) {
                    return;
                }
                this.message = Game.texts.get(13) + " " + Game.texts.get(16);
                break;
            }
            case 3: {
                if (!this.hasPrimary || !player.isCountdownActive()) {
                    return;
                }
                this.message = Game.texts.get(154);
                break;
            }
            case 4: {
                if (!this.hasPrimary) {
                    return;
                }
                this.message = Game.texts.get(155);
                break;
            }
            case 5: {
                this.message = Game.texts.get(292) + " " + Game.texts.get(15);
                break;
            }
            case 6: {
                this.message = Game.texts.get(292) + " " + Game.texts.get(16);
                break;
            }
            case 7: {
                this.message = Game.texts.get(276);
                break;
            }
            case 8: {
                this.message = Game.texts.get(263);
                break;
            }
            case 9: {
                this.message = Game.texts.get(264);
                break;
            }
            case 10: {
                this.message = Game.texts.get(270) + ": " + GameState.getStation().getName() + " " + Game.texts.get(40);
                break;
            }
            case 11: {
                this.message = Game.texts.get(270) + ": " + Game.texts.get(274);
                break;
            }
            case 12: {
                this.message = Game.texts.get(270) + ": " + Game.texts.get(271);
                break;
            }
            case 13: {
                this.message = Game.texts.get(270) + ": " + Game.texts.get(272);
                break;
            }
            case 14: {
                this.message = Game.texts.get(270) + ": " + Game.texts.get(273);
                break;
            }
            case 15: {
                this.message = Game.texts.get(270) + ": " + Game.texts.get(269);
                break;
            }
            case 16: {
                this.message = Game.texts.get(147);
                break;
            }
            case 17: {
                this.message = Game.texts.get(148);
                break;
            }
            case 18: {
                this.message = Game.texts.get(149);
                break;
            }
            case 19: {
                // Uses the current left-order label; handleKey calls this before toggling that
                // label, so the message shows the label as it was.
                this.message = this.hotkeyLabels[3][3];
                break;
            }
            case 20: {
                this.message = Game.texts.get(265);
                break;
            }
            case 21: {
                this.message = Game.texts.get(254);
                break;
            }
            case 22: {
                this.message = Game.texts.get(266);
                break;
            }
            case 23: {
                this.message = Game.texts.get(267);
                break;
            }
            case 24: {
                this.message = Game.texts.get(268);
                break;
            }
        }
        // The duplicate check covers indices 1 and up, so text that is just scrolling out at index
        // 0 can be queued again.
        if (!this.hasMessage(this.message)) {
            this.addMessage(new MenuRow(this.message));
            final String message = this.message;
            AssetLoader.measureTextAt(this.message, 0);
        }
    }
    
    /**
     * Scans from the last index down to 1; index 0 is excluded on purpose to match addMessage.
     */
    private boolean hasMessage(final String s) {
        for (int i = this.messages.length - 1; i > 0; --i) {
            if (this.messages[i] != null && this.messages[i].text.equals(s)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * paintHud draws the banner on its next call and clears the flag.
     */
    public final void requestBanner() {
        this.pendingBanner = true;
    }
    
    /**
     * Builds a message for an item with type id n and quantity n2. If b is set, a fixed template
     * gets its name and quantity placeholders filled. Otherwise, popupActive queues a state-1 row
     * with fixed text, n2 <= 0 queues nothing, and the other flags choose the wording. The row's
     * icon is the item face n.
     */
    public final void queueMessage(final int n, final int n2, final boolean popupActive, final boolean b, final boolean b2, final boolean b3) {
        this.popupActive = popupActive;
        MenuRow row;
        if (b) {
            this.popupText = Game.texts.get(261);
            // The name placeholder is filled with text 569+116 when the current message type is 3,
            // and with 569+117 otherwise.
            this.popupText = GameState.replace(this.popupText, Game.texts.get(569 + ((GameState.getCurrentMessage().getType() == 3) ? 116 : 117)), "#N");
            // The quantity placeholder is always replaced by "1".
            this.popupText = GameState.replace(this.popupText, "1", "#Q");
            (row = new MenuRow(this.popupText)).icon = this.itemsImage;
            row.iconIndex = n;
        }
        else {
            if (popupActive) {
                this.popupText = Game.texts.get(159);
                // A state-1 row is drawn with the alternate style in drawMessages when it reaches
                // the display position.
                this.addMessage(new MenuRow(this.popupText, 1));
                return;
            }
            if (n2 <= 0) {
                return;
            }
            if (b2) {
                // This wording and the default one both read "<quantity>t <name>"; only b3 drops
                // the quantity.
                this.popupText = n2 + "t " + Game.texts.get(n + 569);
            }
            else if (b3) {
                this.popupText = Game.texts.get(n + 569);
            }
            else {
                this.popupText = n2 + "t " + Game.texts.get(n + 569);
            }
            (row = new MenuRow(this.popupText)).icon = this.itemsImage;
            row.iconIndex = n;
            if (b3) {
                // A persistent row keeps paintHud from showing the cargo readout while it is on
                // display.
                row.persistent = true;
            }
        }
        this.addMessage(row);
    }
    
    public final boolean isPopupActive() {
        return this.popupActive;
    }
    
    /**
     * Draws the whole HUD for one frame. n is the frame time in milliseconds and drives message
     * timing and the post-close wheel animation. n2 is a remaining time shown at the top when
     * positive. b picks the alarm icon frame. Order matters: controls and banner come first, then
     * panels, bars and icons, then the wheel animation and texts on top.
     */
    public final void paintHud(final long n, final long n2, final PlayerController player, final boolean b) {
        if (this.visible) {
            // on-screen virtual controls, released or pressed
            if (!Game.keyUpPressed)
                Game.graphics.drawRegion(virtualKeysImage, 184, 89, 38, 19, 0, 75, 210, Graphics.HCENTER | Graphics.VCENTER);
            if (!Game.keyDownPressed)
                Game.graphics.drawRegion(virtualKeysImage, 184, 89, 38, 19, 1, 75, 320, Graphics.HCENTER | Graphics.VCENTER);
            if (!Game.keyLeftPressed)
                Game.graphics.drawRegion(virtualKeysImage, 184, 89, 38, 19, 4, 15, 265, Graphics.HCENTER | Graphics.VCENTER);
            if (!Game.keyRightPressed)
                Game.graphics.drawRegion(virtualKeysImage, 184, 89, 38, 19, 5, 135, 265, Graphics.HCENTER | Graphics.VCENTER);
            if (Game.keyUpPressed)
                Game.graphics.drawRegion(virtualKeysImage, 223, 143, 51, 33, 0, 75, 210, Graphics.HCENTER | Graphics.VCENTER);
            if (Game.keyDownPressed)
                Game.graphics.drawRegion(virtualKeysImage, 223, 143, 51, 33, 1, 75, 320, Graphics.HCENTER | Graphics.VCENTER);
            if (Game.keyLeftPressed)
                Game.graphics.drawRegion(virtualKeysImage, 223, 143, 51, 33, 4, 15, 265, Graphics.HCENTER | Graphics.VCENTER);
            if (Game.keyRightPressed)
                Game.graphics.drawRegion(virtualKeysImage, 223, 143, 51, 33, 5, 135, 265, Graphics.HCENTER | Graphics.VCENTER);
            // Each button pairs a released region with a pressed region drawn at the same spot,
            // chosen by the matching Game touch or key flag.
            if (!Game.keyFirePressed) {
                Game.graphics.drawRegion(virtualKeysImage, 64, 114, 64, 64, 0, 575, 255, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Game.keyFirePressed) {
                Game.graphics.drawRegion(virtualKeysImage, 250, 5, 82, 78, 0, 580, 258, Graphics.HCENTER | Graphics.VCENTER);
            }
            Game.graphics.drawRegion(virtualKeysImage, 92, 79, 27, 25, 0, 17, 342, Graphics.HCENTER | Graphics.VCENTER);
            if (!Game.optionTouched) {
                Game.graphics.drawRegion(virtualKeysImage, 197, 0, 52, 48, 0, 612, 315, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Game.optionTouched) {
                Game.graphics.drawRegion(virtualKeysImage, 327, 2, 65, 62, 0, 612, 315, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (!Game.exitTouched) {
                Game.graphics.drawRegion(virtualKeysImage, 120, 25, 27, 25, 0, 620, 170, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Game.exitTouched) {
                Game.graphics.drawRegion(virtualKeysImage, 274, 150, 30, 27, 0, 623, 174, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (!Game.saveTouched) {
                Game.graphics.drawRegion(virtualKeysImage, 65, 27, 27, 25, 0, 500, 320, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Game.saveTouched) {
                Game.graphics.drawRegion(virtualKeysImage, 274, 150, 30, 27, 0, 504, 323, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (!Game.deleteTouched) {
                Game.graphics.drawRegion(virtualKeysImage, 92, 25, 27, 24, 0, 210, 320, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Game.deleteTouched) {
                Game.graphics.drawRegion(virtualKeysImage, 274, 150, 30, 27, 0, 214, 324, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (!Game.keySelectPressed) {
                Game.graphics.drawRegion(virtualKeysImage, 64, 79, 27, 25, 0, 20, 150, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Game.keySelectPressed) {
                Game.graphics.drawRegion(virtualKeysImage, 305, 150, 29, 27, 0, 20, 150, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (!Game.infoTouched) {
                Game.graphics.drawRegion(virtualKeysImage, 188, 48, 39, 39, 0, 551, 200, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Game.infoTouched) {
                Game.graphics.drawRegion(virtualKeysImage, 393, 2, 65, 62, 0, 551, 200, Graphics.HCENTER | Graphics.VCENTER);
            }
            
            if (!Game.joystickDragged) {
                // This marker follows Game.joystickX and Game.joystickY rather than a fixed spot.
                Game.graphics.drawRegion(virtualKeysImage, 127, 144, 32, 32, 0, Game.joystickX, Game.joystickY, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Game.joystickDragged) {
                Game.graphics.drawRegion(virtualKeysImage, 190, 144, 32, 32, 0, Game.joystickX, Game.joystickY, Graphics.HCENTER | Graphics.VCENTER);
            }
            // banner is shown for a single frame per request
            if (this.pendingBanner) {
                this.pendingBanner = false;
                Game.graphics.drawRegion(alarmsImage, 0, 146, 115, 49, 1, 320, 20, Graphics.HCENTER | Graphics.VCENTER);
                Game.graphics.drawRegion(alarmsImage, 0, 146, 115, 49, 0, 320, 340, Graphics.HCENTER | Graphics.VCENTER);
                
                Game.graphics.drawRegion(alarmsImage, 0, 146, 115, 49, 5, 20, 180, Graphics.HCENTER | Graphics.VCENTER);
            }
            // A single panel image is drawn as is on the left and with transform 2 (mirror) on the
            // right, for both the upper and lower panels.
            this.upperLeftPanel.setTransform(0);
            this.upperLeftPanel.setPosition(0, 0);
            this.upperLeftPanel.paint(Game.graphics);
            this.upperLeftPanel.setTransform(2);
            this.upperLeftPanel.setPosition(Game.screenWidth - this.upperLeftPanel.getWidth(), 0);
            this.upperLeftPanel.paint(Game.graphics);
            this.lowerLeftPanel.setTransform(0);
            this.lowerLeftPanel.setPosition(0, Game.screenHeight - this.lowerLeftPanel.getHeight());
            this.lowerLeftPanel.paint(Game.graphics);
            this.lowerLeftPanel.setTransform(2);
            this.lowerLeftPanel.setPosition(Game.screenWidth - this.lowerLeftPanel.getWidth(), Game.screenHeight - this.lowerLeftPanel.getHeight());
            this.lowerLeftPanel.paint(Game.graphics);
            final int width = this.barFullImage.getWidth();
            if (this.hasHealth) {
                Game.graphics.drawImage(this.leftIcon, 4, Game.screenHeight - this.lowerLeftPanel.getHeight() - 3, 36);
                Game.graphics.drawImage(this.barEmptyImage, this.lowerLeftPanel.getWidth(), Game.screenHeight - 13, 40);
                // The fill width is the shield percentage scaled to the bar width. For a 100-pixel
                // bar at 37%, it draws the rightmost 37 source pixels from x 63. The fill shares
                // the empty bar's bottom-right anchor, so the two line up at the right end.
                final int n3 = (int)(player.world.getShieldPercent() / 100.0f * width);
                Game.graphics.drawRegion(this.barFullImage, width - n3, 0, n3, this.barFullImage.getHeight(), 0, this.lowerLeftPanel.getWidth(), Game.screenHeight - 13, 40);
            }
            if (this.hasSecondary) {
                Game.graphics.drawImage(this.rightIcon, Game.screenWidth - 4, Game.screenHeight - this.lowerLeftPanel.getHeight() - 3, 40);
                // The right bar is the same image mirrored and anchored bottom-left, so its fill
                // lines up with the left end next to the right panel.
                Game.graphics.drawRegion(this.barEmptyImage, 0, 0, width, this.barFullImage.getHeight(), 2, Game.screenWidth - this.lowerLeftPanel.getWidth(), Game.screenHeight - 13, 36);
                final int n4 = (int)(player.world.getHullPercent() / 100.0f * width);
                Game.graphics.drawRegion(this.barFullImage, width - n4, 0, n4, this.barFullImage.getHeight(), 2, Game.screenWidth - this.lowerLeftPanel.getWidth(), Game.screenHeight - 13, 36);
            }
            // The chosen item and its quantity show bottom-left only when an item was picked from
            // the wheel and no close animation is running.
            if (!this.wheelAnimating && HudOverlay.selectedItemSlot > 0) {
                final int pendingLane;
                if ((pendingLane = player.getPendingLane()) >= 0 && this.weapons[HudOverlay.selectedItemSlot - 1] != null) {
                    FaceTables.drawFacePart(pendingLane, this.itemsImage, 0, Game.screenHeight - AssetLoader.getLineHeight(), 36);
                    AssetLoader.drawTextAnchored(new StringBuffer("t").append(this.weapons[HudOverlay.selectedItemSlot - 1].getQuantity()).toString(), 4, Game.screenHeight - 2, 1, 33);
                }
            }
            final int height = this.iconSprite.getHeight();
            if (this.hasPrimary) {
                if (player.isCountdownActive()) {
                    this.iconSprite.setFrame(4);
                }
                else {
                    this.iconSprite.setFrame(5);
                }
                this.iconSprite.setPosition(2, 2);
                this.iconSprite.paint(Game.graphics);
                // The clip reveals frame 4 from the bottom up in proportion to the boost ratio.
                // With a 20-pixel icon and ratio 0.25, the clip top is 2 + 20 - 5 = 17, so the
                // bottom 5 rows are filled.
                Game.graphics.setClip(2, height + 2 - (int)(player.getBoostRatio() * height), height, height);
                this.iconSprite.setFrame(4);
                this.iconSprite.setPosition(2, 2);
                this.iconSprite.paint(Game.graphics);
                Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            }
            if (player.hasTarget()) {
                this.iconSprite.setFrame(1);
            }
            else {
                this.iconSprite.setFrame(2);
            }
            this.iconSprite.setPosition(4 + this.iconSize, 2);
            // The target icon blinks with the pulse phase while the message on display is text
            // 276, which status code 7 queues.
            if (this.messages[1] == null || !this.messages[1].text.equals(Game.texts.get(276)) || MenuPainter.isPulsePhase()) {
                this.iconSprite.paint(Game.graphics);
            }
            if (this.hasAlarm) {
                if (b) {
                    this.iconSprite.setFrame(14);
                }
                else {
                    this.iconSprite.setFrame(15);
                }
                this.iconSprite.setPosition(2, 4 + this.iconSize);
                this.iconSprite.paint(Game.graphics);
            }
            if (player.hasItem()) {
                this.iconSprite.setFrame(12);
                this.iconSprite.setPosition(Game.screenWidth - 2 - this.iconSize, 2);
                this.iconSprite.paint(Game.graphics);
                // While boost is active the fill is inverted and shows 1 minus the progress ratio.
                if (player.isBoostActive()) {
                    Game.graphics.setClip(Game.screenWidth - 2 - this.iconSize, height + 2 - (int)((1.0f - player.getProgressRatio()) * height), height, height);
                }
                else {
                    Game.graphics.setClip(Game.screenWidth - 2 - this.iconSize, height + 2 - (int)(player.getProgressRatio() * height), height, height);
                }
                this.iconSprite.setFrame(11);
                this.iconSprite.setPosition(Game.screenWidth - 2 - this.iconSize, 2);
                this.iconSprite.paint(Game.graphics);
                Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            }
            this.iconSprite.setFrame(17);
            this.iconSprite.setPosition(Game.screenWidth - 4 - 2 * this.iconSize, 2);
            this.iconSprite.paint(Game.graphics);
            if (GameState.getShip().getUsedSlotCount(1) > 0) {
                this.iconSprite.setFrame(7);
            }
            else {
                this.iconSprite.setFrame(9);
            }
            this.iconSprite.setPosition(Game.screenWidth - 2 - this.iconSize, 4 + this.iconSize);
            this.iconSprite.paint(Game.graphics);
            if (this.wheelAnimating) {
                // Once the wheel closes, the chosen slot icon flies from its slot to the centre at
                // n/10 pixels per frame, then blinks with the pulse phase until animTime passes
                // 1500 ms. At 50 ms frames and a distance of 40 it arrives after 8 frames.
                final int n5 = this.wheelSlot;
                this.wheelDistance -= n / 10L;
                boolean b2 = false;
                if (this.wheelDistance <= 0) {
                    this.wheelDistance = 0;
                    b2 = true;
                }
                // Direction offsets match updateWheel: slot 2 moves right, slot 4 left, slot 1 up
                // and slot 3 down.
                final int n6 = (Game.screenWidth >> 1) + ((n5 == 2) ? this.wheelDistance : ((n5 == 4) ? (-this.wheelDistance) : 0));
                final int n7 = (Game.screenHeight >> 1) + ((n5 == 1) ? (-this.wheelDistance) : ((n5 == 3) ? this.wheelDistance : 0));
                this.quickMenuSprite.setRefPixelPosition(n6, n7);
                this.quickMenuSprite.setFrame(2);
                if (!b2 || (b2 && MenuPainter.isPulsePhase())) {
                    this.quickMenuSprite.paint(Game.graphics);
                    // The icon drawn inside the slot depends on the mode that was closed: the
                    // pending item face for items, and overlay frame 6 + wheelSlot for orders.
                    if (this.wheelMode == 1) {
                        final int pendingLane2;
                        if ((pendingLane2 = player.getPendingLane()) >= 0) {
                            FaceTables.drawFacePart(pendingLane2, this.itemsImage, n6, n7, 3);
                        }
                    }
                    else if (this.wheelMode == 3) {
                        this.quickMenuSprite.setRefPixelPosition(n6, n7);
                        this.quickMenuSprite.setFrame(6 + this.wheelSlot);
                        this.quickMenuSprite.paint(Game.graphics);
                    }
                }
                this.animTime += n;
                if (this.animTime > 1500) {
                    this.wheelAnimating = false;
                }
            }
            // Only one top-centre readout is shown, in this order of priority: the countdown,
            // which switches style below 10000 ms; cargo after an item message; projected cargo
            // while attacking, which switches style when over capacity; and the hits-to-misses
            // score for message type 12.
            if (n2 > 0L) {
                AssetLoader.drawTextAnchored(AssetLoader.formatTime(n2), Game.screenWidth >> 1, 2, (n2 < 10000L) ? 2 : 1, 24);
            }
            else if (this.messages[1] != null && this.messages[1].icon != null && !this.messages[1].persistent) {
                AssetLoader.drawTextAnchored(new StringBuffer().append(GameState.getShip().getCargoWeight()).append(" / ").append(GameState.getShip().getCargoCapacity()).append("t").toString(), Game.screenWidth >> 1, 2, 1, 24);
            }
            else if (player.isAttacking()) {
                final int n8;
                AssetLoader.drawTextAnchored(new StringBuffer().append(n8 = GameState.getShip().getCargoWeight() + player.getAttackProgress()).append(" / ").append(GameState.getShip().getCargoCapacity()).append("t").toString(), Game.screenWidth >> 1, 2, (n8 > GameState.getShip().getCargoCapacity()) ? 2 : 1, 24);
            }
            else if (GameState.getCurrentMessage().getType() == 12) {
                AssetLoader.drawTextAnchored(new StringBuffer().append(player.state.hits).append(" : ").append(player.state.misses).toString(), Game.screenWidth >> 1, 2, 1, 24);
            }
            if (this.hasMessages) {
                this.updateMessages((int)n);
                this.drawMessages();
            }
            // Below 100 energy the ship icon and percentage appear. From 31 to 49 the first alarm
            // strip is drawn, and at 30 or less the second strip, on the top, left and right edges
            // via transforms 1, 5 and 4.
            final int energy = player.getEnergy();
            if (this.lastHitValue > energy) {
                this.flashTimer = 0;
            }
            if (energy < 100) {
                Game.graphics.drawImage(shipIcon, (Game.screenWidth >> 1) - 4, Game.screenHeight - lowerLeftPanel.getHeight() + 15, 40);
                if(energy < 50 && energy > 30) {
                    Game.graphics.drawRegion(alarmsImage, 0, 0, 256, 73, 1, 320, 20, Graphics.HCENTER | Graphics.VCENTER);
                    Game.graphics.drawRegion(alarmsImage, 0, 0, 256, 73, 5, 20, 180, Graphics.HCENTER | Graphics.VCENTER);
                    Game.graphics.drawRegion(alarmsImage, 0, 0, 256, 73, 4, 620, 180, Graphics.HCENTER | Graphics.VCENTER);
                }
                if(energy < 31) {
                    Game.graphics.drawRegion(alarmsImage, 0, 74, 256, 73, 1, 320, 20, Graphics.HCENTER | Graphics.VCENTER);
                    Game.graphics.drawRegion(alarmsImage, 0, 74, 256, 73, 5, 20, 180, Graphics.HCENTER | Graphics.VCENTER);
                    Game.graphics.drawRegion(alarmsImage, 0, 74, 256, 73, 4, 620, 180, Graphics.HCENTER | Graphics.VCENTER);
                }
                AssetLoader.drawTextAnchored(new StringBuffer().append(energy).append("%").toString(), Game.screenWidth >> 1, Game.screenHeight - lowerLeftPanel.getHeight() + 15, 0, 33);
            }
            lastHitValue = energy;
        }
    }
    
    /**
     * Draws a two-digit value: tens at x and units at x + 14. A value under 10 draws only the
     * units digit, still at x + 14, so units stay aligned; 47 draws frames 4 and 7.
     */
    public final void drawDigit(final int frame, final int x, final int y) {
        if (frame > 9) {
            this.digitSprite.setFrame(frame / 10);
            this.digitSprite.setPosition(x, y);
            this.digitSprite.paint(Game.graphics);
        }
        this.digitSprite.setFrame(frame % 10);
        this.digitSprite.setPosition(x + 14, y);
        this.digitSprite.paint(Game.graphics);
    }
    
    /**
     * Shows the station name, system name and category beside a logo. The logo is loaded on first
     * use from a path built from the system's cost and kept for later calls.
     */
    public final void drawHeader() {
        if (!GameState.isMenuOpen()) {
            if (this.logoImage == null) {
                this.logoImage = AssetLoader.loadImage("/Resource/interface/logo_" + GameState.getCurrentSystem().getCost() + ".HCi", true);
            }
            final int n = this.logoImage.getWidth() + 6;
            Game.graphics.drawImage(this.logoImage, 3, 3, 20);
            AssetLoader.drawString(GameState.getStation().getName(), n, 3, 0);
            AssetLoader.drawString(new StringBuffer().append(GameState.getCurrentSystem().getName()).append(" ").append(Game.texts.get(41)).toString(), n, 3 + AssetLoader.getLineHeight(), 1);
            AssetLoader.drawString(new StringBuffer().append(Game.texts.get(220)).append(": ").append(Game.texts.get(225 + GameState.getCurrentSystem().getCategory())).toString(), n, 3 + 2 * AssetLoader.getLineHeight(), 1);
        }
    }
    
    /**
     * Draws the wheel for one frame, with n the elapsed milliseconds. While opening, it advances
     * the crosshair one frame per 25 ms accumulated; the check comes before n is added, so the
     * first frame change waits one call.
     */
    public final void updateWheel(final int n) {
        final int n2 = Game.screenHeight >> 1;
        final int n3 = Game.screenWidth >> 1;
        if (this.wheelOpening) {
            if (this.animTime > 25) {
                this.animTime -= 25;
                this.crosshairSprite.nextFrame();
            }
            this.animTime += n;
            this.crosshairSprite.setRefPixelPosition(n3, n2);
            this.crosshairSprite.paint(Game.graphics);
            // Opening ends once the crosshair animation has painted its last frame, so the
            // next key already acts on the wheel.
            if (this.crosshairSprite.getFrame() >= this.crosshairSprite.getRawFrameCount() - 1) {
                this.wheelOpening = false;
                this.wheelShown = true;
                this.wheelMode = 0;
            }
        }
        else if (this.wheelShown) {
            // Resting slot radius is half the crosshair, plus 5, plus half a slot: a 40-pixel
            // crosshair and 30-pixel slots give 20 + 5 + 15 = 40.
            int n4 = (this.crosshairSprite.getHeight() >> 1) + 5 + (this.quickMenuSprite.getHeight() >> 1);
            if (this.wheelMode == 0) {
                this.crosshairSprite.setRefPixelPosition(n3, n2);
                this.crosshairSprite.paint(Game.graphics);
                n4 = (this.crosshairSprite.getHeight() >> 1) + 5 + (this.quickMenuSprite.getHeight() >> 1);
            }
            else {
                if (this.wheelDistance > 0) {
                    this.wheelDistance -= n / 3;
                    if (this.wheelDistance < 0) {
                        this.wheelDistance = 0;
                    }
                }
                this.crosshairSprite.setRefPixelPosition(n3, n2);
                this.crosshairSprite.paint(Game.graphics);
            }
            if (this.wheelRadius > n4) {
                // The radius shrinks by n pixels per call, about one pixel per millisecond, and is
                // clamped at the resting radius so the slots settle exactly there.
                this.wheelRadius -= n;
                if (this.wheelRadius < n4) {
                    this.wheelRadius = n4;
                }
            }
            final ItemStack[] array;
            // Only the item wheel reads this array, and it shows the ship's slots live rather than
            // the weapons snapshot.
            if (this.wheelMode == 1) {
                array = GameState.getShip().getSlots(1);
            }
            else {
                array = this.quickItems;
            }
            for (int i = 0; i < 4; ++i) {
                this.quickMenuSprite.setFrame(this.hotkeyState[this.wheelMode][i]);
                if (i == this.wheelSlot - 1) {
                    this.quickMenuSprite.setFrame(2);
                }
                // Slot i sits up for 0, right for 1, down for 2 and left for 3, the same order
                // that wheelSlot - 1 and the direction keys use.
                final int n5 = n3 + ((i == 1) ? this.wheelRadius : ((i == 3) ? (-this.wheelRadius) : 0));
                final int n6 = n2 + ((i == 0) ? (-this.wheelRadius) : ((i == 2) ? this.wheelRadius : 0));
                this.quickMenuSprite.setRefPixelPosition(n5, n6);
                this.quickMenuSprite.paint(Game.graphics);
                if (this.wheelMode == 0) {
                    if (this.hotkeyState[this.wheelMode][i] > 0) {
                        // In the main wheel an enabled slot gets overlay frame i + 3; the order
                        // wheel always uses overlay frame i + 7.
                        this.quickMenuSprite.setFrame(i + 3);
                        this.quickMenuSprite.paint(Game.graphics);
                    }
                }
                else if (this.wheelMode == 1) {
                    // Item slots show a face and quantity only when the quantity is positive.
                    if (i < array.length && array[i] != null && array[i].getQuantity() > 0) {
                        FaceTables.drawFacePart(array[i].getTypeId(), this.itemsImage, n5, n6, 3);
                        AssetLoader.drawTextAnchored(new StringBuffer("t").append(array[i].getQuantity()).toString(), n5, n6 + (FaceTables.FACE_HEIGHT >> 1), 1, 24);
                    }
                }
                else if (this.wheelMode == 3) {
                    this.quickMenuSprite.setFrame(i + 7);
                    this.quickMenuSprite.paint(Game.graphics);
                }
            }
            if (this.wheelSlot > 0) {
                // The label of the highlighted slot appears at the top centre.
                AssetLoader.drawTextAnchored(this.hotkeyLabels[this.wheelMode][this.wheelSlot - 1], n3, 10, 0, 24);
            }
            if (GameState.bonusPoints > 0) {
                AssetLoader.drawTextAnchored(new StringBuffer().append(Game.texts.get(152)).append(": ").append(AssetLoader.formatTime((long) GameState.bonusPoints)).toString(), n3, Game.screenHeight - 30, 0, 24);
            }
        }
    }
    
    /**
     * Feeds one key code to the wheel and returns whether it is still open. Directions are 2 up,
     * 32 right, 64 down and 4 left; 256 confirms. Pressing a direction first only highlights it;
     * pressing the same direction again, or 256, runs that slot's action for the current mode.
     */
    public final boolean handleKey(int n, final Level level, final TargetHud targetHud) {
        // key 8192 toggles the quick menu wheel
        if (n == 8192) {
            // A toggle while the wheel is fully shown closes it at once and returns early, so the
            // close animation is not set up.
            if (this.wheelOpen && this.wheelShown) {
                this.wheelOpen = false;
                this.wheelOpening = false;
                return this.wheelOpen;
            }
            if (!this.wheelOpening) {
                this.wheelAnimating = false;
                this.animTime = (this.wheelSlot = 0);
                // Slots start MathUtil.distance of the screen size plus one slot height away from
                // the centre; updateWheel then pulls them in.
                this.wheelRadius = MathUtil.distance(Game.screenWidth, Game.screenHeight) + this.quickMenuSprite.getHeight();
                this.crosshairSprite.setFrame(0);
                this.wheelShown = false;
                this.wheelOpening = true;
                this.animTime = 0;
                this.wheelOpen = true;
                Game.vibrate(4);
                return this.wheelOpen;
            }
        }
        final int wheelMode = this.wheelMode;
        if (this.wheelOpen && this.wheelShown) {
            final int wheelSlot;
            // The confirm key is turned into the highlighted slot's direction key, so it takes the
            // same path as a second press of that direction.
            if ((wheelSlot = this.wheelSlot) > 0 && n == 256) {
                n = ((this.wheelSlot == 1) ? 2 : ((this.wheelSlot == 2) ? 32 : ((this.wheelSlot == 3) ? 64 : 4)));
            }
            // The first press of a direction, or any press while nothing is highlighted, lands
            // here. For example, with no slot highlighted, 32 highlights slot 2 and returns; a
            // second 32 falls through to the action switch.
            if (this.wheelSlot == 0 || (this.wheelSlot == 1 && n != 2) || (this.wheelSlot == 2 && n != 32) || (this.wheelSlot == 3 && n != 64) || (this.wheelSlot == 4 && n != 4)) {
                switch (n) {
                    case 32: {
                        this.wheelSlot = 2;
                        Game.vibrate(4);
                        break;
                    }
                    case 2: {
                        this.wheelSlot = 1;
                        Game.vibrate(4);
                        break;
                    }
                    case 4: {
                        this.wheelSlot = 4;
                        Game.vibrate(4);
                        break;
                    }
                    case 64: {
                        this.wheelSlot = 3;
                        Game.vibrate(4);
                        break;
                    }
                    case 256: {
                        // Confirming with nothing highlighted closes the wheel through the toggle
                        // path.
                        if (this.wheelSlot == 0) {
                            this.handleKey(8192, level, targetHud);
                            break;
                        }
                        break;
                    }
                }
                // The previous highlight is restored when the new slot's label is empty, or when
                // main-wheel slot 3 is chosen while the player is neither boosting nor holding a
                // target.
                if ((this.wheelMode == 0 && this.wheelSlot == 3 && !level.getPlayer().isBoostActive() && !level.getPlayer().hasTarget()) || (this.wheelSlot > 0 && this.hotkeyLabels[this.wheelMode][this.wheelSlot - 1].equals(""))) {
                    this.wheelSlot = wheelSlot;
                }
                return this.wheelOpen;
            }
            switch (this.wheelMode) {
                case 1: {
                    if (n != 2 && n != 32 && n != 64 && n != 4 && n != 256) {
                        this.wheelOpen = true;
                        break;
                    }
                    // Maps the direction to a 0-based item slot; only a slot with a non-empty
                    // label is selected.
                    final int slot = (n == 2) ? 0 : ((n == 32) ? 1 : ((n == 64) ? 2 : ((n == 4) ? 3 : this.wheelSlot)));
                    if (!this.hotkeyLabels[1][slot].equals("")) {
                        final int typeId = GameState.getShip().getSlots(1)[slot].getTypeId();
                        level.getPlayer().selectItem(GameState.getShip().getSlots(1)[slot].getTypeId());
                        Game.selectedItemType = typeId;
                        // Stored 1-based, as paintHud subtracts 1 before indexing weapons.
                        HudOverlay.selectedItemSlot = this.wheelSlot;
                    }
                    this.wheelOpen = false;
                    break;
                }
                default:
                    switch (n) {
                        case 2: {
                            if (!this.hotkeyLabels[0][0].equals("")) {
                                // Labels are rebuilt before switching to the item wheel so
                                // quantities are current.
                                this.refreshItemLabels();
                                this.wheelMode = 1;
                                this.wheelOpen = true;
                                Game.vibrate(4);
                                break;
                            }
                            break;
                        }
                        case 4: {
                            // Use is allowed only when the current message is empty or of type 0,
                            // 11 or 23; any other type queues status 21 instead. Either way the
                            // wheel closes.
                            if (GameState.getCurrentMessage().isEmpty() || GameState.getCurrentMessage().getType() == 11 || GameState.getCurrentMessage().getType() == 0 || GameState.getCurrentMessage().getType() == 23) {
                                if (!this.hotkeyLabels[0][3].equals("")) {
                                    this.useRequested = true;
                                    Game.vibrate(4);
                                }
                            }
                            else {
                                this.setStatusMessage(21, level.getPlayer());
                                Game.vibrate(4);
                            }
                            this.wheelOpen = false;
                            break;
                        }
                        case 64: {
                            if (!this.hotkeyLabels[0][2].equals("")) {
                                this.wheelMode = 3;
                                this.wheelOpen = true;
                                Game.vibrate(4);
                                break;
                            }
                            break;
                        }
                        case 32: {
                            if (!this.hotkeyLabels[0][1].equals("")) {
                                level.getPlayer().requestBoost();
                                Game.vibrate(4);
                            }
                            this.wheelOpen = false;
                            break;
                        }
                        case 256: {
                            this.wheelOpen = false;
                            break;
                        }
                    }
                    break;
                case 3: {
                    final SpaceObject[] targets;
                    if ((targets = level.getTargets()) != null) {
                        // Maps the direction to an order code: up 2, right 4, down 3, left 1, any
                        // other key 0.
                        HudOverlay.lastMenuAction = ((HudOverlay.lastMenuAction == 2) ? ((n == 2) ? 2 : ((n == 32) ? 4 : ((n == 64) ? 3 : ((n == 4) ? 1 : 0)))) : ((n == 2) ? 2 : ((n == 32) ? 4 : ((n == 64) ? 3 : ((n == 4) ? 1 : 0)))));
                        // Order 2 queues status 16, order 4 status 17, order 1 status 19, and all
                        // others status 18.
                        this.setStatusMessage((HudOverlay.lastMenuAction == 2) ? 16 : ((HudOverlay.lastMenuAction == 4) ? 17 : ((HudOverlay.lastMenuAction == 1) ? 19 : 18)), level.getPlayer());
                        // Each order flips the left-order label between texts 151 and 150.
                        this.hotkeyLabels[3][3] = (this.hotkeyLabels[3][3].equals(Game.texts.get(151)) ? Game.texts.get(150) : Game.texts.get(151));
                        for (int i = 0; i < targets.length; ++i) {
                            if (targets[i].hasPendingTarget() && !targets[i].isDying()) {
                                if (HudOverlay.lastMenuAction == 0) {
                                    this.wheelOpen = true;
                                }
                                else {
                                    // Every live target with a pending target gets the order;
                                    // order 4 also passes the target selected in targetHud.
                                    targets[i].setTarget(HudOverlay.lastMenuAction, (HudOverlay.lastMenuAction == 4) ? targetHud.getCurrentTarget() : null);
                                }
                            }
                        }
                        // When getTargets returns null, this is skipped and the wheel stays open.
                        this.wheelOpen = false;
                        break;
                    }
                    break;
                }
            }
            // Closing starts the fly-in animation except for the right and left main-wheel slots;
            // the icon starts from the resting slot radius.
            if (!this.wheelOpen) {
                this.wheelAnimating = this.wheelMode != 0 || (this.wheelSlot != 2 && this.wheelSlot != 4);
                this.wheelDistance = (this.crosshairSprite.getHeight() >> 1) + 5 + (this.quickMenuSprite.getHeight() >> 1);
                this.animTime = 0;
            }
        }
        // A mode change clears the highlight and restarts the slots from beyond the screen edge
        // for the new row.
        if (this.wheelMode != wheelMode) {
            this.wheelSlot = 0;
            this.wheelRadius = MathUtil.distance(Game.screenWidth, Game.screenHeight) + this.quickMenuSprite.getHeight();
            this.wheelDistance = (this.crosshairSprite.getHeight() >> 1) + 5 + (this.quickMenuSprite.getHeight() >> 1);
        }
        return this.wheelOpen;
    }
    
    /**
     * The caller polls this after handleKey and must call clearUseRequest once it has acted.
     */
    public final boolean isUseRequested() {
        return this.useRequested;
    }
    
    public final void clearUseRequest() {
        this.useRequested = false;
    }
    
    static {
        // -1 means no item has been chosen from the wheel yet.
        HudOverlay.selectedItemSlot = -1;
    }
}
