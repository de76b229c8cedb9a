/*
 * Runs the station screen. onStart prepares station stock, a possible fee offer, scripted stage
 * changes and the six-entry menu. onKey is treated as one frame: it advances play time, feeds the
 * stage and draws whichever view is in front. onKeyReleased turns released keys into menu, event
 * and dialog actions. A set of boolean flags picks the front view in a fixed priority, and the
 * stage gets no keys while a hint, fee offer, message or main menu is up. Both input methods
 * ignore calls until onStart has completed, and onStop releases the sub-screens and clears that
 * gate.
 */
package ValviFen;

import javax.microedition.lcdui.Image;

public final class GameScreen extends Listener {
    /**
     * Login screen laid over everything else. While it is set, onKey hands it every frame and
     * onKeyReleased hands it every key, and neither advances play time.
     */
    private LoginScreen overlay;
    /**
     * Set from outside to ask for the intro overlay, which the next onKey call builds with state 9
     * and then clears. onStart also clears it, dropping any request made before the screen became
     * ready.
     */
    public static boolean introPending;
    /**
     * Same as introPending, but it builds the overlay with state 19.
     */
    public static boolean endingPending;
    /**
     * Wall-clock time of the current frame. With prevFrameTime it gives frameDelta, the
     * milliseconds between two onKey calls.
     */
    private long cachedFrameTime;
    private long prevFrameTime;
    private long frameDelta;
    /**
     * Accumulates frame time from zero at each onStart. Opening the wallet sets it to -150.
     */
    private long lastTickTime;
    /**
     * Milliseconds since onStart completed. Below 6000 the splash line is drawn, and deliveries,
     * medal summaries, hints and events wait.
     */
    private long splashTimer;
    /**
     * Selected row of the six-entry menu. It is not reset in onStart, so the selection survives
     * leaving and re-entering the screen.
     */
    private int itemSelectionIndex;
    /**
     * One mark per menu row: 1 for the row at itemSelectionIndex and 0 for the rest. The draw code
     * reads it to highlight a row, and the key code moves the 1.
     */
    private int[] difficultyIndex;
    private Image menuBackgroundImage;
    private GameStage gameStage;
    private MenuScreen mainMenu;
    /**
     * Whether the six-entry menu panel is drawn and takes navigation keys. Key 16384 toggles it.
     */
    private boolean menuOpen;
    /**
     * Puts the options MenuScreen in front. While set, game time stops and the stage receives no
     * keys.
     */
    private boolean showMainMenu;
    /**
     * A messageBox prompt (fee, delivery list, leave question or warning) is up and waiting for
     * key 256.
     */
    private boolean messageShown;
    /**
     * Each of these flags puts one sub-screen in front. onKey checks them in a fixed order, and
     * onKeyReleased clears one when that screen's handleKey returns false.
     */
    private boolean missionMenuActive;
    private boolean walletScreenActive;
    private boolean tradingActive;
    private boolean starMapActive;
    private boolean profileActive;
    /**
     * eventBox is showing currentEvent. No new event is polled until onKeyReleased applies this
     * one and clears the flag.
     */
    private boolean eventActive;
    /**
     * The medal summary is being stepped through tab by tab with key 256.
     */
    private boolean showStory;
    /**
     * hintBox is drawn over every other view and swallows all keys until key 256 dismisses it.
     */
    private boolean hintActive;
    /**
     * A fee offer from onStart is waiting for an answer. It also means the leave path is taken
     * when the prompt is declined.
     */
    private boolean feeOffered;
    private MenuBox messageBox;
    private ItemMenuScreen walletScreen;
    private GameController tradeScreen;
    private ProfileScreen profileScreen;
    private MissionMapMenu missionMenu;
    private MessageBox eventBox;
    private MessageBox hintBox;
    private MedalPanel medalPanel;
    public StarMap starMap;
    private GameMessage currentEvent;
    /**
     * Menu panel geometry. menuWidth is never reset, so it can only grow across onStart calls.
     */
    private int menuStartX;
    private int menuHeight;
    private int menuWidth;
    /**
     * Set by requestSkip. The next onStart then skips the fee offer, the scripted stage changes
     * and the slot-3 save. The splash shows text 32 instead of 28, and the flag clears once the
     * splash ends.
     */
    private boolean skipRequested = false;
    private boolean tutorialShown = false;
    /**
     * When set, confirming the messageBox leaves the station through Game.screens[2] instead of
     * just closing the box.
     */
    private boolean medalReward;
    /**
     * Medal summary pages as {index, count} pairs, built by advanceRoute and walked with
     * storyIndex.
     */
    private int[][] tabs;
    private int storyIndex;
    /**
     * Total quantity of cargo types 132 to 153 when trading opened. The increase over this is
     * added to the score when trading closes.
     */
    private int cargoBefore;
    /**
     * Fee asked by the onStart offer, compared with money on confirm.
     */
    private int rewardValue;
    private boolean rewardApplied;
    private boolean medalsChecked;
    private boolean rewardChecked;
    /**
     * Gate for both input methods. Set only at the end of a complete onStart, cleared by onStop.
     */
    private boolean readyToSwitch;
    /**
     * Cargo weight measured on the last station-view frame.
     */
    private int cargoUsed;

    public final GameStage getGameStage() {
        return this.gameStage;
    }

    @Override
    public final void onStop() {
        if (this.tradeScreen != null) {
            this.tradeScreen.release();
        }
        this.tradeScreen = null;
        this.difficultyIndex = null;
        if (this.mainMenu != null) {
            this.mainMenu.close();
        }
        this.mainMenu = null;
        if (this.walletScreen != null) {
            this.walletScreen.onStop();
        }
        this.walletScreen = null;
        this.messageBox = null;
        if (this.gameStage != null) {
            this.gameStage.onStop();
        }
        this.gameStage = null;
        if (this.starMap != null) {
            this.starMap.reset();
        }
        this.starMap = null;
        if (this.profileScreen != null) {
            this.profileScreen.dispose();
        }
        this.profileScreen = null;
        this.readyToSwitch = false;
        this.menuBackgroundImage = null;
        System.gc();
    }

    /**
     * Only sets the flag. It takes effect on the next onStart and on the splash text.
     */
    public final void requestSkip() {
        this.skipRequested = true;
    }

    @Override
    public final void onStart() {
        // GameStage loads over several calls. While it is not ready, onStart only advances it and
        // returns before any state is reset, so callers must repeat onStart until isReady reports
        // true.
        if (this.gameStage == null) {
            this.gameStage = new GameStage(23);
        }
        if (!this.gameStage.isReady()) {
            this.gameStage.onStart();
            return;
        }
        // More than 30000 ms of play since saveTime drains station stock. Each component draws a
        // random 0 to 2 and loses that amount only if it holds more: a stack of 2 with a draw of 2
        // stays at 2, and a stack of 5 with a draw of 2 drops to 3.
        long fullTime = GameState.saveTime;
        GameState.setShip(GameState.getShip());
        if ((GameState.getPlayTime() - fullTime) > 30000L) {
            new LootGenerator();
            ItemStack[] items = GameState.getStation().getComponents();
            if (items != null) {
                for (int i = 0; i < items.length; ++i) {
                    int j = items[i].getQuantity();
                    int k;
                    if (j > (k = Game.random.nextInt(3))) {
                        items[i].addQuantity(-k);
                    }
                }
            }
        }
        GameState.getStation().refresh();
        Defaults.reset();
        // All view flags are cleared so the station view with its menu open is in front after
        // every start.
        this.messageShown = false;
        this.showMainMenu = false;
        this.missionMenuActive = false;
        this.walletScreenActive = false;
        this.tradingActive = false;
        this.starMapActive = false;
        this.menuOpen = true;
        this.profileActive = false;
        this.feeOffered = false;
        this.hintActive = false;
        // Builds the selection marks from the kept itemSelectionIndex. With index 2 the array is
        // {0, 0, 1, 0, 0, 0}.
        this.difficultyIndex = new int[6];
        for (int i = 0; i < this.difficultyIndex.length; ++i) {
            this.difficultyIndex[i] = 0;
            if (i == this.itemSelectionIndex) {
                this.difficultyIndex[i] = 1;
            }
        }
        this.menuStartX = 1;
        // Six rows of 10 pixels sit above a 37-pixel bottom margin. On a 208-pixel-high screen the
        // panel starts at 208 - 37 - 60 = 111.
        this.menuHeight = Game.screenHeight - 37 - this.difficultyIndex.length * 10;

        String s[] = new String[6];
        s[0] = Game.texts.get(62);
        s[1] = Game.texts.get(218);
        s[2] = Game.texts.get(72);
        s[3] = Game.texts.get(33);
        s[4] = Game.texts.get(64);
        s[5] = Game.texts.get(66);
        // Any label wider than the current menuWidth sets it to that width plus 20. With widths 50
        // then 65 the first gives 70, and 65 does not exceed 70, so the panel stays 70 wide.
        for (int j = 0; j < s.length; ++j) {
            int width;
            if ((width = AssetLoader.measureTextAt(s[j], 1)) > this.menuWidth) {
                this.menuWidth = width + 20;
            }
        }
        this.cargoBefore = 0;
        this.rewardValue = 0;
        this.rewardApplied = false;
        this.medalsChecked = false;
        this.rewardChecked = false;
        this.tutorialShown = false;
        this.medalReward = false;
        this.splashTimer = 0L;
        this.messageBox = new MenuBox();
        // The logo file name embeds the current system's cost value, so each value needs its own
        // image resource.
        this.menuBackgroundImage = AssetLoader.loadImage(new StringBuffer().append("/Resource/interface/logo_").append(GameState.getCurrentSystem().getCost()).append(".HCi").toString(), true);
        if (!this.skipRequested) {
            // A fee is offered only outside a summary or hint, before any fee was paid this visit,
            // and when the joystick is tilted toward the current system's cost value. Systems 0
            // and 1 read axis 0, and others read axis 1.
            if (!this.showStory && this.hintBox == null && !this.rewardApplied && GameState.getJoystick().isTiltedToward(GameState.getCurrentSystem().getCost())) {
                int worldId = GameState.getCurrentSystem().getCost();
                int idx = (worldId == 1 || worldId == 0) ? 0 : 1;
                // The axis magnitude is divided by 100 and scaled by 2800, then a random -100 to
                // 99 is added. An axis of 50 gives 1400, so the fee lands between 1300 and 1499.
                this.rewardValue = (int) (Math.abs(GameState.getJoystick().getAxis(idx)) / 100.0F * 2800.0F);
                this.rewardValue += -100 + Game.random.nextInt(200);
                // Text 85 has its "#C" marker replaced by the fee.
                String text = GameState.replace(Game.texts.get(85), new StringBuffer().append(this.rewardValue).toString(), "#C");
                this.messageBox.show(text, true);
                this.feeOffered = true;
                this.messageShown = true;
            }
            // In stage 20 at the home station, existing type-41 component stacks are emptied. A
            // fresh copy from item table entry 41 with arguments 10 and 0 is then added.
            if (GameState.getStage() == 20 && GameState.homeStation.getId() == GameState.getStation().getId()) {
                ItemStack[] items = GameState.getStation().getComponents();
                for (int i = 0; i < items.length; ++i) {
                    if (items[i].getTypeId() == 41) {
                        items[i].setStackSize(0);
                    }
                }
                GameState.getStation().addComponent(
                        AssetCatalog.getItemTable()[41].copyWith(10, 0));
            }
            // In stage 27 at the home station the ship's cargo is cleared.
            if (GameState.getStage() == 27 && GameState.homeStation.getId() == GameState.getStation().getId()) {
                GameState.getShip().setCargo(null);
            }
        }
        // tutorialShown was cleared just above, so slot 3 is saved on every onStart that is not
        // skipped.
        if (!this.tutorialShown && !this.skipRequested) {
            new SaveManager().saveSlot(3);
            this.tutorialShown = true;
        }
        Level.config = null;
        // Stage 1 replaces the ship with a copy of ship table entry 0. It holds only items 90 and
        // 81, both marked selected, and the stage's ship model is swapped to match.
        if (GameState.getStage() == 1) {
            GameState.setShip(AssetCatalog.getShipTable()[0].copy());
            GameState.getShip().setCargo(null);
            ItemStack it = AssetCatalog.getItemTable()[90].copyOne();
            it.setSelected(true);
            GameState.getShip().addCargo(it);
            it = AssetCatalog.getItemTable()[81].copyOne();
            GameState.getShip().addCargo(it);
            it.setSelected(true);
            this.gameStage.swapShipModel(GameState.getShip().getTypeId(), 8);
        }
        Game.sound.playMusic(1);
        this.lastTickTime = 0L;
        // Item and mesh tables are loaded here if nothing loaded them earlier, before any
        // sub-screen needs them.
        if (!Game.assetsReady) {
            AssetCatalog.loadTables(); AssetCatalog.loadMeshes();
        }
        // Clearing both requests drops any intro or ending asked for before this start.
        GameScreen.introPending = false;
        GameScreen.endingPending = false;
        SaveManager sm = new SaveManager();
        int[] arrI = sm.loadIntSlot(5);
        // The first int of slot 5 equal to 1 marks the full version. A missing or empty slot
        // means the trial here.
        if (arrI != null && arrI.length > 0) {
            Game.fullVersion = arrI[0] == 1;
        } else {
            Game.fullVersion = false;
        }
        System.gc();
        // Both timestamps are reset last, so the first frameDelta after a long load stays near
        // zero instead of jumping the timers.
        this.cachedFrameTime = System.currentTimeMillis();
        this.prevFrameTime = System.currentTimeMillis();
        // Opening the gate last means no frame or key runs against half-initialised state.
        this.readyToSwitch = true;
    }

    private void advanceRoute() {
        // Called once after the splash to build the medal summary, then on each key 256 while it
        // shows. While a summary or hint is up it steps to the next tab, and it ends the summary
        // after the last tab or when no tabs exist.
        if (this.showStory || this.hintActive) {
            ++this.storyIndex;
            if (this.tabs == null || this.storyIndex >= this.tabs.length) {
                this.showStory = false;
                return;
            }
            this.medalPanel.setMedal(this.tabs[this.storyIndex][0],
                    this.tabs[this.storyIndex][1]);
            return;
        }
        // Otherwise every positive entry of Defaults.getCounts becomes an {index, count} pair.
        // Counts {0, 3, 0, 1} give tabs {{1, 3}, {3, 1}}, and with no positive counts no summary
        // opens.
        this.tabs = null;
        int[] arr = Defaults.getCounts();
        int total = 0;
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] > 0) {
                ++total;
            }
        }
        if (total > 0) {
            this.tabs = new int[total][2];
            int index = 0;
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i] > 0) {
                    this.tabs[index++] = new int[]{i, arr[i]};
                }
            }
            this.showStory = true;
            this.storyIndex = 0;
            this.medalPanel = new MedalPanel();
            this.medalPanel.setMedal(this.tabs[0][0], this.tabs[0][1]);
        }
    }

    public final boolean isReady() {
        return this.readyToSwitch;
    }

    @Override
    public final void onKey(int keyMask) {
        // Each call counts as one frame. It measures the time since the previous call, advances
        // the play and splash timers, runs the stage and draws the front view, with keyMask as the
        // held input.
        if (!this.readyToSwitch) {
            return;
        }
        MenuPainter.setRightSoftkeyHighlight(false);
        this.cachedFrameTime = System.currentTimeMillis();
        this.frameDelta = this.cachedFrameTime - this.prevFrameTime;
        this.prevFrameTime = this.cachedFrameTime;
        this.lastTickTime += this.frameDelta;
        this.splashTimer += this.frameDelta;
        // A live overlay takes the whole frame, so play time, the stage and all other views freeze
        // until it ends.
        if (this.overlay != null) {
            this.overlay.onKeyPressed(keyMask, (int) this.frameDelta);
            return;
        }
        // A pending intro or ending builds the overlay now. The rest of this frame still runs, and
        // the overlay takes over from the next call.
        if (GameScreen.introPending) {
            this.overlay = new LoginScreen();
            this.overlay.setState(9);
            GameScreen.introPending = false;
        } else if (GameScreen.endingPending) {
            this.overlay = new LoginScreen();
            this.overlay.setState(19);
            GameScreen.endingPending = false;
        }
        // The options menu is handled before time advances, so game time stops while it is open.
        if (this.mainMenu != null && this.mainMenu.isOpen() && this.showMainMenu) {
            this.mainMenu.update(keyMask, (int) this.frameDelta);
            this.mainMenu.render();
            return;
        }
        GameState.advanceTime(this.frameDelta);
        Defaults.setSaveTime(GameState.getPlayTime());
        // The stage runs only when no sub-screen covers it. While the main menu, a fee offer, a
        // hint or a message is up, it gets 0 so play continues without input.
        if (!this.missionMenuActive && !this.walletScreenActive && !this.tradingActive && !this.starMapActive && !this.profileActive && this.gameStage != null) {
            this.gameStage.onKey(this.showMainMenu || this.feeOffered || this.hintActive
                    || this.messageShown ? 0 : keyMask);
        }
        // During the first 6000 ms a line is drawn near the bottom: text 32 after a skip request,
        // text 28 otherwise. The first frame past that clears skipRequested.
        if (this.splashTimer < 6000L) {
            Object ee = Game.texts.get(this.skipRequested ? 32 : 28);
            AssetLoader.drawString((String) ee, 5, Game.screenHeight - 16
                    - AssetLoader.getLineHeight(), 1);
        } else {
            this.skipRequested = false;
        }

        if (this.splashTimer >= 6000L) {
            if (!this.messageShown && !this.eventActive) {
                // Runs once per onStart. Every ItemData entry for this station is copied into the
                // ship's cargo and added to the message as "<quantity>t <name>". The entry is then
                // nulled so it is never delivered twice, and the box opens only if at least one
                // item arrived.
                if (!this.rewardChecked) {
                    Object ff = new StringBuffer().append(Game.texts.get(92))
                            .append("\n").toString();
                    ItemData[] itemData = GameState.itemData;
                    if (itemData != null) {
                        for (int i = 0; i < itemData.length; ++i) {
                            ItemData loopItemData = itemData[i];
                            if (loopItemData == null || loopItemData.level != GameState.getStation().getId()) {
                                continue;
                            }
                            ItemStack it = AssetCatalog.getItemTable()[loopItemData.id].copyWithQuantity(loopItemData.count);
                            GameState.getShip().addCargo(it);
                            ff = new StringBuffer().append(ff).append("\n").append(it.getQuantity()).append("t ").append(
                                    Game.texts.get(569 + it.getTypeId())).toString();
                            itemData[i] = null;
                            this.messageShown = true;
                        }
                    }
                    if (this.messageShown) {
                        this.messageBox.show((String) ff, false);
                    }
                    this.rewardChecked = true;
                }
                if (!this.medalsChecked) {
                    this.advanceRoute();
                    this.medalsChecked = true;
                }
                // One-shot hints, kept shown once through global Game flags. They open only when
                // no summary or other hint is up.
                if (!this.showStory && this.hintBox == null && !Game.flag325 && Defaults.hasNewBadge()) {
                    this.hintBox = new MessageBox(Game.texts.get(325));
                    Game.flag325 = true;
                    this.hintActive = true;
                }
                if (!this.showStory
                        && this.hintBox == null && !Game.flag326 && GameState.isStoryFinished()) {
                    this.hintBox = new MessageBox(Game.texts.get(326));
                    Game.flag326 = true;
                    this.hintActive = true;
                }
            }
            // A new event is polled only when no message or event is open, so each event is shown
            // and applied before the next one is fetched.
            if (!this.messageShown && !this.eventActive) {
                GameMessage event = GameState.getMessageAt(true, 0L);
                if (event != null) {
                    this.currentEvent = event;
                }
                if (event != null) {
                    this.eventBox = new MessageBox(event, null, 1);
                    this.eventActive = true;
                }
            }
            // While a hint shows, the view beneath gets 0 so only the hint reacts to held keys.
            int keyMask2 = keyMask;
            if (this.hintActive) {
                keyMask2 = 0;
            }
            // Front view in fixed priority: event, options menu, missions, wallet, trading, star
            // map, profile, and otherwise the station view.
            if (this.eventActive) {
                if (this.tradingActive || this.walletScreenActive) {
                    MenuPainter.advanceTimers((int) this.frameDelta);
                }
                this.eventBox.update(keyMask2, (int) this.frameDelta);
                this.eventBox.render();
            } else if (this.showMainMenu) {
                this.mainMenu.update(keyMask2, (int) this.frameDelta);
                this.mainMenu.render();
            } else if (this.missionMenuActive) {
                MenuPainter.advanceTimers((int) this.frameDelta);
                this.missionMenu.render(keyMask2, (int) this.frameDelta);
            } else if (this.walletScreenActive) {
                MenuPainter.advanceTimers((int) this.frameDelta);
                this.walletScreen.paint(keyMask2, (int) this.frameDelta);
            } else if (this.tradingActive) {
                MenuPainter.advanceTimers((int) this.frameDelta);
                this.tradeScreen.updateTick(keyMask2, (int) this.frameDelta);
            } else if (this.starMapActive) {
                this.starMap.onDrag(keyMask2, (int) this.frameDelta);
                // Reaching the planet view shows hint 316 once, as long as no other hint is up.
                if (this.starMap != null && this.starMap.isInPlanetView() && this.hintBox == null && !Game.flag316) {
                    this.hintBox = new MessageBox(Game.texts.get(316));
                    Game.flag316 = true;
                    this.hintActive = true;
                }
            } else if (this.profileActive) {
                MenuPainter.advanceTimers((int) this.frameDelta);
                this.profileScreen.paintScreen(keyMask2, (int) this.frameDelta);
            } else {
                MenuPainter.advanceTimers((int) this.frameDelta);
                Game.graphics.drawImage(this.menuBackgroundImage, 3, 3, 0);
                // Over capacity, the "weight/capacity t" text is drawn only on pulse frames, so it
                // blinks, and it uses style 4 instead of 6.
                this.cargoUsed = GameState.getShip().getCargoWeight();
                boolean flag4 = this.cargoUsed > GameState.getShip().getCargoCapacity();
                if ((flag4 && MenuPainter.isPulsePhase()) || !flag4) {
                    Object cargoText = new StringBuffer().append(this.cargoUsed).append("/").append(
                                    GameState.getShip().getCargoCapacity()).append("t")
                            .toString();
                    AssetLoader.drawTextAnchored((String) cargoText,
                            515, 3, flag4
                                    ? 4
                                    : 6,
                            17);
                }
                AssetLoader.drawTextAnchored(GameState.getStation().getName(),
                        this.menuBackgroundImage.getWidth() + 6, 3, 0, 17);
                AssetLoader.drawTextAnchored(new StringBuffer().append(Game.texts.get(37)).append(": ").append(
                                GameState.getStation().getRank())
                                .toString(),
                        this.menuBackgroundImage.getWidth() + 6, 13, 1, 17);
                AssetLoader.drawTextAnchored(MenuPainter.formatNumber(GameState.getMoney()),
                        Game.screenWidth - 3, Game.screenHeight - 16
                                - 2,
                        1, 34);
                // The panel is 15 + (6 + 1) * 10 - 5 = 80 pixels high. Rows start 14 below its top
                // and step 10 pixels, and a row is highlighted where its mark is 1.
                if (this.menuOpen) {
                    MenuPainter.drawPanel("", this.menuStartX, this.menuHeight, this.menuWidth, 15
                            + (this.difficultyIndex.length + 1) * 10
                            - 5);
                    MenuPainter.drawButtonText(Game.texts.get(62), this.menuStartX,
                            this.menuHeight + 14, this.menuWidth, this.difficultyIndex[0] == 1, false, true);
                    MenuPainter.drawButtonText(Game.texts.get(218), this.menuStartX, this.menuHeight + 14 + 10,
                            this.menuWidth, this.difficultyIndex[1] == 1, false, true);
                    MenuPainter.drawButtonText(Game.texts.get(72), this.menuStartX,
                            this.menuHeight + 14 + 20, this.menuWidth, this.difficultyIndex[2] == 1, false, true);
                    MenuPainter.drawButtonText(Game.texts.get(33), this.menuStartX,
                            this.menuHeight + 14 + 30, this.menuWidth, this.difficultyIndex[3] == 1, false, true);
                    MenuPainter.drawButtonText(Game.texts.get(64), this.menuStartX,
                            this.menuHeight + 14 + 40, this.menuWidth, this.difficultyIndex[4] == 1, false, true);
                    MenuPainter.drawButtonText(Game.texts.get(66), this.menuStartX,
                            this.menuHeight + 14 + 50, this.menuWidth, this.difficultyIndex[5] == 1, false, true);
                } else if (!this.eventActive && !this.tradingActive && !this.starMapActive && !this.showMainMenu && !this.missionMenuActive && !this.messageShown && !this.showStory
                        && !this.profileActive) {
                    MenuPainter.advanceTimers((int) this.frameDelta);
                    MenuPainter.setRightSoftkeyHighlight(MenuPainter.isBlinkPhase());
                }

                // The summary and the message box each blank the softkeys. In stage 2 the right
                // label disappears on pulse frames.
                if (this.showStory) {
                    MenuPainter.drawSoftkeys("", "");
                    this.medalPanel.paint();
                } else if (this.messageShown) {
                    MenuPainter.drawSoftkeys("", "");
                    this.messageBox.paint();
                } else {
                    MenuPainter.drawSoftkeys(Game.texts.get(67),
                            GameState.getStage() == 2 && MenuPainter.isPulsePhase()
                                    ? ""
                                    : Game.texts.get(239));
                }
            }
            // The hint is drawn last, over every other view, and it alone gets the raw keyMask.
            if (this.hintActive) {
                if (this.hintBox == null) {
                    this.hintActive = false;
                    return;
                }
                this.hintBox.update(keyMask, (int) this.frameDelta);
                this.hintBox.render();
            }
        }
    }

    @Override
    public final void onKeyReleased(int keyMask) {
        // Key releases are handled in the same priority as drawing. Only the first matching state
        // reacts, and the rest are ignored for that key.
        if (!this.readyToSwitch) {
            return;
        }
        if (this.overlay != null) {
            // The overlay ends when handleKey returns false. The full-version flag is reloaded, but
            // unlike onStart a missing slot leaves it unchanged.
            if (!this.overlay.handleKey(keyMask)) {
                this.overlay = null;
                SaveManager sm = new SaveManager();
                int[] arrI = sm.loadIntSlot(5);
                if (arrI != null && arrI.length > 0) {
                    Game.fullVersion = arrI[0] == 1;
                }
            }
            return;
        }
        // During the splash only key 256 matters, and it ends the splash by moving the timer past
        // 6000.
        if (this.splashTimer < 6000L) {
            if (keyMask == 256) {
                this.splashTimer = 6001L;
                return;
            }
        } else if (this.hintActive) {
            if (keyMask == 256) {
                this.hintActive = false;
                this.hintBox = null;
                return;
            }
        } else if (this.eventActive) {
            // The event box keeps the key while handleKey returns true. When it returns false, the
            // event is applied below.
            if (this.eventBox.handleKey(keyMask)) {
                return;
            }
            // A type-8 event that is not cached removes cargo. It passes X and Y in the order that
            // type id and quantity are passed to removeCargo further down.
            if (this.currentEvent.getType() == 8) {
                if (!this.currentEvent.isCached()) {
                    GameState.getShip().removeCargo(this.currentEvent.getX(),
                            this.currentEvent.getY());
                    if (this.tradeScreen != null) {
                        this.tradeScreen.startGame();
                    }
                }
            } else if (!this.currentEvent.isCached()
                    && this.currentEvent.getType() == 11) {
                GameState.setPassengers(0);
                GameState.rewardCredits += this.currentEvent.getY();
                ItemStack[] items = GameState.getShip().getCargo();
                if (items != null) {
                    for (int i = 0; i < items.length; ++i) {
                        if ((items[i].isSelected() && items[i].getTypeId() == 116) || (items[i].getTypeId() == 117)) {
                            GameState.getShip().removeCargo(items[i].getTypeId(), items[i].getQuantity());
                            if (this.tradeScreen != null) {
                                this.tradeScreen.startGame();
                            }
                            break;
                        }
                    }
                }
            } else if (this.currentEvent.getType() != 3
                    && this.currentEvent.getType() != 5
                    && this.currentEvent.getType() != 11
                    && this.currentEvent.getType() == 0) {
                ItemStack[] items = GameState.getShip().getCargo();
                if (items != null) {
                    for (int i = 0; i < items.length; ++i) {
                        if ((items[i].isSelected() && items[i].getTypeId() == 116)) {
                            GameState.getShip().removeCargo(items[i].getTypeId(), items[i].getQuantity());
                            if (this.tradeScreen != null) {
                                this.tradeScreen.startGame();
                            }
                            break;
                        }
                    }
                }
                GameState.bonusPoints += this.currentEvent.getY();
            }
            // Cached events are marked read. In stages 9, 44 and 18 they end here without the
            // money payout: stages 9 and 44 also clear the current message and hand this screen
            // back to the screen manager, and stage 18 resets the ship model.
            if (this.currentEvent.isCached()) {
                GameState.markRead();
                if ((GameState.getStage() == 9)
                        || (GameState.getStage() == 44)) {
                    GameState.consumeEvent(this.currentEvent);
                    GameState.setCurrentMessage(GameMessage.EMPTY);
                    this.eventActive = false;
                    Game.screenManager.setScreen(this);
                    return;
                } else if ((GameState.getStage() == 18)) {
                    this.gameStage.swapShipModel(GameState.getShip().getTypeId(), 0);
                    GameState.consumeEvent(this.currentEvent);
                    this.eventActive = false;
                    return;
                }
            } else {
                GameState.cancelEvent();
            }

            // Every other event pays its data length in money, is consumed and closes.
            GameState.addMoney(this.currentEvent.getDataLength());
            GameState.consumeEvent(this.currentEvent);
            this.eventActive = false;
            return;
        } else if (this.walletScreenActive) {
            // The wallet closes when its handleKey returns false. The stage is refreshed and the
            // station music returns.
            if (!this.walletScreen.handleKey(keyMask)) {
                this.gameStage.refresh();
                this.walletScreenActive = false;
                Game.sound.playMusic(1);
                return;
            }
        } else if (this.tradingActive) {
            // Trading hints depend on the key, the trade mode and an idle trade screen. Only the
            // first matching one opens, and the key is still passed to the trade screen.
            if (!Game.flag310 && (keyMask == 4) && this.tradeScreen.isIdle() && this.tradeScreen.getMode() == 1) {
                this.hintBox = new MessageBox(Game.texts.get(310));
                Game.flag310 = true;
                this.hintActive = true;
            } else if (!Game.flag312 && (keyMask == 32) && this.tradeScreen.isIdle() && this.tradeScreen.getMode() == 1) {
                this.hintBox = new MessageBox(Game.texts.get(312));
                Game.flag312 = true;
                this.hintActive = true;
            } else if (!Game.flag313 && (keyMask == 256) && this.tradeScreen.isIdle() && this.tradeScreen.getMode() == 2) {
                this.hintBox = new MessageBox(Game.texts.get(313));
                Game.flag313 = true;
                this.hintActive = true;
            } else if (!Game.flag311 && (keyMask == 256) && this.tradeScreen.getSelectedItem() != null && this.tradeScreen.getSelectedItem().isAvailable() && this.tradeScreen.isIdle() && this.tradeScreen.getMode() == 0) {
                this.hintBox = new MessageBox(Game.texts.get(311));
                Game.flag311 = true;
                this.hintActive = true;
            }
            // When trading closes, the quantity of cargo types 132 to 153 is counted again and
            // only an increase scores. Going from 4 to 7 adds 3, and a drop adds nothing.
            if (!this.tradeScreen.handleKey(keyMask)) {
                int i = 0;
                ItemStack[] items = GameState.getShip().getCargo();
                if (items != null) {
                    for (int k = 0; k < items.length; ++k) {
                        if (items[k].getTypeId() >= 132
                                && items[k].getTypeId() < 154) {
                            i += items[k].getQuantity();
                        }
                    }
                }
                if (i > this.cargoBefore) {
                    GameState.score += i - this.cargoBefore;
                }
                this.gameStage.refresh();
                this.tradingActive = false;
                return;
            }
        } else if (this.starMapActive) {
            if (!this.starMap.onKey(keyMask)) {
                this.starMapActive = false;
                return;
            }
        } else if (this.missionMenuActive) {
            if (!this.missionMenu.handleKey(keyMask)) {
                this.missionMenuActive = false;
                return;
            }
        } else if (this.profileActive) {
            // Key 32 shows hint 323 once and still reaches the profile screen.
            if (!Game.flag323
                    && (keyMask == 32)) {
                this.hintBox = new MessageBox(Game.texts.get(323));
                Game.flag323 = true;
                this.hintActive = true;
            }
            if (!this.profileScreen.handleKey(keyMask)) {
                this.profileActive = false;
                return;
            }
        } else if (this.showStory) {
            // Key 256 steps the summary through advanceRoute, which ends it after the last tab.
            if (keyMask == 256) {
                this.advanceRoute();
                return;
            }
        } else if (this.messageShown) {
            // Keys 4 and 32 switch the box between its active and inactive choice. Key 256
            // confirms.
            if (keyMask == 4) {
                this.messageBox.activate();
            }
            if (keyMask == 32) {
                this.messageBox.deactivate();
            }
            if (keyMask == 256) {
                // The leave path runs when medalReward is set and the box is active, or when it is
                // inactive during a fee offer. Pending stage, level and slot are cleared, Defaults
                // is saved and Game.screens[2] takes over.
                if ((this.messageBox.isActive() && this.medalReward)
                        || (
                           !this.messageBox.isActive() && this.medalReward && this.feeOffered)) {
                    this.medalReward = false;
                    GameState.setShip(
                            GameState.getShip());
                    GameState.pendingStage = -1;
                    GameState.pendingLevel = -1;
                    GameState.pendingSlot = -1;
                    Defaults.save();
                    Game.screenManager.setScreen(Game.screens[2]);
                    return;
                } else if (this.feeOffered) {
                    if (this.messageBox.isActive()) {
                        // Too little money shows text 83 with the shortfall, e.g. a fee of 1300
                        // with 1000 in hand shows 300. medalReward then makes the next confirm
                        // leave whichever choice is active.
                        if (GameState.getMoney() < this.rewardValue) {
                            Object rrr =
                                    Game.texts.get(
                                            83);
                            rrr =
                                    GameState.replace(
                                            (String) rrr,
                                            MenuPainter.formatNumber(this.rewardValue - GameState.getMoney()),
                                            "#C");
                            this.messageBox.show((String) rrr, false);
                            this.medalReward = true;
                            this.feeOffered = true;
                            this.messageShown = true;
                            return;
                        } else {
                            // Paying marks the fee as settled, so later onStart calls in this
                            // visit do not offer it again.
                            GameState.addMoney(-this.rewardValue);
                            this.rewardApplied = true;
                            this.feeOffered = false;
                            this.messageShown = false;
                        }
                    } else {
                        // Declining the fee leaves the station without paying.
                        this.medalReward = false;
                        GameState.setShip(
                                GameState.getShip());
                        GameState.pendingStage = -1;
                        GameState.pendingLevel = -1;
                        GameState.pendingSlot = -1;
                        Defaults.save();
                        Game.screenManager.setScreen(Game.screens[2]);
                    }
                }
                // Any other confirmation, including declining the leave question, just closes the
                // box.
                this.messageShown = false;
                return;
            }
        } else {
            if (this.menuOpen && !this.showMainMenu) {
                if (keyMask == 256 && !this.eventActive && !this.showStory) {
                    // Each entry has a minimum stage below which hint 257 shows instead: trading
                    // 5, wallet 13, star map 9, missions 13. Profile and options always open.
                    switch (this.itemSelectionIndex) {
                        case 0:
                            if (GameState.getStage() < 5) {
                                this.hintBox = new MessageBox(Game.texts.get(257));
                                this.hintActive = true;
                                return;
                            }
                            // The trade screen is created once and started. It is started again
                            // after the wallet or mission menu reports an action, and that report
                            // is then cleared.
                            if (this.tradeScreen == null) {
                                this.tradeScreen = new GameController();
                                this.tradeScreen.startGame();
                            }
                            if (this.walletScreen != null && this.walletScreen.isActionDone()) {
                                this.tradeScreen.startGame();
                                this.walletScreen.clearActionDone();
                            } else if (this.missionMenu != null && this.missionMenu.isMissionTaken()) {
                                this.tradeScreen.startGame();
                                this.missionMenu.clearMissionTaken();
                            }
                            // The quantity of cargo types 132 to 153 is recorded now so that
                            // closing trading can score only the gain.
                            this.cargoBefore = 0;
                            ItemStack[] items = GameState.getShip().getCargo();
                            if (items != null) {
                                for (int k = 0; k < items.length; ++k) {
                                    if (items[k].getTypeId() >= 132 && items[k].getTypeId() < 154) {
                                        this.cargoBefore += items[k].getQuantity();
                                    }
                                }
                            }
                            this.tradingActive = true;
                            if (this.hintBox == null && !Game.flag309) {
                                this.hintBox = new MessageBox(Game.texts.get(309));
                                Game.flag309 = true;
                                this.hintActive = true;
                            }
                            return;
                        case 1:
                            if (GameState.getStage() < 13) {
                                this.hintBox = new MessageBox(Game.texts.get(257));
                                this.hintActive = true;
                                return;
                            }
                            if (this.walletScreen == null) {
                                this.walletScreen = new ItemMenuScreen();
                            } else {
                                this.walletScreen.reload();
                            }
                            // The wallet plays its own music, which the close path switches back
                            // to music 1.
                            Game.sound.playMusic(2);
                            this.walletScreenActive = true;
                            this.lastTickTime = -150L;
                            if (this.hintBox == null && !Game.flag314) {
                                this.hintBox = new MessageBox(Game.texts.get(314));
                                Game.flag314 = true;
                                this.hintActive = true;
                            }
                            return;
                        case 2:
                            if (GameState.getStage() < 9) {
                                this.hintBox = new MessageBox(Game.texts.get(257));
                                this.hintActive = true;
                                return;
                            }
                            // An overloaded ship cannot open the star map and gets warning text
                            // 84.
                            if (GameState.getShip().getCargoWeight() > GameState.getShip().getCargoCapacity()) {
                                this.messageBox.show(Game.texts.get(84));
                                this.messageShown = true;
                                return;
                            }
                            if (this.starMap == null) {
                                this.starMap = new StarMap(false, null, false, -1);
                            } else {
                                this.starMap.enter(false, null, false, -1);
                            }
                            // Holding at least one item 85 switches the map into its select mode.
                            if (ItemStack.containsAtLeast(85, 1, GameState.getShip().getCargo())) {
                                this.starMap.setSelectMode(false, true);
                            }
                            this.starMapActive = true;
                            // The first star-map hint depends on progress: text 315 from stage 16
                            // on, text 316 before it, each shown only once.
                            if (this.hintBox == null
                                    && !Game.flag315 && GameState.getStage() >= 16) {
                                this.hintBox = new MessageBox(Game.texts.get(315));
                                Game.flag315 = true;
                                this.hintActive = true;
                                return;
                            }
                            if (this.hintBox == null
                                    && !Game.flag316 && GameState.getStage() < 16) {
                                this.hintBox = new MessageBox(Game.texts.get(316));
                                Game.flag316 = true;
                                this.hintActive = true;
                            }
                            return;

                        case 3:
                            if (GameState.getStage() < 13) {
                                this.hintBox = new MessageBox(Game.texts.get(257));
                                this.hintActive = true;
                                return;
                            }
                            if (this.missionMenu == null) {
                                this.missionMenu = new MissionMapMenu();
                            } else {
                                this.missionMenu.reset();
                            }
                            this.missionMenuActive = true;
                            if (this.hintBox == null && !Game.flag318) {
                                this.hintBox = new MessageBox(Game.texts.get(318));
                                Game.flag318 = true;
                                this.hintActive = true;
                            }
                            return;
                        case 4:
                            if (this.profileScreen == null) {
                                this.profileScreen = new ProfileScreen();
                            } else {
                                this.profileScreen.initLabels();
                            }
                            this.profileActive = true;
                            if (this.hintBox == null && !Game.flag322) {
                                this.hintBox = new MessageBox(Game.texts.get(322));
                                Game.flag322 = true;
                                this.hintActive = true;
                            }
                            return;
                        case 5:
                            if (this.mainMenu == null) {
                                this.mainMenu = new MenuScreen();
                            }
                            this.showMainMenu = true;
                            // Options always opens on its options page.
                            this.mainMenu.setPage(MenuScreen.PAGE_OPTIONS);
                            return;
                        default:
                            break;
                    }
                }

                // Keys 64 and 2 move the selection down and up with wrap-around. From row 5,
                // moving down gives row 0, and from row 0, moving up gives row 5.
                if (keyMask == 64) {
                    this.difficultyIndex[this.itemSelectionIndex] = 0;
                    if (this.itemSelectionIndex < this.difficultyIndex.length - 1) {
                        ++this.itemSelectionIndex;
                    } else {
                        this.itemSelectionIndex = 0;
                    }
                    this.difficultyIndex[this.itemSelectionIndex] = 1;
                }
                if (keyMask == 2) {
                    this.difficultyIndex[this.itemSelectionIndex] = 0;
                    if (this.itemSelectionIndex > 0) {
                        --this.itemSelectionIndex;
                    } else {
                        this.itemSelectionIndex = this.difficultyIndex.length - 1;
                    }
                    this.difficultyIndex[this.itemSelectionIndex] = 1;
                }
                // Key 16384 hides the panel and ends handling. Other keys fall through to the
                // leave check below.
                if (keyMask == 16384) {
                    this.menuOpen = !this.menuOpen;
                    return;
                }

            }

            // Key 8192 asks to leave. Over-capacity, stage 6, stage 7 with an empty hold, and stage
            // 20 at home block it with a hint.
            if (!this.showMainMenu && keyMask == 8192) {
                if (GameState.getShip().getCargoWeight() > GameState.getShip().getCargoCapacity()) {
                    this.messageBox.show(Game.texts.get(84), false);
                    this.messageShown = true;
                    return;
                }
                if (GameState.getStage() == 6 || (GameState.getStage() == 7 && GameState.getShip().getCargoWeight() == 0 && GameState.getShip().getCargoCapacity() == GameState.getShip().getPassengerCapacity())) {
                    if (GameState.getShip().getCargoWeight() == 0) {
                        this.hintBox = new MessageBox(Game.texts.get(258));
                    } else {
                        this.hintBox = new MessageBox(Game.texts.get(259));
                    }
                    this.hintActive = true;
                    return;
                }
                if (GameState.getStage() == 20 && GameState.getStation().getId() == GameState.homeStation.getId()) {
                    this.hintBox = new MessageBox(Game.texts.get(260));
                    this.hintActive = true;
                    return;
                }
                // In stage 21 at home empty stacks are dropped first. Leaving is then offered only if
                // item 41 is held.
                if (GameState.getStage() == 21 && GameState.getStation().getId() == GameState.homeStation.getId()) {
                    GameState.getShip().recalculate();
                    if (ItemStack.containsAtLeast(41, 1, GameState.getShip().getCargo())) {
                        // Confirming this prompt leaves the station, because medalReward is set
                        // with the box active.
                        if (!this.messageShown && !this.eventActive && !this.showStory) {
                            this.messageBox.show(Game.texts.get(217), true);
                            this.messageBox.activate();
                            this.messageShown = true;
                            this.medalReward = true;
                        }
                    } else {
                        this.hintBox = new MessageBox(Game.texts.get(260));
                        this.hintActive = true;
                        return;
                    }
                    return;
                }
                // Any other stage asks the leave question, unless a message, event or summary is
                // already up.
                if (!this.messageShown && !this.eventActive && !this.showStory) {
                    this.messageBox.show(Game.texts.get(217), true);
                    this.messageBox.activate();
                    this.messageShown = true;
                    this.medalReward = true;
                    return;
                }
                return;

            } else if (this.showMainMenu) {
                // The options menu gets every key first. Keys 4, 32, 2, 64 and 16384 then move its
                // selection, scroll it or toggle its help.
                this.mainMenu.handleKey(keyMask);
                if (this.mainMenu != null) {
                    if (keyMask == 4) {
                        this.mainMenu.selectPrevious();
                    }
                    if (keyMask == 32) {
                        this.mainMenu.selectNext();
                    }
                    if (keyMask == 2) {
                        this.mainMenu.scrollUp((int) this.frameDelta);
                    }
                    if (keyMask == 64) {
                        this.mainMenu.scrollDown((int) this.frameDelta);
                    }
                    if (keyMask == 16384) {
                        this.mainMenu.toggleHelp();
                    }
                    // Key 8192 closes the menu only when back reports it is at the top level, and
                    // it resets the page for next time.
                    if (keyMask == 8192 && this.mainMenu.back()) {
                        this.showMainMenu = !this.showMainMenu;
                        this.mainMenu.setPage(MenuScreen.PAGE_OPTIONS);
                    }
                    // A successful confirm closes the options menu and returns to the station
                    // view.
                    if (keyMask == 256 && !this.eventActive && !this.showStory && this.mainMenu.confirm()) {
                        this.showMainMenu = false;
                        return;
                    }
                }
            } else if (keyMask == 16384) {
                this.menuOpen = !this.menuOpen;
            }

        }

    }
}
