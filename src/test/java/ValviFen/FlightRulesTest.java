package ValviFen;

import static ValviFen.Play.DOWN;
import static ValviFen.Play.FIRE;
import static ValviFen.Play.KEY0;
import static ValviFen.Play.KEY3;
import static ValviFen.Play.KEY9;
import static ValviFen.Play.LEFT;
import static ValviFen.Play.LEFT_SOFT;
import static ValviFen.Play.RIGHT;
import static ValviFen.Play.UP;
import static ValviFen.Play.dropStores;
import static ValviFen.Play.field;
import static ValviFen.Play.launch;
import static ValviFen.Play.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Flight: launching from the hub, the course popup and autopilot, docking, the game-over
 * prompt, and the rules they rest on: the dock volume (Level.insideCarrier) and the gate exit
 * (Level.insideSpawnEffect).
 */
@RunWith(MidletRunner.class)
public class FlightRulesTest {

    private Play kept;

    @Before
    public void newGameAfterTheTutorial() {
        kept = Play.startWithCanvas();
        Play.newGameAfterTheTutorial();
    }

    @After
    public void restoreScreens() {
        kept.restore();
        // the autosave
        dropStores("GF2_3", "GF2_Preview_3");
    }

    static Level loadedLevel() {
        Level level = new Level();
        // GameplayScreen.onStart calls it once per tick until it reports loaded
        while (!level.loadLevel()) {
        }
        return level;
    }

    @Test
    public void dockVolumeIsTheCarrierBoxOutsideSafeZones() {
        Level level = loadedLevel();
        assertTrue(level.getBackdrop()[0] instanceof Carrier);
        assertTrue(level.insideCarrier(new Vec3(0, 0, 0)));
        assertTrue(level.insideCarrier(new Vec3(-7499, 7499, 7499)));
        // the box is open: 7500 out on one axis is outside
        assertFalse(level.insideCarrier(new Vec3(0, 0, 7500)));
        // the player launches 10000 ahead of the station, outside it
        assertFalse(level.insideCarrier(level.getPlayer().getTargetPos()));
        GameState.safeZone = true;
        try {
            assertFalse(level.insideCarrier(new Vec3(0, 0, 0)));
        } finally {
            GameState.safeZone = false;
        }
    }

    @Test
    public void gateExitIsTheDepartureGateOnly() {
        Level level = loadedLevel();
        SpawnEffect gate = (SpawnEffect) level.getBackdrop()[1];
        Vec3 at = gate.fillPosition(new Vec3());
        assertTrue(level.insideSpawnEffect(at));
        assertTrue(level.insideSpawnEffect(new Vec3(at.x + 7000, at.y - 7000, at.z)));
        assertFalse(level.insideSpawnEffect(new Vec3(at.x, at.y, at.z + 7500)));
        assertFalse(level.insideSpawnEffect(new Vec3(0, 0, 0)));
        // the arrival gate is not an exit
        Vec3 arrival = ((SpawnEffect) level.getBackdrop()[2]).fillPosition(new Vec3());
        assertFalse(level.insideSpawnEffect(arrival));
    }

    @Test
    public void theLoadingSplashHasStoppedDrawingOnceTheFlightIsReady() throws Exception {
        SplashScreen splash = new SplashScreen();
        Game.screenManager = new AssetLoader(null, splash);
        Game.screenManager.setScreen(Game.screens[3]);
        Game.screenManager.setScreen(Game.screens[2]);
        Play.ready(Game.screens[2]);
        // a last splash frame would draw into Game.graphics beside the flight's first
        assertFalse(((Thread) field(splash, "thread")).isAlive());
    }

    @Test
    public void launchSteerBoostAndAutopilotToTheStationDocksAtTheHub() throws Exception {
        // boosting needs an afterburner (function 9) in an equipment slot
        ItemStack[] catalog = AssetCatalog.getItemTable();
        for (int i = 0; i < catalog.length; i++) {
            if (catalog[i].getFunction() == 9) {
                GameState.getShip().install(catalog[i], 0);
                break;
            }
        }
        GameplayScreen flight = launch();
        PlayerController player = (PlayerController) field(flight, "world");
        Level level = (Level) field(flight, "arena");
        assertFalse(level.insideCarrier(player.getTargetPos()));

        // keys 4 and 2 held: the ship turns and slides off its straight line
        tick(20, LEFT | UP);
        Vec3 heading = player.root.getForward(new Vec3());
        assertTrue(heading.x != 0);
        assertTrue(player.getTargetPos().x != 10);

        flight.onKeyReleased(KEY3);
        assertTrue(player.isBoosting());

        // the course popup (key 9): its first entry is the gate, the next one the station
        flight.onKeyReleased(KEY9);
        flight.onKeyReleased(DOWN);
        flight.onKeyReleased(FIRE);
        assertSame(level.getBackdrop()[0], player.getTarget());

        for (int i = 0; i < 1500 && Game.screenManager.getCurrent() == flight; i++) {
            tick(0);
        }
        assertSame(Game.screens[1], Game.screenManager.getCurrent());
    }

    @Test
    public void aCourseToAPlanetOfTheSystemLocksItInTheSightsWarpsThereAndDocks() throws Exception {
        // the destination picked on the hub's star map: another station of this system
        int[] members = GameState.getCurrentSystem().getMembers();
        ItemDef destination = GameDataLoader.getStation(members[members[0] == GameState.getStation().getId() ? 1 : 0]);
        Level.config = destination;

        GameplayScreen flight = launch();
        // the autopilot turns to the planet, the sights hold it until it locks, and the warp leaves
        for (int i = 0; i < 1500 && GameState.getStation().getId() != destination.getId(); i++) {
            tick(0);
        }
        assertEquals(destination.getId(), GameState.getStation().getId());
        assertSame(flight, Game.screenManager.getCurrent());

        // arrival: the course ends at the station in the zone, and the autopilot docks there
        flight = launch();
        PlayerController player = (PlayerController) field(flight, "world");
        assertSame(((Level) field(flight, "arena")).getBackdrop()[0], player.getTarget());
        player.setPosition(0, 0, 9000);
        for (int i = 0; i < 300 && Game.screenManager.getCurrent() == flight; i++) {
            tick(0);
        }
        assertSame(Game.screens[1], Game.screenManager.getCurrent());
    }

    @Test
    public void jumpThroughTheGateToAnotherSystemAndDockThere() throws Exception {
        // the destination picked on the hub's star map: a station of a linked system
        ItemInfo other = GameDataLoader.loadSystems()[GameState.getCurrentSystem().getAlternates()[0]];
        ItemDef destination = GameDataLoader.getStation(other.getMembers()[0]);
        Level.config = destination;

        GameplayScreen flight = launch();
        PlayerController player = (PlayerController) field(flight, "world");
        Level level = (Level) field(flight, "arena");
        // after the arrival shot the autopilot heads for the gate
        assertTrue(player.isOnTargetA());
        Vec3 gate = ((SpawnEffect) level.getBackdrop()[1]).fillPosition(new Vec3());
        player.setPosition(gate.x, gate.y, gate.z - 3000);
        tick(0);
        tick(0);
        // the jump prompt names the destination; its first option departs
        assertTrue((Boolean) field(flight, "inNotice"));
        flight.onKeyReleased(FIRE);
        for (int i = 0; i < 1000 && field(flight, "arena") == level; i++) {
            tick(0);
        }
        assertSame(destination, GameState.getStation());
        assertEquals(other.getId(), GameState.getCurrentSystem().getId());

        // arrival: the flight restarts in the new system, then the course popup's station entry docks
        flight = launch();
        player = (PlayerController) field(flight, "world");
        level = (Level) field(flight, "arena");
        flight.onKeyReleased(KEY9);
        while (((ChoiceMenu) field(flight, "itemMenu")).getSelected() != 2) {
            flight.onKeyReleased(DOWN);
        }
        flight.onKeyReleased(FIRE);
        assertSame(level.getBackdrop()[0], player.getTarget());
        player.setPosition(0, 0, 9000);
        for (int i = 0; i < 300 && Game.screenManager.getCurrent() == flight; i++) {
            tick(0);
        }
        assertSame(Game.screens[1], Game.screenManager.getCurrent());
        assertSame(destination, GameState.getStation());
    }

    @Test
    public void leftSoftKeyAndTheMidletPausingHoldTheFlightUntilResumed() throws Exception {
        GameplayScreen flight = launch();
        PlayerController player = (PlayerController) field(flight, "world");
        flight.onKeyReleased(LEFT_SOFT);
        assertHeld(player, true);
        // the pause menu's first entry resumes
        flight.onKeyReleased(FIRE);
        assertHeld(player, false);

        // the phone pausing the MIDlet opens the same menu
        Game.canvas.pause();
        assertHeld(player, true);
        flight.onKeyReleased(FIRE);
        assertHeld(player, false);
    }

    /** The backdrop is placed and lit from the sun and the view alone, not from what the last frame left. */
    @Test
    public void theBackdropIsPlacedAndLitTheSameForTheSameView() throws Exception {
        SpaceScene backdrop = ((Level) field(launch(), "arena")).getRenderer();
        SceneNode node = (SceneNode) field(backdrop, "sceneNode");
        backdrop.begin();
        backdrop.end();
        String first = placeAndLight(node);
        backdrop.end();
        assertEquals(first, placeAndLight(node));
    }

    private static String placeAndLight(SceneNode node) {
        return node.getX() + "," + node.getY() + "," + node.getZ() + " " + Level.bgRed + "," + Level.bgGreen + "," + Level.bgBlue;
    }

    private static void assertHeld(PlayerController player, boolean held) throws Exception {
        int z = player.getTargetPos().z;
        tick(10, 0);
        assertEquals(held, z == player.getTargetPos().z);
    }

    @Test
    public void keyZeroSwitchesBetweenTheChaseAndTheOffsetView() throws Exception {
        GameplayScreen flight = launch();
        PlayerController player = (PlayerController) field(flight, "world");
        // the chase view sits close above the ship, the offset view 3100 behind it
        int chase = cameraDistance(player);
        assertTrue(chase < 1500);
        flight.onKeyReleased(KEY0);
        assertTrue(cameraDistance(player) > 3000);
        flight.onKeyReleased(KEY0);
        assertTrue(cameraDistance(player) < 1500);
    }

    private static int cameraDistance(PlayerController player) throws Exception {
        tick(30, 0);
        Vec3 eye = Game.scene.getCamera().getWorldPosition(new Vec3());
        eye.subtract(player.root.getWorldPosition(new Vec3()));
        return eye.length();
    }

    @Test
    public void lostShipOffersTheAutosaveOrTheMainMenu() throws Exception {
        GameState.setMoney(4321);
        GameState.save();
        GameState.setMoney(5);

        GameplayScreen flight = launch();
        PlayerController player = (PlayerController) field(flight, "world");
        player.world.damageHull(1000000, false);
        tick(0);
        // the prompt takes keys after 3 s
        Thread.sleep(3100);
        tick(0);
        flight.onKeyReleased(FIRE);
        assertSame(Game.screens[1], Game.screenManager.getCurrent());
        assertEquals(4321, GameState.getMoney());

        flight = launch();
        player = (PlayerController) field(flight, "world");
        player.world.damageHull(1000000, false);
        tick(0);
        Thread.sleep(3100);
        tick(0);
        flight.onKeyReleased(RIGHT);
        flight.onKeyReleased(FIRE);
        assertSame(Game.screens[0], Game.screenManager.getCurrent());
    }
}
