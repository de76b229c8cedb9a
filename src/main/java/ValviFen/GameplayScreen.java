/*
 * Runs the in-flight game screen. onStart loads a Level, takes its PlayerController, and builds
 * the camera, scene group, camera rig and HUD helpers. onKey is then called with the current key
 * bitmask and runs a whole frame: timing, mission, message and departure logic, then drawing.
 * onKeyReleased handles single key values, and onStop releases everything and clears running,
 * which turns both calls into no-ops. The paused flag, together with inMenu, inItemMenu, inNotice,
 * inInfo, inEvent and inConfirm, decides which overlay owns drawing and input, while ship hull,
 * shield and armor reach the next onStart through GameState.lastX, lastY and lastZ.
 */
package ValviFen;

public final class GameplayScreen extends Listener {
    /**
     * The player taken from the level in onStart; its own world field holds the hull, shield and
     * armor that are saved to and restored from GameState.
     */
    private PlayerController world;
    private Camera2 camera;
    private TransformGroup scene;
    private CameraRig cameraRig;
    private AimController hud;
    private HudOverlay events;
    private Level arena;
    /**
     * Consulted every frame: its update result becomes busy, and its elapsedTime and ckState0
     * drive hints, message timing and the countdown check.
     */
    private CutsceneDirector controller;
    private TargetHud targets;
    private DialogPanel stats;
    private MenuScreen menu;
    private MessageBox messageBox;
    private MessageBox infoBox;
    /**
     * Created on first need and shared by the station prompt, the event menu's use request and the
     * target check; it is reset and set back to null whenever its selection closes, so each
     * opening starts fresh.
     */
    private StarMap confirmBox;
    private ChoiceMenu itemMenu;
    /**
     * One MenuBox reused for the two-option station prompt and for the game-over prompt; both
     * branches create it only if it is still null.
     */
    private MenuBox notice;
    /**
     * Only set by resetCamera during a finale departure; onKey adds it to the scene each frame
     * while it exists, and onStop destroys it.
     */
    private GameObject gameObject;

    private boolean running;
    private boolean firstRun;
    /**
     * While true, onKey freezes mission timers and only draws the overlay chosen by the in* flags,
     * and onKeyReleased routes keys to that overlay.
     */
    private boolean paused;
    private boolean inMenu;
    /**
     * Holds the last CutsceneDirector.update result; while true, idleTime stops growing and the
     * interactive key handling in onKeyReleased is replaced by the skip and boost keys.
     */
    private boolean busy;
    private boolean gameOver;
    private boolean inNotice;
    private boolean inConfirm;
    private boolean inItemMenu;
    private boolean hasTarget;
    private boolean canAct;
    /**
     * Makes sound effect 7 play at most once during a departure.
     */
    private boolean warned;
    private boolean inInfo;
    private boolean flipped;
    private boolean inEvent;
    /**
     * Set only by resetCamera; from then on onKey runs the departure flight every frame until the
     * screen switches.
     */
    private boolean departing;
    /**
     * Chooses which object the departure follows: the spawned gameObject when true, the second
     * backdrop entry when false.
     */
    private boolean finale;
    /**
     * Ensures message 3 and priority 50 are sent to gameObject only once in a finale departure.
     */
    private boolean bombReady;
    /**
     * Limits the timer-expired info box to one showing per onStart.
     */
    private boolean warnedLow;

    /**
     * Either 0 or 1; it records which of the two camera offsets the rail toggle key last applied.
     */
    private int state;
    private int fieldOfView;
    /**
     * The bitmask from the latest onKey call, handed on to world.update in the same frame.
     */
    private int keyState;

    private long now;
    private long lastTime;
    /**
     * Milliseconds between two onKey calls; every timer and movement step in a frame is scaled by
     * it.
     */
    private long frameDelta;
    /**
     * Grows with every frame, paused or not, and is cleared after a pause-menu scroll step and by
     * key handling, which gives the menu its 150 ms repeat rate.
     */
    private long tickAccumulator;
    private long totalTime;
    /**
     * Grows only while neither paused nor busy, and is cleared whenever it passes 5000 ms and on
     * game over; its 5000 and 3000 ms thresholds pace message checks and the game-over prompt.
     */
    private long idleTime;

    /**
     * Reused as scratch space: the getPosition and fillPosition calls write into it and return it,
     * so the departure code reads fresh coordinates without allocating.
     */
    private Vec3 endPos = new Vec3();

    /**
     * Releases the level, player and overlays and sets the references to null. Clearing running is
     * what keeps later onKey and onKeyReleased calls from touching the null fields.
     */
    public final void onStop() {
        if (world != null) {
            world.dispose();
        }

        world = null;
        if (confirmBox != null) {
            confirmBox.reset();
        }

        confirmBox = null;
        if (messageBox != null) {
            messageBox.close();
        }

        messageBox = null;
        camera = null;
        if (arena != null) {
            arena.release();
        }

        arena = null;
        if (targets != null) {
            targets.release();
        }

        targets = null;
        if (stats != null) {
            stats.clear();
        }

        stats = null;
        if (events != null)
        events.releaseImages();
        if (menu != null) {
            menu.close();
        }

        if (gameObject != null) {
            gameObject.destroy();
            gameObject = null;
        }

        // The rig outlives this method, so its target is cleared and it is reset rather than
        // dropped.
        if (cameraRig != null) {
        cameraRig.setTarget(null);
        cameraRig.reset();
        }
        scene = null;
        camera = null;
        menu = null;
        controller = null;
        running = false;
        itemMenu = null;
        // GPS mode is turned on only for the length of one flight, so leaving the screen always
        // switches it off.
        GameState.gpsMode = false;
        System.gc();
    }

    /**
     * A failed loadLevel returns before running is set, so the screen then ignores every frame and
     * key.
     */
    public final void onStart() {
        if (arena == null) {
            arena = new Level();
        }

        // The vortex's story stages fly with it open (GPS mode), in this flight only.
        GameState.gpsMode = GameState.isVortexStage();
        // gpsMode is set before this call because the level is loaded after it is known whether
        // this flight is a vortex stage.
        if (!arena.loadLevel()) {
            return;
        }
        world = arena.getPlayer();

        events = new HudOverlay();

        stats = new DialogPanel();
        stats.setItems(arena.getPickups());

        camera = Camera2.create(Game.screenWidth, Game.screenHeight, 750, 500, 32000);

        scene = new TransformGroup();
        scene.addChild(camera);
        Game.scene.setCamera(camera);

        // The rig and the AimController both work from the player's root node and the new camera;
        // the aim controller stays disabled until resetCamera enables it for a departure.
        cameraRig = new CameraRig(world.root, camera);
        hud = new AimController(world.root, camera);
        hud.setEnabled(false);
        scene.addChild(hud);

        scene.addChild(cameraRig);

        targets = new TargetHud(arena);
        // The director receives the rig, aim controller, level, HUD and target HUD, and drives
        // them during cutscenes through its update call in onKey.
        controller = new CutsceneDirector(cameraRig, hud, arena, events, targets);
        CutsceneDirector.attachCamera(cameraRig, arena);
        world.attachCamera(cameraRig);

        // firstRun starts true only on stage 0; key 512 later toggles it, and while it is true
        // onKey calls handleInput with mode 0 every unbusy frame.
        firstRun = GameState.getStage() == 0;
        gameOver = false;
        state = 0;

        paused = false;
        busy = false;
        idleTime = 0L;

        inItemMenu = false;
        inNotice = false;

        now = System.currentTimeMillis();
        lastTime = System.currentTimeMillis();

        // restore the ship values saved when the screen was left
        if (GameState.lastX >= 0) {
            // A negative value means nothing was saved. Right after restoring, the three fields
            // are overwritten with the profile values, so a value saved on leaving is applied
            // once; for example a lastX of 40 sets health 40, then lastX becomes profile.getX()
            // until the next exit stores the hull again.
            world.world.setHealth(GameState.lastX);
        }

        if (GameState.lastY >= 0) {
            world.world.setShield(GameState.lastY);
        }

        if (GameState.lastZ >= 0) {
            world.world.setArmor(GameState.lastZ);
        }

        world.refreshCoinCount();
        GameState.lastX = GameState.getProfile().getX();
        GameState.lastY = GameState.getProfile().getY();
        GameState.lastZ = GameState.getProfile().getZ();

        if (!GameState.isDocked()) {
            // The station is recorded only when not docked; the crash exit and the docked use
            // request later return to GameDataLoader.getStation(savedZone).
            GameState.savedZone = GameState.getStation().getId();
        }

        inInfo = false;
        inConfirm = false;
        hasTarget = false;
        canAct = false;
        MenuPainter.setRightSoftkeyHighlight(false);
        System.gc();
        now = System.currentTimeMillis();
        lastTime = System.currentTimeMillis();
        // Timing and idle counters are cleared again after System.gc(), so the time the collection
        // takes is not counted as the first frame's delta.
        idleTime = 0L;
        running = true;
        flipped = false;
        inEvent = false;
        departing = false;
        finale = false;
        bombReady = false;
        warnedLow = false;
        warned = false;

        if (GameState.getProfile().hasFlag(Game.FLAG_INTRO)) {
            arena.getPlayer().applyFlag(Game.FLAG_INTRO);
        }

        // Stages 0 and 1 always get track 4; later stages pick track 4 or 0 with equal chance
        // through nextInt(2).
        if (GameState.getStage() == 0 || GameState.getStage() == 1
                || Game.random.nextInt(2) == 0) {
            Game.sound.playMusic(4);
        } else {
            Game.sound.playMusic(0);
        }
    }

    public final boolean isReady() {
        return running;
    }

    /**
     * Works as a per-frame step: each call measures the time since the previous one, updates state
     * from the held key bits and draws. The outer try prints and swallows any exception, so one
     * bad frame does not stop the screen.
     */
    public final void onKey(int key) {
        keyState = key;
        try {
            if (!running) return;
            now = System.currentTimeMillis();
            // For example, lastTime 1000 and now 1033 give a frameDelta of 33 ms for this frame.
            frameDelta = now - lastTime;
            lastTime = now;
            totalTime += frameDelta;
            tickAccumulator += frameDelta;
            // While paused, the director clock, idle time, GameState timers and MenuPainter timers
            // stand still, so an overlay freezes mission countdowns; tickAccumulator and totalTime
            // keep counting.
            if (!paused) {
                controller.elapsedTime += frameDelta;
                if (!busy) {
                    idleTime += frameDelta;
                }

                GameState.timeLeft(frameDelta);
                MenuPainter.advanceTimers((int) frameDelta);
                GameState.timer -= frameDelta;
            }

            if (!gameOver) {
                if (paused) {
                    // The pause menu steps only when no other overlay is open; it shares paused
                    // with all of them.
                    if (menu != null && !inEvent && !inMenu && !inItemMenu && !inNotice && !inInfo) {
                        menu.update(key, (int) frameDelta);
                        // key repeat while the menu is held open
                        if (tickAccumulator > 150L) {
                            tickAccumulator = 0L;
                            if ((key & 2) != 0) {
                                menu.scrollUp((int) frameDelta);
                            }
                            if ((key & 0x40) != 0) {
                                menu.scrollDown((int) frameDelta);
                            }
                        }
                    }
                    // Checked again after the menu update, so nothing below draws if the screen
                    // was stopped in the meantime.
                    if (!running) return;

                    // The world is drawn frozen first and then exactly one overlay on top, tested
                    // in fixed order: item menu, notice, info box, event HUD, message box, and
                    // finally the pause menu.
                    arena.renderPaused();
                    world.syncView();

                    Game.renderer.paint(Game.graphics);
                    Game.scene.renderAll();
                    Game.renderer.init();
                    if (inItemMenu) {
                        itemMenu.draw();
                        return;
                    }
                    if (inNotice) {
                        notice.paint();
                        return;
                    }
                    if (inInfo) {
                        infoBox.update(key, (int) frameDelta);
                        // The star map is kept animating with no key bits while an info box covers
                        // it.
                        if (inConfirm) {
                            confirmBox.onDrag(0, (int) frameDelta);
                        }
                        infoBox.render();
                        return;
                    }
                    if (inEvent) {
                        // paused is always true in this branch, so the HUD gets a zero time step,
                        // and the countdown passed is ckState0 minus elapsedTime.
                        events.paintHud(paused ? 0L : frameDelta, controller.ckState0 - controller.elapsedTime, world, firstRun);
                        events.updateWheel((int) frameDelta);
                        return;
                    }
                    if (inMenu) {
                        MenuPainter.advanceTimers((int) frameDelta);
                        messageBox.update(key, (int) frameDelta);
                        messageBox.render();
                        return;
                    }

                    menu.render();
                    return;
                }

                // Once the player reports finished, the frame ends here, so no later check or
                // rendering runs on the screen being left.
                if (world.isFinished()) {
                    // A finished warp leaves for screen 2 with the selected station as
                    // destination, storing the ship values for the next onStart.
                    GameState.setTarget(GameDataLoader.getStation(targets.getSelectedIndex()));
                    GameState.setStation(GameState.getTarget());
                    Level.enable();
                    GameState.lastX = world.world.getHull();
                    GameState.lastY = world.world.getShield();
                    GameState.lastZ = world.world.getArmor();

                    Game.screenManager.setScreen(Game.screens[2]);

                    return;
                }

                // departure sequence: the camera flies off until it is far enough past the end position
                if (departing) {
                    // Per frame the camera moves by frameDelta times 3 in x and back by twice
                    // frameDelta in z for a finale, or 5 and 3 times frameDelta otherwise; at 20
                    // ms that is x+60, z-40 against x+100, z-60. endPos is refilled first, so the
                    // distances below follow the target's current position.
                    if (finale) {
                        endPos = gameObject.getPosition(endPos);
                        camera.move((int) frameDelta * 3, 0, 0);
                        camera.move(0, 0, -(int) frameDelta << 1);

                        // The spawned object spins by four times frameDelta on every axis, so 20
                        // ms gives 80 units each.
                        int roll = (int) frameDelta << 2;
                        gameObject.rotate(roll, roll, roll);
                    } else {
                        endPos = ((SpawnEffect) arena.getBackdrop()[1]).fillPosition(endPos);
                        camera.move((int) frameDelta * 5, 0, 0);
                        camera.move(0, 0, -(int) frameDelta * 3);
                    }

                    boolean finished = false;

                    int cameraZ;
                    // Once the camera is more than 2000 units past endPos in negative z, the
                    // backdrop effect is activated (normal departure only) and the warning sound
                    // plays the first time.
                    if ((cameraZ = camera.getZ()) < endPos.z - 2_000) {
                        if (!finale) {
                            ((SpawnEffect) arena.getBackdrop()[1]).activateOnce();
                        }

                        if (!warned) {
                            Game.sound.playSfxDefault(7);
                            warned = true;
                        }
                    }

                    // The finale waits for the player's z to pass endPos.z - 1000; a normal
                    // departure waits until the backdrop model's depth is between 61 and 78
                    // inclusive. Meanwhile speedMul rises 5 per frame while below 100, for example
                    // 80, 85, 90, 95, 100 over five frames.
                    if (finale ? world.root.getZ() > endPos.z - 1_000 : (
                            arena.getBackdrop()[1].model.getDepth() > 60
                                    && arena.getBackdrop()[1].model.getDepth() < 79)) {
                        if (!bombReady && finale) {
                            gameObject.onMessage((byte) 3);
                            gameObject.setPriority(50);
                            bombReady = true;
                        }

                        if (world.speedMul < 100) {
                            world.speedMul += 5;
                        }
                        hud.setEnabled(false);
                    }

                    // After message 3 has gone out, the object is shrunk to nothing once its depth
                    // reaches 20, and the call repeats on later frames.
                    if (finale && bombReady && gameObject.getDepth() >= 20) {
                        gameObject.setScale(0, 0, 0);
                    }

                    // At 15000 units past endPos the flight ends. Only a normal departure advances
                    // the stage. Level.config is compared with the home station before it is set
                    // to null, because the reload and respawn flags depend on that match.
                    if (cameraZ < endPos.z - 15_000) {
                        GameState.setTarget(Level.config);
                        Level.enable();

                        if (!finale) {
                            GameState.advanceStage();
                        }
                        if (Level.config.isSameAs(GameState.homeStation)) {
                            Level.needsReload = true;
                            Level.needsRespawn = true;
                            GameState.setStation(GameState.homeStation);
                        }
                        Level.config = null;

                        GameState.lastX = world.world.getHull();
                        GameState.lastY = world.world.getShield();
                        GameState.lastZ = world.world.getArmor();

                        Game.screenManager.setScreen(Game.screens[2]);
                        finished = true;
                    }

                    if (finished) {
                        return;
                    }
                }

                // While the star map is open, it receives the held key bits and the frame time
                // every frame.
                if (inConfirm) {
                    confirmBox.onDrag(key, (int) frameDelta);
                }

                // Station and target checks run only once the director is finished or inactive and
                // no station prompt is open; hasTarget and canAct are recomputed from the player's
                // target position each frame.
                if ((controller.isFinished() || !controller.isActive()) && !inNotice) {
                    hasTarget = arena.insideSpawnEffect(world.getTargetPos());
                    canAct = arena.insideCarrier(world.getTargetPos());
                    boolean handled;
                    stationCheck:
                    {
                        // A current message of any type other than 0, 11 or 23 blocks the docking
                        // and warp actions below; near a target the player only sees status
                        // message 21.
                        if (!GameState.getCurrentMessage().isEmpty() && GameState.getCurrentMessage().getType() != 11
                                && GameState.getCurrentMessage().getType() != 0 && GameState.getCurrentMessage().getType() != 23) {
                            if ((canAct || hasTarget) && world.hasTarget()) {
                                events.setStatusMessage(21, world);
                            }
                            handled = false;
                        } else {
                            // Inside the spawn effect while on target A, the lock is released and
                            // the player is aligned to the rig; until isAligned holds, each frame
                            // stops here and the prompt waits.
                            if (hasTarget && world.isOnTargetA()) {
                                PlayerController.releaseLock();
                                if (!world.isAligned()) {
                                    world.alignTo(cameraRig, true);
                                    handled = false;
                                    break stationCheck;
                                }
                            }

                            if (hasTarget) {
                                // Hull, shield and armor are stored as soon as the player is
                                // inside the spawn effect, before any prompt or jump can leave the
                                // screen.
                                GameState.lastX = world.world.getHull();
                                GameState.lastY = world.world.getShield();
                                GameState.lastZ = world.world.getArmor();

                                // With a target and a configured destination, the prompt shows
                                // text 295, the destination name and text 242, then pauses; the
                                // inNotice guard builds it once.
                                if (world.hasTarget() && Level.config != null) {
                                    if (!inNotice) {
                                        if (notice == null) {
                                            notice = new MenuBox();
                                        }

                                        notice.show(Game.texts.get(295) + ": " + Level.config.getName() + "\n"
                                                + Game.texts.get(242), true);
                                        notice.selectFirst();
                                        inNotice = true;
                                        paused = true;
                                        world.setTarget(null);
                                    }
                                    handled = false;
                                } else if (inConfirm) {
                                    // While the star map is open, handled is set, so the frame
                                    // returns below before hints, messages and world drawing run.
                                    tickAccumulator = 0L;
                                    handled = true;
                                } else if (world.isOnTargetA()) {
                                    if (Level.config != null) {
                                        if (!inNotice) {
                                            if (notice == null) {
                                                notice = new MenuBox();
                                            }

                                            notice.show(Game.texts.get(295) + ": " + Level.config.getName()
                                                    + "\n" + Game.texts.get(242), true);
                                            notice.selectFirst();
                                            inNotice = true;
                                            paused = true;
                                            world.setTarget(null);
                                        }
                                        handled = false;
                                    } else {
                                        // On target A without a configured destination, the star
                                        // map opens in select mode and the player's target is
                                        // cleared, so the map chooses the destination.
                                        if (confirmBox == null) {
                                            confirmBox = new StarMap(false, null, false, -1);
                                        }

                                        confirmBox.setSelectMode(true, false);
                                        world.setTarget(null);
                                        inConfirm = true;
                                        handled = true;
                                    }
                                } else {
                                    handled = false;
                                }
                            } else if ((canAct || world.getTarget() == arena.getBackdrop()[0] && world.isOnFixedTarget())
                                    && world.isOnTargetB() && !GameState.isDocked()) {
                                Defaults.apply(world);
                                Game.screenManager.setScreen(Game.screens[1]);
                                handled = true;
                            } else {
                                handled = false;
                            }
                        }
                    }
                    if (handled || inConfirm) {
                        return;
                    }
                }

                // one-time hints
                if (infoBox == null && controller.elapsedTime > 5000L) {
                    if (!Game.recordAHintShown && GameState.getProfile().hasRecordA()) {
                        infoBox = new MessageBox(Game.texts.get(306));
                        inInfo = true;
                        paused = true;
                        Game.recordAHintShown = true;
                        return;
                    }
                    if (!Game.recordBHintShown && GameState.getProfile().hasRecordB()) {
                        infoBox = new MessageBox(Game.texts.get(304));
                        inInfo = true;
                        paused = true;
                        Game.recordBHintShown = true;
                        return;
                    }
                    if (!Game.recordCHintShown && GameState.getProfile().hasRecordC()) {
                        infoBox = new MessageBox(Game.texts.get(305));
                        inInfo = true;
                        paused = true;
                        Game.recordCHintShown = true;
                        return;
                    }
                    if (!Game.noTargetHintShown && !world.hasTarget() && GameState.getStage() > 9) {
                        infoBox = new MessageBox(Game.texts.get(300));
                        inInfo = true;
                        paused = true;
                        Game.noTargetHintShown = true;
                        return;
                    }

                    // With a pending target, hint 320 comes first; later, when GameState.timer has
                    // run down to zero or below, text 153 shows with the first pending target and
                    // the reward amount, once per onStart.
                    if (GameState.pendingTarget != null) {
                        if (!Game.pendingTargetHintShown) {
                            paused = true;
                            infoBox = new MessageBox(Game.texts.get(320));
                            inInfo = true;
                            Game.pendingTargetHintShown = true;
                            return;
                        }

                        if (!warnedLow && GameState.timer <= 0) {
                            paused = true;
                            infoBox = new MessageBox(Game.texts.get(153), GameState.pendingTarget[0], GameState.rewardAmount);
                            inInfo = true;
                            warnedLow = true;
                            return;
                        }
                    }

                    if (!Game.messageHintShown && (GameState.getMessageAt(false, 0L) != null)) {
                        paused = true;
                        infoBox = new MessageBox(Game.texts.get(324));
                        inInfo = true;
                        Game.messageHintShown = true;
                        return;
                    }

                    if (!Game.attackHintShown && world.isAttacking() && !Game.attackHintShown) {
                        paused = true;
                        infoBox = new MessageBox(Game.texts.get(307));
                        inInfo = true;
                        Game.attackHintShown = true;
                        return;
                    }

                    // This second attack hint also needs a stage above 3, so it can follow the
                    // first one in a later frame.
                    if (!Game.attackHint2Shown && world.isAttacking() && GameState.getStage() > 3) {
                        paused = true;
                        infoBox = new MessageBox(Game.texts.get(308));
                        inInfo = true;
                        Game.attackHint2Shown = true;
                        return;
                    }

                    if (!Game.popupHintShown && events.isPopupActive() && GameState.getStage() > 6) {
                        paused = true;
                        infoBox = new MessageBox(Game.texts.get(319));
                        inInfo = true;
                        Game.popupHintShown = true;
                        return;
                    }
                }

                // This needs more than 5 s of unbusy play and a message that is neither finished
                // nor locked. The long condition then skips empty messages and types 0 and 8; a
                // type-11 message needs to be cached, and the locked-stage test lets a cached
                // message through. The box is created once and later reused through show with mode
                // 0.
                if (idleTime > 5000L && !inMenu && !GameState.getCurrentMessage().isFinished() && !GameState.getCurrentMessage().isLocked()) {
                    if (controller.isFinished()
                            && (MessageBox.isLockedStage(GameState.getStage()) || !GameState.getCurrentMessage().isCached())
                            && !GameState.getCurrentMessage().isEmpty()
                            && GameState.getCurrentMessage().getType() != 8
                            && GameState.getCurrentMessage().getType() != 0
                            && GameState.getCurrentMessage().isEnabled()
                            && (GameState.getCurrentMessage().isCached() || GameState.getCurrentMessage().getType() != 11)) {
                        if (messageBox == null) {
                            messageBox = new MessageBox(GameState.getCurrentMessage(), arena, 0);
                        } else {
                            messageBox.show(GameState.getCurrentMessage(), 0);
                        }
                        paused = true;
                        inMenu = true;
                    }
                }
            }

            if (world.isBoosting() && !world.isJumping()) {
                // The field of view widens with speed: a speed factor of 0.5 gives 750 + 75 = 825.
                // It is set only while boosting and not jumping, and this code does not restore
                // it.
                fieldOfView = 750 + (int) (world.getSpeedFactor() * 150.0F);
                camera.setFieldOfView(fieldOfView);
            }

            if (!GameState.getCurrentMessage().isFinished() && !gameOver) {
                // A check fires when the level's spawner reports for the current clock or a
                // message is due at elapsedTime. idleTime is cleared further down once it passes
                // 5000, so this runs about once per 5 s of unbusy play.
                if (idleTime > 5000L) {
                    GameMessage msg = GameState.getMessageAt(false, controller.elapsedTime);
                    if (arena.checkSpawner((int) controller.elapsedTime) || msg != null) {
                        // For types 5 and 3, the message is aimed at its owner's target, shown in
                        // mode 1 and disabled. The owner gets a text built from text 439 and the
                        // sender, the current message is emptied and both spawners are dropped
                        // before pausing.
                        if (GameState.getCurrentMessage().getType() == 5 || GameState.getCurrentMessage().getType() == 3) {
                            GameState.getCurrentMessage().setLevel(GameState.getCurrentMessage().getOwner().getTargetId());
                            if (messageBox == null) {
                                messageBox = new MessageBox();
                            }
                            messageBox.show(GameState.getCurrentMessage(), 1);
                            GameState.getCurrentMessage().setEnabled(false);

                            String s = GameState.replace(Game.texts.get(439), GameState.getCurrentMessage().getSender(), "#S");
                            GameState.getCurrentMessage().getOwner().setText(s);
                            GameState.setCurrentMessage(GameMessage.EMPTY);

                            arena.spawner = null;
                            arena.escortSpawner = null;
                            inMenu = true;
                            paused = true;
                            return;
                        }
                        // A cached message on stage 127 completes the mission at once, with no box
                        // shown.
                        if (GameState.getCurrentMessage().isCached() && GameState.getStage() == 127) {
                            GameState.completeMission();
                            arena.clearMission();
                            GameState.setCurrentMessage(GameMessage.EMPTY);
                            return;
                        }
                        if (!GameState.getCurrentMessage().isCached()) {
                            GameState.markRead();
                        }
                        // The condition reduces to "not cached, or the stage is restricted"; the
                        // box shows the message found at the current time if there is one,
                        // otherwise the current message.
                        if (!GameState.getCurrentMessage().isCached()
                                || (GameState.getCurrentMessage().isCached()
                                && MessageBox.isRestricted(GameState.getStage()))) {
                            if (messageBox == null) {
                                messageBox = new MessageBox();
                            }

                            messageBox.show(msg != null ? msg : GameState.getCurrentMessage(), 1);
                            inMenu = true;
                            paused = true;
                            return;
                        }
                    }
                }
            }

            if (!gameOver) {
                // Running out of coins ends the game; the prompt below is built on the same frame.
                if (world.getCoins() <= 0) {
                    gameOver = true;
                    Game.texts.get(156);
                }

                if (arena.checkEscortSpawner((int) frameDelta)) {
                    if (messageBox == null) {
                        messageBox = new MessageBox();
                    }

                    messageBox.show(GameState.getCurrentMessage(), 2);
                    inMenu = true;
                    paused = true;
                }

                // The idle window restarts here. Once a positive ckState0 deadline has passed,
                // mode 2 is shown on stage 42 or when the spawner's check fails; stage 42 sets
                // that deadline to 60000 ms.
                if (idleTime > 5000L) {
                    idleTime = 0L;
                    if (controller.ckState0 > 0 && controller.elapsedTime > controller.ckState0) {
                        if (GameState.getStage() == 42 || (arena.spawner != null && !arena.spawner.check((int) controller.elapsedTime))) {
                            if (messageBox == null) {
                                messageBox = new MessageBox();
                            }

                            messageBox.show(GameState.getCurrentMessage(), 2);
                            inMenu = true;
                            paused = true;
                        }
                    }
                }

                // This runs only on the frame the coin check sets gameOver, because the enclosing
                // block requires gameOver false on entry; the rig is frozen and the prompt uses
                // text 255.
                if (gameOver) {
                    idleTime = 0L;
                    cameraRig.freeze();
                    if (notice == null) {
                        notice = new MenuBox();
                    }

                    notice.show(Game.texts.get(255), true);
                }
            }

            // The director is updated every frame, even while paused or after game over, and its
            // result decides between cutscene drawing and normal play below.
            busy = controller.update((int) frameDelta, cameraRig);

            if (controller != null) {
                // Exceptions are caught so that Game.renderer.init still runs and closes the
                // frame; without it, the painter would be left between paint and init for the next
                // frame.
                try {
                    arena.render(frameDelta);
                    arena.update(frameDelta);
                    world.update((int) frameDelta, targets, events, stats, keyState);

                    world.syncView();

                    if (gameObject != null) {
                        Game.scene.add(gameObject);
                    }

                    controller.removeOverlay();
                    Game.renderer.paint(Game.graphics);
                    scene.update(true);
                    Game.scene.updateAll(System.currentTimeMillis());
                    Game.renderer.init();
                } catch (Exception err) {
                    Game.renderer.init();
                    err.printStackTrace();
                }
                // postRender runs even when the frame above threw.
                arena.postRender();

                // During cutscenes the softkeys are blank and the header appears from stage 2 on;
                // stats update only after the director finishes.
                if (busy) {
                    if (GameState.getStage() > 1) {
                        MenuPainter.drawSoftkeys("", "", true);
                        events.drawHeader();
                    }

                    if (controller.isFinished()) {
                        stats.update(controller.elapsedTime, frameDelta, world);
                    }
                } else if (gameOver) {
                    AssetLoader.drawTextAnchored(Game.texts.get(156), Game.screenWidth / 2, 20, 0, 8);
                    // idleTime restarts at game over and keeps counting, so the prompt appears 3 s
                    // later, the same delay onKeyReleased waits before taking prompt keys.
                    if (idleTime > 3000L) {
                        notice.paint();
                    }
                } else {
                    // busy is false in this branch, so attacking is always allowed here.
                    boolean attackAllowed = !busy;
                    Game.scene.getCamera();
                    world.updateAttack(attackAllowed);

                    // The target HUD is hidden while attacking; the event HUD and stats are drawn
                    // in every normal frame.
                    if (!world.isAttacking()) {
                        targets.drawHud(
                                world.world,
                                Game.scene.getCamera(),
                                cameraRig,
                                events,
                                (int) frameDelta);
                    }
                    events.paintHud(paused ? 0L : frameDelta, controller.ckState0 - controller.elapsedTime, world, firstRun);
                    stats.update(controller.elapsedTime, frameDelta, world);
                    targets.drawTargetInfo(events);
                }

                if (!gameOver && !busy) {
                    // Level.ready is consumed once: after 7.5 s of director time it is cleared,
                    // finale is set, and resetCamera starts the departure flight.
                    if (Level.ready && controller.elapsedTime > 7500L) {
                        Level.ready = false;
                        finale = true;

                        resetCamera();
                    }

                    if (firstRun) {
                        world.handleInput((int) frameDelta, 0);
                    }

                    // Having a target while not fixed, or chasing, counts as locked on; otherwise
                    // the shared lock is released. While locked on, the four direction bits only
                    // show status 7.
                    boolean lockedOn;
                    if ((world.hasTarget() && !world.isFixed()) || world.isChasing()) {
                        lockedOn = true;
                    } else {
                        PlayerController.releaseLock();
                        lockedOn = false;
                    }

                    if ((key & 4) != 0) {
                        if (lockedOn) {
                            events.setStatusMessage(7, world);
                        } else {
                            world.nudgeRight((int) frameDelta);
                        }
                    }
                    if ((key & 0x20) != 0) {
                        if (lockedOn) {
                            events.setStatusMessage(7, world);
                        } else {
                            world.nudgeLeft((int) frameDelta);
                        }
                    }
                    // Game.invertLook swaps the strafe direction for bits 2 and 0x40; for example,
                    // bit 2 with invertLook set strafes right.
                    if ((key & 2) != 0) {
                        if (lockedOn) {
                            events.setStatusMessage(7, world);
                        } else if (Game.invertLook) {
                            world.strafeRight((int) frameDelta);
                        } else {
                            world.strafeLeft((int) frameDelta);
                        }
                    }
                    if ((key & 0x40) != 0) {
                        if (lockedOn) {
                            events.setStatusMessage(7, world);
                        } else if (Game.invertLook) {
                            world.strafeLeft((int) frameDelta);
                        } else {
                            world.strafeRight((int) frameDelta);
                        }
                    }
                    // Bit 0x100 feeds handleInput mode 0 only outside a departure, and only while
                    // fixed or with neither target nor chase.
                    if ((key & 0x100) != 0 && !departing
                            && (world.isFixed() || (!world.hasTarget() && !world.isChasing()))) {
                        world.handleInput((int) frameDelta, 0);
                    }
                }

                // A crash during a cached mission on stage 29, 41, or 40 with the first target
                // dead only sets health to zero and stays on the screen. Otherwise the mission
                // completes (except on stage 42), stage 40 keeps the target's hull in
                // Level.unitHealth, and the screen returns to the saved zone when docked or the
                // home station otherwise.
                if (world.isCrashed()) {
                    if (GameState.getCurrentMessage().isCached()) {
                        int stage;
                        if ((stage = GameState.getStage()) == 29 || stage == 41
                                || (stage == 40 && arena.getTargets()[0].node.isDead())) {
                            world.world.setHealth(0);
                            return;
                        }
                        if (stage != 42) {
                            GameState.completeMission();
                        }
                        if (stage == 40) {
                            Level.unitHealth = arena.getTargets()[0].node.getHull();
                        }
                        arena.clearMission();
                        GameState.setCurrentMessage(GameMessage.EMPTY);
                    }

                    GameState.setCurrentMessage(GameMessage.EMPTY);
                    if (GameState.isDocked()) {
                        GameState.setStation(GameDataLoader.getStation(GameState.savedZone));
                    } else {
                        GameState.setStation(GameState.homeStation);
                    }

                    GameState.lastX = world.world.getHull();
                    GameState.lastY = world.world.getShield();
                    GameState.lastZ = world.world.getArmor();

                    // The state is saved after the ship values are stored and before the level is
                    // flagged for reload and respawn.
                    GameState.save();
                    Level.config = null;

                    Level.needsReload = true;
                    Level.needsRespawn = true;
                    Game.screenManager.setScreen(Game.screens[2]);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Opens the pause menu, creating it on first use; if anything has already paused the screen,
     * it does nothing.
     */
    public final void pause() {
        if (!paused) {
            if (menu == null) {
                menu = new MenuScreen();
            }

            menu.open();
            paused = true;
        }
    }

    /**
     * Starts a departure. It unpauses, locks input and places the player 5000 units before endPos
     * in z. For a finale it spawns geometry 6783 at the player's rotated position with message 1
     * and priority 30, and otherwise it uses the second backdrop's position.
     */
    private void resetCamera() {
        paused = false;
        departing = true;
        busy = false;

        world.setInputLocked(true);
        cameraRig.setAutoCamera(false);
        hud.setEnabled(true);
        if (finale) {
            cameraRig.setAutoCamera(true);
            hud.setEnabled(false);
            gameObject = AssetLoader.getGeometry(6783);
            gameObject.setKind(2);

            endPos = world.root.getPosition(endPos);
            endPos.applyRotation(world.root.getLocalTransform());
            gameObject.setPosition(endPos);
            gameObject.onMessage((byte) 1);
            gameObject.setPriority(30);
        } else {
            endPos = ((SpawnEffect) arena.getBackdrop()[1]).fillPosition(endPos);
        }

        // For example, an endPos of (0, 0, 10000) puts the player at z 5000 and the camera at
        // (-2000, 300, 9000). onKey refills endPos every frame, so these offsets only set the
        // starting positions.
        endPos.z -= 5_000;
        world.moveTo(endPos);

        hud.setSource(world.root);
        hud.setTarget(camera);
        hud.align(new Vec3(0, 4096, 0), 1);

        endPos.x -= 2_000;
        endPos.y += 300;
        endPos.z += 4_000;

        Game.scene.getCamera().setPosition(endPos);
    }

    /**
     * Handles one key value per call, compared with == rather than as bits. The branch is chosen
     * by mode: while paused it goes to the event HUD, info box, message box, item menu, notice or
     * pause menu; otherwise to the open star map, normal play, or, after game over, the prompt
     * once 3 s have passed.
     */
    public final void onKeyReleased(int key) {
        if (running) {
            if (paused) {
                if (inEvent) {
                    // handleKey returns whether the event HUD stays open, and paused follows it.
                    // When it closes with a use request, a docked ship departs at once to the
                    // saved zone; otherwise the star map opens in select mode with a jump prompt.
                    inEvent = events.handleKey(key, arena, targets);
                    paused = inEvent;
                    if (!paused) {
                        world.resetInput();

                        if (events.isUseRequested()) {
                            if (GameState.isDocked()) {
                                Level.config = GameDataLoader.getStation(GameState.savedZone);
                                finale = true;
                                resetCamera();
                                paused = false;
                                events.clearUseRequest();
                                return;
                            }
                            if (confirmBox == null) {
                                confirmBox = new StarMap(false, null, false, -1);
                            }
                            finale = true;
                            confirmBox.setSelectMode(true, true);

                            if (!GameState.isDocked()) {
                                confirmBox.promptJump();
                            }

                            inConfirm = true;
                            paused = false;
                        }

                        events.clearUseRequest();
                        return;
                    }
                }
                // Only key 256 dismisses an info box, and clearing infoBox lets onKey show the
                // next pending hint.
                if (inInfo && key == 256) {
                    inInfo = false;
                    paused = false;
                    infoBox = null;
                    world.resetInput();
                    return;
                }
                if (inMenu) {
                    // A false result means the message box has closed. A finished message then
                    // ends play on cached messages or stage 42; otherwise it clears missions and
                    // respawns. An unlocked message lets the director advance, and a locked one is
                    // paid out.
                    if (!messageBox.handleKey(key)) {
                        paused = false;
                        inMenu = false;
                        if (GameState.getCurrentMessage().isFinished()) {
                            if (GameState.getCurrentMessage().isCached() || GameState.getStage() == 42) {
                                Game.screenManager.setScreen(Game.screens[0]);
                                Game.sound.playMusic(0);
                                GameState.reset();
                                return;
                            }

                            if (GameState.getCurrentMessage().getType() == 12) {
                                // Type 12 deducts the message's data length from the money; the
                                // locked path below adds it instead.
                                GameState.addMoney(-GameState.getCurrentMessage().getDataLength());
                            }

                            GameState.setSideMission(GameMessage.EMPTY);
                            arena.clearMission();
                            controller.ckState0 = 0;
                            GameState.setCurrentMessage(GameMessage.EMPTY);
                            world.clearCamera();

                            if (world.hasTarget()) {
                                world.setTarget(null);
                            }

                            world.resetMotion();

                            arena.respawn();

                            if (!GameState.isDocked()) {
                                itemMenu = new ChoiceMenu(arena);
                            }
                        } else if (!GameState.getCurrentMessage().isLocked() && !GameState.getSideMission().isLocked()) {
                            controller.advance();
                        } else {
                            // The side mission counts as nested when it is a different, locked
                            // message and the current one is not cached; then the current mission
                            // is left in place rather than cleared and respawned.
                            boolean nested = GameState.getSideMission() != GameState.getCurrentMessage()
                                    && GameState.getSideMission().isLocked() && !GameState.getCurrentMessage().isCached();

                            GameMessage done = GameState.getCurrentMessage().isLocked() ? GameState.getCurrentMessage() : GameState.getSideMission();
                            if (done.isCached()) {
                                GameState.completeMission();
                            } else {
                                GameState.setSideMission(GameMessage.EMPTY);
                            }

                            GameState.addMoney(done.getDataLength());
                            controller.ckState0 = 0;

                            // The stage tests run after completeMission, so they see whatever
                            // stage it leaves. Stage 15 moves to station 98 and stage 22 goes to
                            // screen 1; stage 42 starts a 60 s countdown with fresh spawner and
                            // escort Conditions.
                            if (done.isCached() && GameState.getStage() == 15) {
                                new GameDataLoader();
                                GameState.setStation(GameDataLoader.getStation(98));
                                Game.screenManager.setScreen(Game.screens[1]);
                                return;
                            }

                            if (done.isCached() && GameState.getStage() == 22) {
                                Game.screenManager.setScreen(Game.screens[1]);
                                return;
                            }

                            if (done.isCached() && GameState.getStage() == 42) {
                                controller.ckState0 = 60_000;
                                controller.elapsedTime = 0L;
                                arena.escortSpawner = new Condition(3, controller.ckState0, arena);
                                arena.spawner = new Condition(3, controller.ckState0, arena);
                            }

                            if (!nested) {
                                arena.clearMission();
                                GameState.setCurrentMessage(GameMessage.EMPTY);

                                world.clearCamera();
                                if (world.hasTarget()) {
                                    world.setTarget(null);
                                }

                                world.resetMotion();

                                arena.respawn();

                                if (!GameState.isDocked()) {
                                    itemMenu = new ChoiceMenu(arena);
                                }
                            }
                        }
                        // tickAccumulator is cleared after a message closes, so the menu repeat
                        // timer starts over from zero.
                        tickAccumulator = 0L;
                        return;
                    }
                } else {
                    if (inItemMenu) {
                        // Key 1024 closes the item menu, and the inItemMenu checks keep 2 and 64
                        // from moving a menu that was just closed.
                        if (key == 1024) {
                            inItemMenu = false;
                            paused = false;
                        }
                        if (key == 2 && inItemMenu) {
                            itemMenu.selectPrevious();
                        }
                        if (key == 64 && inItemMenu) {
                            itemMenu.selectNext();
                        }
                        if (key == 256) {
                            Game.sound.playSfxDefault(13);
                            inItemMenu = false;
                            if (world != null) {
                                world.resetInput();
                            }
                            paused = false;
                            // Entry 0 lets the director choose a target. Entries 1 and 2 target
                            // the second and first backdrops, entry 3 the zone, and entry 4 the
                            // convoy if one exists, each with its own status message.
                            switch (itemMenu.getSelected()) {
                                case 0:
                                    controller.chooseTarget();
                                    return;
                                case 1:
                                    world.setTarget(arena.getBackdrop()[1]);
                                    events.setStatusMessage(12, world);
                                    return;
                                case 2:
                                    world.setTarget(arena.getBackdrop()[0]);
                                    events.setStatusMessage(10, world);
                                    return;
                                case 3:
                                    world.setTarget(arena.getZone());
                                    events.setStatusMessage(14, world);
                                    return;
                                case 4:
                                    if (arena.getConvoy() != null) {
                                        world.setTarget(arena.getConvoy());
                                        events.setStatusMessage(13, world);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    if (inNotice) {
                        // Key 256 acts on the selected option: the first departs through
                        // resetCamera, leaving rail mode first if fixed; the second opens the star
                        // map for picking a destination.
                        if (key == 256) {
                            inNotice = false;
                            if (notice.isFirstSelected()) {
                                if (world.isFixed()) {
                                    world.setRailMode(false);
                                }
                                resetCamera();
                                world.resetInput();
                                return;
                            }
                            if (confirmBox == null) {
                                confirmBox = new StarMap(false, null, false, -1);
                            }
                            confirmBox.setSelectMode(true, false);
                            inConfirm = true;
                            paused = false;
                        }
                        if (key == 4) {
                            notice.selectFirst();
                        }
                        if (key == 32) {
                            notice.selectSecond();
                            return;
                        }
                    } else if (menu != null && !inEvent) {
                        // The menu sees every key first; 256 unpauses only if confirm accepts,
                        // 8192 only if back accepts, and 16384 toggles help.
                        menu.handleKey(key);
                        if (key == 256 && menu.confirm()) {
                            paused = false;
                            return;
                        }
                        if (key == 16384) {
                            menu.toggleHelp();
                        }
                        if (key == 8192 && menu.back()) {
                            paused = false;
                        }
                        if (key == 4) {
                            menu.selectPrevious();
                        }
                        if (key == 32) {
                            menu.selectNext();
                            return;
                        }
                    }
                }
            } else if (inConfirm) {
                // onKey returns whether the map stays open. If it closes while inside the spawn
                // effect, the player takes the second backdrop model's rotation and position at
                // scale 4096; if the map reports arrival, the departure starts.
                inConfirm = confirmBox.onKey(key);
                if (!inConfirm && hasTarget) {
                    world.alignTo(cameraRig, false);
                    world.setTarget(null);
                    world.root.getLocalTransform().setRotation(arena.getBackdrop()[1].model.getLocalTransform());
                    world.moveTo(arena.getBackdrop()[1].model.getPosition());
                    world.root.setScale(4096);
                } else if (confirmBox.arrived) {
                    inConfirm = false;
                    resetCamera();
                }
                if (!inConfirm) {
                    confirmBox.reset();
                    confirmBox = null;
                    return;
                }
            } else if (!gameOver) {
                // This branch runs only while not paused, so the toggle always sets paused and
                // returns with the pause menu open.
                if (key == 16384) {
                    if (menu == null) {
                        menu = new MenuScreen();
                    }
                    menu.open();
                    paused = !paused;
                    if (paused) {
                        return;
                    }
                }
                // Full controls apply from stage 2 while no cutscene is busy; a key that opens the
                // event HUD pauses, and its first opening also raises hint 321, which onKey draws
                // ahead of the HUD.
                if (!busy && GameState.getStage() > 1) {
                    if (!world.isAttacking()) {
                        inEvent = events.handleKey(key, arena, targets);
                        paused = inEvent;
                        if (inEvent && !Game.hudMenuHintShown) {
                            infoBox = new MessageBox(Game.texts.get(321));
                            inInfo = true;
                            Game.hudMenuHintShown = true;
                        }
                    }
                    if (paused) {
                        return;
                    }
                    // Key 131072 toggles rail mode. When setRailMode returns false, the camera
                    // switches between a fixed offset (state 1) and the director's attachment
                    // (state 0).
                    if (key == 131072) {
                        flipped = !flipped;
                        if (!world.setRailMode(flipped)) {
                            if (state != 1) {
                                cameraRig.setLookOffset(new Vec3(0, 300, 0));
                                cameraRig.setEyeOffset(new Vec3(0, 600, 3100));
                                state = 1;
                            } else {
                                CutsceneDirector.attachCamera(cameraRig, arena);
                                state = 0;
                            }
                        }
                    }
                    if (key == 256) {
                        // With a hover target and no current target, the hover target is taken,
                        // with status 10 for the first backdrop, 15 for the fourth and 12
                        // otherwise; with a target that is not fixed, the target and hover fields
                        // are cleared instead.
                        if (targets.hoverTargetSelected != null) {
                            if (!world.hasTarget()) {
                                world.setTarget(targets.hoverTargetSelected);
                                if (targets.hoverTargetSelected.equals(arena.getBackdrop()[0])) {
                                    events.setStatusMessage(10, world);
                                } else if (targets.hoverTargetSelected.equals(arena.getBackdrop()[3])) {
                                    events.setStatusMessage(15, world);
                                } else {
                                    events.setStatusMessage(12, world);
                                }
                                Game.sound.playSfxDefault(13);
                            } else if (!world.isFixed()) {
                                events.setStatusMessage(6, world);
                                world.setTarget(null);
                                targets.hoverTargetSelected = null;
                                targets.hoverTarget = null;
                                world.resetInput();
                            }
                        } else {
                            // Without a hover target, a nav target docks unless jumping; otherwise
                            // a chase starts on the focused target, or a null chase is passed
                            // while attacking.
                            if (targets.navTarget != null && !world.isJumping()) {
                                world.enterStation(cameraRig);
                                world.startDocking();
                                world.resetInput();
                                Game.sound.playSfxDefault(13);
                                return;
                            }
                            if (!world.isAttacking()) {
                                if (targets.getFocused() != null && !world.isChasing()) {
                                    events.setStatusMessage(11, world);
                                    Game.sound.playSfxDefault(13);
                                } else if (world.isChasing()) {
                                    events.setStatusMessage(6, world);
                                }
                                world.startChase(targets.getFocused(), cameraRig, targets);
                            } else if (world.isAttacking()) {
                                world.startChase(null, cameraRig, targets);
                            }
                        }
                    }
                    if (key == 65536 && !world.isBoosting()) {
                        world.startBoost();
                        events.setStatusMessage(3, world);
                    }
                    // Key 32768 runs handleInput mode 1 only when the ship has slot 1.
                    if (key == 32768 && world.world.hasSlot(1)) {
                        world.handleInput((int) frameDelta, 1);
                    }
                    if (key == 512 && GameState.getStage() > 0) {
                        Game.sound.playSfxDefault(4);
                        firstRun = !firstRun;
                        events.setStatusMessage(firstRun ? 1 : 2, world);
                    }
                    // Key 1024 first drops a target, then stops a chase, and only then opens the
                    // item menu when not docked; the menu is rebuilt when none exists or the
                    // convoy is dying.
                    if (key == 1024) {
                        Game.sound.playSfxDefault(4);
                        if (world.hasTarget()) {
                            world.setTarget(null);
                            events.setStatusMessage(6, world);
                            return;
                        }
                        if (!inItemMenu) {
                            if (world.isChasing()) {
                                world.startChase(targets.getFocused(), cameraRig, targets);
                                events.setStatusMessage(6, world);
                                return;
                            }
                            PlayerController.releaseLock();
                            if (!GameState.isDocked()) {
                                if (itemMenu == null || arena.getConvoy() != null && arena.getConvoy().isDying()) {
                                    itemMenu = new ChoiceMenu(arena);
                                }
                                inItemMenu = true;
                                paused = true;
                                return;
                            }
                        }
                    }
                } else {
                    // Before stage 2, keys 4096 and 2048 complete the mission and go to screen 1;
                    // key 256 skips the cutscene only after 3 s of director time.
                    if ((key == 4096 || key == 2048) && GameState.getStage() < 2) {
                        GameState.completeMission();
                        Game.screenManager.setScreen(Game.screens[1]);
                        return;
                    }
                    if (key == 256 && controller.elapsedTime > 3000L) {
                        controller.skip();
                        world.resetInput();
                    }
                    if (key == 65536 && !world.isBoosting()) {
                        world.startBoost();
                        events.setStatusMessage(3, world);
                        return;
                    }
                }
            } else if (idleTime > 3000L) {
                // game over prompt
                if (key == 32) {
                    notice.selectSecond();
                    return;
                }
                if (key == 4) {
                    notice.selectFirst();
                    return;
                }
                // The first option loads save slot 3, applies it and asks the game screen to skip
                // before switching to it; the second returns to screen 0 with track 0.
                if (key == 256) {
                    if (notice.isFirstSelected()) {
                        new SaveManager().loadSlot(3).apply();
                        ((GameScreen) Game.screens[1]).requestSkip();
                        Game.screenManager.setScreen(Game.screens[1]);
                        return;
                    }
                    Game.screenManager.setScreen(Game.screens[0]);
                    Game.sound.playMusic(0);
                    return;
                }
            }
        }
    }
}
