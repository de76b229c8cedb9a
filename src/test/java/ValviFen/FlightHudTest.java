package ValviFen;

import static ValviFen.Play.DOWN;
import static ValviFen.Play.FIRE;
import static ValviFen.Play.LEFT;
import static ValviFen.Play.RIGHT;
import static ValviFen.Play.RIGHT_SOFT;
import static ValviFen.Play.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The flight HUD's bars, the quick-menu wheel, the hold-to-lock rules and the crate lock, on a
 * level loaded and a HUD built as GameplayScreen does it.
 */
@RunWith(MidletRunner.class)
public class FlightHudTest {

    private Level level;
    private PlayerController player;
    private HudOverlay overlay;
    private TargetHud targets;
    private Camera2 camera;
    private CameraRig rig;
    private Image frame;
    private Play kept;

    /** The start-up steps of BaseCanvas, without a canvas: the HUD is drawn into frame. */
    @Before
    public void setUp() {
        frame = Image.createImage(640, 360);
        kept = Play.keep();
        Play.startWithoutCanvas(frame, new Random());
        Play.newScreens();
        // flight is the current screen (Level links the ships only outside the hub)
        Game.screenManager.setScreen(Game.screens[2]);
        GameState.reset();
        GameState.setStage(5);
        GameState.setCurrentMessage(GameMessage.EMPTY);
        // a ship with 2 secondary slots and 4 equipment slots
        GameState.setShip(AssetCatalog.getShipTable()[2].copy());
        GameState.partyNames = null;
    }

    @After
    public void tearDown() {
        kept.restore();
        GameState.partyNames = null;
    }

    private static void fit(int typeId, int quantity, int slot) {
        GameState.getShip().install(AssetCatalog.getItemTable()[typeId].copyWith(quantity, 0), slot);
    }

    /** Loads the level and builds the HUD the way GameplayScreen.onStart does. */
    private void startFlight() {
        level = new Level();
        level.loadLevel();
        assertTrue(level.loadLevel());
        player = level.getPlayer();
        overlay = new HudOverlay();
        targets = new TargetHud(level);
        camera = Camera2.create(Game.screenWidth, Game.screenHeight, 750, 500, 32000);
        Game.scene.setCamera(camera);
        rig = new CameraRig(player.root, camera);
        player.attachCamera(rig);
        new Hud();
    }

    /** The right soft key, then the fly-in frames until the wheel is shown. */
    private void openWheel() {
        assertTrue(overlay.handleKey(RIGHT_SOFT, level, targets));
        for (int i = 0; i < 100; i++) {
            overlay.updateWheel(30);
        }
    }

    private boolean press(int key) {
        return overlay.handleKey(key, level, targets);
    }

    private SpaceObject wingman() {
        SpaceObject[] all = level.getTargets();
        return all[all.length - 1];
    }

    /** Pixels of the full bar's colour on row y between x0 and x1 of a fresh HUD frame. */
    private int filledAt(int y, int x0, int x1) {
        int[] full = new int[1];
        AssetLoader.loadImage("/Resource/interface/hud_hull_bar_full_png24.HCi", true).getRGB(full, 0, 1, 0, 4, 1, 1);
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, 0, 640, 360);
        overlay.paintHud(16, 0, player, false);
        int[] row = new int[x1 - x0];
        frame.getRGB(row, 0, row.length, x0, y, row.length, 1);
        int n = 0;
        for (int i = 0; i < row.length; i++) {
            if (row[i] == full[0]) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void shieldAndHullBarsShrinkWhenTheShipIsHit() {
        fit(50, 1, 0);
        startFlight();
        int shield = filledAt(343, 0, 320);
        int hull = filledAt(343, 320, 640);
        assertTrue(shield > 0 && hull > 0);
        // a hit larger than the shield spills into the hull
        player.world.damageHull(player.world.getShield() + 40, true);
        assertEquals(0, filledAt(343, 0, 320));
        int hit = filledAt(343, 320, 640);
        assertTrue(hit > 0 && hit < hull);
    }

    @Test
    public void eachArmOfTheWheelActsOnTheFirstPressAfterItOpens() {
        fit(31, 5, 0);
        fit(36, 3, 1);
        fit(71, 1, 0);
        fit(74, 1, 1);
        GameState.partyNames = new String[] {"Ada"};
        GameState.partyTimer = 600000;
        startFlight();
        assertEquals("Ada", wingman().label);

        // up: the item row; right in it: the second secondary weapon
        openWheel();
        press(UP);
        assertTrue(press(UP));
        press(RIGHT);
        assertFalse(press(RIGHT));
        assertEquals(36, player.getPendingLane());
        assertEquals(36, Game.selectedItemType);

        // right: the cloak
        openWheel();
        press(RIGHT);
        assertFalse(press(RIGHT));
        assertTrue(player.isBoostActive());

        // down (open while cloaked): the orders; right in it: order 4, which passes the current target
        openWheel();
        press(DOWN);
        assertTrue(press(DOWN));
        press(RIGHT);
        assertFalse(press(RIGHT));
        assertEquals(4, wingman().orderMode);

        // left: the use item asks GameplayScreen for the jump map
        openWheel();
        press(LEFT);
        assertFalse(press(LEFT));
        assertTrue(overlay.isUseRequested());
    }

    @Test
    public void armsThatCannotActCannotBeHighlighted() {
        fit(31, 5, 0);
        fit(36, 3, 1);
        GameState.partyNames = new String[] {"Ada"};
        GameState.partyTimer = 600000;
        startFlight();

        // no use item: left keeps the item row highlighted, so fire opens the item row
        openWheel();
        press(UP);
        press(LEFT);
        assertTrue(press(FIRE));
        press(UP);
        assertFalse(press(UP));
        assertEquals(31, player.getPendingLane());
        assertFalse(overlay.isUseRequested());

        // orders only while cloaked or on autopilot: down is refused, so up then acts in the main row
        openWheel();
        press(DOWN);
        press(DOWN);
        press(UP);
        assertTrue(press(UP));
        assertFalse(press(RIGHT_SOFT));

        // fire with nothing highlighted closes the wheel
        openWheel();
        assertFalse(press(FIRE));
    }

    @Test
    public void useArmIsRefusedDuringAMissionOfAnotherKind() {
        fit(71, 1, 0);
        startFlight();
        GameState.setCurrentMessage(new GameMessage(3, 0, GameState.getStation().getId()));
        openWheel();
        press(LEFT);
        assertFalse(press(LEFT));
        assertFalse(overlay.isUseRequested());
        GameState.setCurrentMessage(new GameMessage(0, 0, GameState.getStation().getId()));
        openWheel();
        press(LEFT);
        press(LEFT);
        assertTrue(overlay.isUseRequested());
    }

    /** Looks at the station from 5000 out, so its marker is at the centre of the screen. */
    private void faceStation() {
        camera.setPosition(0, 0, 5000);
        camera.update(true);
    }

    /** Holds the crosshair at a screen point for one frame of ms. */
    private void hold(int x, int y, int ms) {
        Hud.screenPos.set(x, y, 0);
        targets.drawHud(player.world, camera, rig, overlay, ms);
    }

    @Test
    public void aFarStationShowsItsDistanceNotZero() throws Exception {
        startFlight();
        java.lang.reflect.Method distance = TargetHud.class.getDeclaredMethod("formatDistance", int.class, int.class,
                int.class, Ship.class);
        distance.setAccessible(true);
        // 100000 out from the station at the origin (the field lies that far): 100000 / 128 * 12 m
        player.moveTo(new Vec3(0, 0, 100000));
        level.update(16);
        assertEquals("9372 m", distance.invoke(targets, 0, 0, 0, player.world));
    }

    @Test
    public void stationLockNeedsAnUnbrokenFreeHold() {
        GameState.partyNames = new String[] {"Ada"};
        GameState.partyTimer = 600000;
        startFlight();
        faceStation();
        // the crosshair held on the marker locks the station, not in the first 4000 ms
        hold(320, 180, 4000);
        assertNull(targets.hoverTargetSelected);
        hold(330, 170, 4001);
        assertSame(level.getBackdrop()[0], targets.hoverTargetSelected);
        // leaving the marker restarts the hold, and drops a finished lock
        hold(320, 180, 4000);
        hold(100, 100, 16);
        hold(320, 180, 4001);
        assertNull(targets.hoverTargetSelected);
        hold(320, 180, 4000);
        assertSame(level.getBackdrop()[0], targets.hoverTargetSelected);
        hold(100, 100, 16);
        assertNull(targets.hoverTargetSelected);
        // nothing locks while the controls are locked
        player.setInputLocked(true);
        hold(320, 180, 9000);
        hold(320, 180, 9000);
        assertNull(targets.hoverTargetSelected);
        player.setInputLocked(false);
        // nor while the autopilot follows a ship
        player.setTarget(wingman());
        hold(320, 180, 9000);
        assertNull(targets.hoverTargetSelected);
    }

    /** A flight facing the station with a wingman 1500 to its side; gives the wingman's point on screen. */
    private Vec3 wingmanOnScreen() {
        GameState.partyNames = new String[] {"Ada"};
        GameState.partyTimer = 600000;
        startFlight();
        faceStation();
        wingman().alternateNode.setPosition(1500, 0, 0);
        wingman().alternateNode.update(true);
        Vec3 at = wingman().transformPoint(new Vec3());
        assertTrue(camera.isOnScreen(at));
        return at;
    }

    @Test
    public void shipsLockOnlyWithTheTargetRadarInItsOwnTime() {
        Vec3 at = wingmanOnScreen();
        hold(at.x, at.y, 9000);
        hold(at.x, at.y, 9000);
        assertNull(targets.lockedTarget);

        // the radar (lock time 3000), which is the ship's scanner too
        fit(61, 1, 0);
        targets = new TargetHud(level);
        hold(at.x, at.y, 3000);
        assertNull(targets.lockedTarget);
        hold(at.x, at.y, 1);
        assertSame(wingman(), targets.lockedTarget);
        // the station locks in the radar's time too
        hold(320, 180, 3001);
        assertSame(level.getBackdrop()[0], targets.hoverTargetSelected);
    }

    @Test
    public void aNewGamesShipLocksANearShipAndShowsItsHullBar() {
        // the ship of a new game carries the target radar, and a near ship's bars show
        GameState.reset();
        GameState.setStage(5);
        GameState.setCurrentMessage(GameMessage.EMPTY);
        Vec3 at = wingmanOnScreen();
        hold(at.x, at.y, 3001);
        assertSame(wingman(), targets.lockedTarget);
        // the friendly hull bar, full, 10 px right of the ship
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, 0, 640, 360);
        hold(at.x, at.y, 16);
        int[] bar = new int[1];
        frame.getRGB(bar, 0, 1, at.x + 10, at.y, 1, 1);
        assertEquals(0xFF20E020, bar[0]);
    }

    private int cargoOf(int typeId) {
        return Play.count(GameState.getShip().getCargo(), typeId);
    }

    @Test
    public void crateLockHaulsInTheLootOfTheLockedWreckThenFreesTheLock() {
        fit(68, 1, 0);
        GameState.partyNames = new String[] {"Ada"};
        GameState.partyTimer = 600000;
        startFlight();
        DialogPanel radio = new DialogPanel();
        SpaceObject wreck = wingman();
        wreck.lootTable = new int[] {90, 2};
        targets.combatTarget = wreck;
        // the tier-0 device pulls one unit a second
        player.update(600, targets, overlay, radio, 0);
        assertEquals(0, cargoOf(90));
        player.update(600, targets, overlay, radio, 0);
        assertEquals(1, cargoOf(90));
        player.update(1100, targets, overlay, radio, 0);
        assertEquals(2, cargoOf(90));
        assertSame(wreck, targets.combatTarget);
        player.update(16, targets, overlay, radio, 0);
        assertNull(targets.combatTarget);
    }
}
