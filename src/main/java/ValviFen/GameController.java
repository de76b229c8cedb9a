package ValviFen;

public final class GameController {

    /*
     * Controller of items menu.
     *
     * Handler of menu controls and displays popup infoboxes.
     *
     */

    private static int savedState = 1;
    private ShopMenu session;
    private MenuRow selectedItem;
    private ItemInfoPanel hud;
    private MenuBox topPanel;
    private MenuBox bottomPanel;
    private boolean initialized;
    private long elapsedTime;
    /**
     * Mode 0 is menu navigation and mode 1 shows the item info panel. Modes 2 and 3 return to 0 on
     * key 256, with mode 3 also refreshing the ship items. Key 16384 moves mode 4 to 5, and key
     * 8192 moves 5 back to 4.
     */
    private int mode;
    private int[] rowHeights;
    private int bottomY;
    /**
     * Row selected on page 2 before confirming, used to put the cursor back when leaving page 4.
     */
    private int savedCount;
    private int holdTimeUp;
    private int holdTimeDown;
    private boolean dialogOpen;

    /**
     * Drops every reference so the menu images can be collected. Clearing initialized makes
     * updateTick a no-op until startGame runs again.
     */
    public final void release() {
        rowHeights = null;
        if (this.session != null) {
            this.session.clearImages();
        }
        this.session = null;
        this.selectedItem = null;
        this.hud = null;
        this.topPanel = null;
        this.bottomPanel = null;
        this.initialized = false;
        System.gc();
    }

    public final void startGame() {
        this.session = new ShopMenu(new String[] {
                Game.texts.get(77),
                Game.texts.get(79),
                Game.texts.get(130),
                "",
                ""
        }, Game.texts.get(62));
        this.session.showShipItems(GameState.getShip());
        GameState.getShip().recalculate();
        // Equipped and stored items merged into one list. It may be null, but its entries are
        // dereferenced without a check.
        ItemStack[] finalCargo = ItemStack.mergeStacks(
                GameState.getShip().getCargo(),
                GameState.getStation().getComponents());
        this.session.showCargo(finalCargo);
        this.session.showTechList(GameState.items);

        if (finalCargo != null) {
            for (int i = 0; i < finalCargo.length; i++) {
                int power = finalCargo[i].getPower();
                int typeId = finalCargo[i].getTypeId();
                // Zero counts as "no record yet", so the first item of a type always sets both the
                // minimum and maximum. typeId must be a valid index into the power tables.
                if (power > GameState.maxPower[typeId] || GameState.maxPower[typeId] == 0) {
                    GameState.maxPower[typeId] = power;
                    // The planet id is narrowed to a byte, so ids above 127 wrap to negative
                    // values.
                    GameState.maxPowerLocation[typeId] = (byte) GameState.getStation().getId();
                }
                if (power < GameState.minPower[typeId] || GameState.minPower[typeId] == 0) {
                    GameState.minPower[typeId] = power;
                    GameState.minPowerLocation[typeId] = (byte) GameState.getStation().getId();
                }
            }
        }

        GameState.getShip().recalculate();
        this.hud = new ItemInfoPanel();

        this.topPanel = new MenuBox(20, Game.screenHeight / 3, Game.screenWidth - 40);
        this.mode = 0;
        this.bottomPanel = new MenuBox(10, Game.screenHeight / 3, Game.screenWidth - 20);
        this.bottomY = Game.screenWidth - 10;

        this.rowHeights = new int[3];
        // Splits bottomY into three rows with gaps. For example, a screen width of 240 gives
        // bottomY 230, rows of 74 and 74, and a last row of 230 - 148 - 4 = 78.
        this.rowHeights[0] = this.bottomY / 3 - 2;
        this.rowHeights[1] = this.rowHeights[0];
        this.rowHeights[2] =
                this.bottomY - this.rowHeights[0] - this.rowHeights[1] - 4;

        this.session.showPage(savedState);
        System.gc();
        this.initialized = true;
    }

    public final int getMode() {
        return this.session.getPage();
    }

    public final boolean isIdle() {
        return this.mode == 0 && !this.session.isBusy();
    }

    public final MenuRow getSelectedItem() {
        return this.selectedItem;
    }

    public final boolean handleKey(int key) {
        // Refreshed on every key so the checks below see the current cursor item.
        this.selectedItem = (MenuRow) this.session.getSelected();

        if (key == 256) {
            // elapsedTime only grows from startGame, so after the first 200 ms this closes the
            // dialog and consumes the key.
            if (this.dialogOpen && this.elapsedTime > 200L) {
                this.dialogOpen = false;
                return true;
            } else if (this.mode == 4) {
                this.mode = 0;
            } else if (this.mode == 0) {
                // Remember the row before confirming, since confirmation may change the page.
                if (this.session.getPage() == 2) {
                    this.savedCount = this.session.getSelectedRow();
                }
                this.session.confirmAction();
            } else if (this.mode == 1) {
                ;
            } else if (this.mode == 2) {
                this.mode = 0;
            } else if (this.mode == 3) {
                this.mode = 0;
                this.session.showShipItems(GameState.getShip());
            }
        }

        // While a message is shown every other key is swallowed.
        if (this.dialogOpen) {
            return true;
        }

        if (key == 2 && this.mode == 0) {
            this.session.moveUp();
        }
        if (key == 64 && this.mode == 0) {
            this.session.moveDown();
        }
        if (key == 4 && (this.mode == 4 || this.mode == 0)) {
            this.session.moveLeft();
        }
        if (key == 32 && (this.mode == 4 || this.mode == 0)) {
            this.session.moveRight();
        }

        // This branch and the one at the end of it are the only places handleKey returns false.
        // Every other path consumes the key.
        if (key == 8192) {
            if (this.mode == 4) {
                savedState = this.session.getPage();
                return false;
            }

            if (this.mode != 0 || this.session.busy) {
                if (this.mode == 1) {
                    this.mode = 0;
                } else if (this.mode == 5) {
                    this.mode = 4;
                }
            } else if (this.session.isSelecting()) {
                this.session.cancelSelection();
                return true;
            } else if (this.session.getPage() == 3) {
                this.session.showPage(0);
                return true;
            } else if (this.session.getPage() == 4) {
                if (!this.session.isBusy()) {
                    this.session.showPage(2);
                    // Restores the row saved on page 2. For example, savedCount 3 gives two
                    // moveDown calls.
                    for (int row = 0; row < this.savedCount - 1; row++) {
                        this.session.moveDown();
                    }
                    this.session.drawMenu();
                }
                return true;
            } else if (this.session.isBusy()) {
                return true;
            } else {
                this.hud.setEquipped(false);
                return false;
            }
        }

        if (key == 16384) {
            if (this.mode == 4) {
                this.mode = 5;
            } else if (this.mode == 0
                    && this.selectedItem != null) {
                // The info panel opens only for items that allow some action.
                if (this.selectedItem.isSellable() || this.selectedItem.isEquipped() ||
                        this.selectedItem.isRepairable() || this.selectedItem.isUpgradable()) {
                    this.hud.open((MenuRow) this.session.getSelected(), this.session.items, this.session.itemTypes, this.session.ships, this.session.shipsColor, true);
                    this.mode = 1;
                }
                if (this.selectedItem != null) {
                    // Locked items get a message box, and keys wait until it is dismissed.
                    if (this.selectedItem.isLocked()) {
                        this.bottomPanel.show(Game.texts.get(82), false);
                        this.dialogOpen = true;
                    } else {
                        this.hud.setEquipped(this.selectedItem.isEquipped());
                    }
                }
            }
        }

        return true;
    }

    /**
     * Does nothing before startGame or after release(), and always returns true.
     */
    public final boolean updateTick(int flags, int delta) {
        if (!this.initialized) {
            return true;
        }

        this.elapsedTime += delta;

        if (this.mode == 1 && this.hud.isAnimating()) {
            this.hud.handleInput(flags, delta);
        }

        // Mode 0 draws the menu here, mode 1 draws the info panel and mode 2 overlays the top
        // panel on the menu.
        if (this.mode == 0) {
            this.session.drawMenu();
            this.session.drawWeightBar();
        }
        if (this.mode == 1) {
            if (this.hud.isAnimating()) {
                this.hud.animate();
            }
            this.hud.draw();
        } else if (this.mode == 2) {
            this.session.drawMenu();
            this.session.drawWeightBar();
            this.topPanel.paint();
        }

        String left;
        String right;
        // Soft key labels depend on mode, page and selection. Both labels are blank while a
        // message is open.
        if (this.dialogOpen || this.mode == 2) {
            left = "";
            right = "";
            MenuPainter.drawSoftkeys(left, right);
        } else if (this.mode == 1 &&
                this.session.getPage() == 0 &&
                !this.selectedItem.isEquipped()) {
            left = "";
            right = Game.texts.get(65);
            MenuPainter.drawSoftkeys(left, right);
        } else if (this.mode == 0 &&
                (this.session.getSelected() == null || !((MenuRow) this.session.getSelected()).selectable)) {
            left = "";
            right = this.mode == 0 && this.session.isSelecting() && !this.session.busy ?
                    Game.texts.get(246) : Game.texts.get(65);
            MenuPainter.drawSoftkeys(left, right);
        } else {
            left = this.mode == 1 ?
                    "" :
                    this.session.getPage() != 3 ||
                            ((MenuRow) this.session.getSelected()).isSellable() ||
                            ((MenuRow) this.session.getSelected()).isEquipped() ?
                            Game.texts.get(212) :
                            "";
            right = this.mode == 0 && this.session.isSelecting() && !this.session.busy ?
                    Game.texts.get(246) : Game.texts.get(65);
            MenuPainter.drawSoftkeys(left, right);
        }

        // Painted after the soft keys so the message box sits on top.
        if (this.dialogOpen) {
            this.bottomPanel.paint();
        }

        this.selectedItem = (MenuRow) this.session.getSelected();
        if (this.dialogOpen) {
            return true;
        }

        // While the menu is busy, holding bit 0x4 or 0x20 (the same values handleKey uses for left
        // and right) fires a fast move every time the hold passes 500 ms. The counter then
        // restarts.
        if (this.mode == 0 && this.session.isBusy()) {
            if ((flags & 0x4) == 0) {
                this.holdTimeUp = 0;
            } else {
                this.holdTimeUp += delta;
            }
            if ((flags & 0x20) == 0) {
                this.holdTimeDown = 0;
            } else {
                this.holdTimeDown += delta;
            }
            if (this.holdTimeUp > 500) {
                this.session.fastLeft();
                this.holdTimeUp = 0;
            }
            if (this.holdTimeDown > 500) {
                this.session.fastRight();
                this.holdTimeDown = 0;
            }
        }

        // Bits 2 and 64, the values used for up and down in handleKey, scroll the info panel while
        // it is open.
        if ((flags & 2) != 0 && this.mode == 1) {
            this.hud.scrollUp(delta);
        }
        if ((flags & 64) != 0 && this.mode == 1) {
            this.hud.scrollDown(delta);
        }

        return true;
    }
}
