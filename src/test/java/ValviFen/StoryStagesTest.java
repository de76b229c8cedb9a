package ValviFen;

import static ValviFen.Play.DOWN;
import static ValviFen.Play.FIRE;
import static ValviFen.Play.KEY9;
import static ValviFen.Play.LEFT;
import static ValviFen.Play.RIGHT_SOFT;
import static ValviFen.Play.UP;
import static ValviFen.Play.dropStores;
import static ValviFen.Play.field;
import static ValviFen.Play.storyBoxAt;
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
 * The story stages of a new game, joined the way the game joins them: the intro
 * flight, the arrival, the hub's story boxes between flights, up to the story's last step.
 */
@RunWith(MidletRunner.class)
public class StoryStagesTest {

    private static final String[] STORES = {"GF2_3", "GF2_Preview_3"};

    private Play kept;

    @Before
    public void startAtTheMainMenu() {
        kept = Play.startWithCanvas();
        dropStores(STORES);
        Level.config = null;
        Game.screenManager.setScreen(Game.screens[0]);
    }

    @After
    public void restoreScreens() {
        kept.restore();
        dropStores(STORES);
    }

    @Test
    public void aNewGamePlaysTheIntroTheArrivalAndTheHubStepsInTurn() throws Exception {
        MenuScreen menu = new MenuScreen();
        menu.setPage(MenuScreen.PAGE_MAIN);
        assertTrue(menu.confirm());
        ItemDef arrival = GameDataLoader.getStation(GameState.stageCodes[1]);

        // stage 0: the intro flight, its 22 lines and the three targets it has shot down; its
        // last line ends it into the next flight
        Level level = start((Listener) Game.screens[2]);
        assertEquals(0, GameState.getStage());
        assertEquals(22, level.getPickups().length);
        playLines(level, 21);
        assertEquals(1, GameState.getStage());

        // stage 1: the arrival at the stage-1 station, three lines; the last one docks at the hub
        level = start((Listener) Game.screens[2]);
        assertEquals(arrival.getId(), GameState.getStation().getId());
        assertEquals(867, level.getPickups()[0].getX());
        playLines(level, 2);
        GameScreen hub = (GameScreen) Game.screens[1];
        assertSame(hub, Game.screenManager.getCurrent());

        // the hub's story box finishes stage 1; stage 2 (at the same station) waits for a flight
        storyBoxAt(hub);
        assertEquals(2, GameState.getStage());
        tick(0);
        assertFalse((Boolean) field(hub, "eventActive"));
        hub.onKeyReleased(RIGHT_SOFT);
        hub.onKeyReleased(FIRE);

        // stage 2: launch, take the course popup's station entry and dock again
        start((Listener) Game.screens[2]);
        GameplayScreen flight = (GameplayScreen) Game.screens[2];
        Thread.sleep(3100);
        tick(0);
        flight.onKeyReleased(FIRE);
        // a turn off the straight line out of the station, then the autopilot
        tick(20, LEFT | UP);
        flight.onKeyReleased(KEY9);
        while (((ChoiceMenu) field(flight, "itemMenu")).getSelected() != 2) {
            flight.onKeyReleased(DOWN);
        }
        flight.onKeyReleased(FIRE);
        for (int i = 0; i < 1500 && Game.screenManager.getCurrent() == flight; i++) {
            tick(0);
        }
        assertSame(hub, Game.screenManager.getCurrent());
        storyBoxAt(hub);
        assertEquals(3, GameState.getStage());
    }

    @Test
    public void theStoryStationsOfTheFirstStagesLieInTheHomeSystem() {
        GameState.reset();
        // below stage 16 the star map offers only the stations of the current system (StarMap.enter);
        // stage 0 is flown at the home station, where a new game starts
        for (int stage = 1; stage < 16; stage++) {
            int code = GameState.stageCodes[stage];
            if (code >= 0) {
                assertEquals("station of stage " + stage, GameState.homeStation.getLevel(),
                        GameDataLoader.getStation(code).getLevel());
            }
        }
    }

    /**
     * Behind the intro's stages (0-4): docking at the stage stations ends stages 5, 8 and 9, each
     * paying its reward but the one the hub re-enters after; stage 6 ends at once at the hub of
     * stage 5, which no one leaves then; stage 7 keeps the player in until the hold is loaded.
     */
    @Test
    public void dockingAndTheHubEndStages5To9() throws Exception {
        GameState.reset();
        for (int i = 0; i < 5; i++) {
            GameState.completeMission();
        }
        GameState.setCurrentMessage(GameMessage.EMPTY);
        GameScreen hub = dockAt(10);
        assertTrue(GameState.getMainMission().getDescription().length() > 0);
        storyBox(hub);
        assertEquals(6, GameState.getStage());
        assertEquals(1000 + 3000, GameState.getMoney());
        storyBox(hub);
        assertEquals(7, GameState.getStage());

        hub.onKeyReleased(RIGHT_SOFT);
        assertTrue((Boolean) field(hub, "hintActive"));
        hub.onKeyReleased(FIRE);
        GameState.getShip().addCargo(AssetCatalog.getItemTable()[100].copyWithQuantity(3));
        hub.onKeyReleased(RIGHT_SOFT);
        assertFalse((Boolean) field(hub, "hintActive"));
        assertTrue((Boolean) field(hub, "messageShown"));
        hub.onKeyReleased(FIRE);
        assertSame(Game.screens[2], Game.screenManager.getCurrent());

        // stage 7 ends in flight; then the stations of stages 8 and 9
        GameState.completeMission();
        int money = GameState.getMoney();
        storyBox(dockAt(48));
        assertEquals(9, GameState.getStage());
        assertEquals(money + 4500, GameState.getMoney());
        storyBox(dockAt(10));
        assertEquals(10, GameState.getStage());
        assertEquals(money + 4500, GameState.getMoney());
    }

    /**
     * A step bound to no station and with no scene in flight ends at the hub the player docks at;
     * the next such step there waits for a launch.
     */
    @Test
    public void unboundStepsEndAtTheNextHub() throws Exception {
        storyAt(22);
        GameScreen hub = dockAt(GameState.stageCodes[21]);
        storyBox(hub);
        assertEquals(23, GameState.getStage());
        tick(0);
        assertFalse((Boolean) field(hub, "eventActive"));
        // the launch clears the wait; the next docking ends stage 23
        GameState.pendingStage = -1;
        storyBox(dockAt(GameState.stageCodes[21]));
        assertEquals(24, GameState.getStage());
    }

    /**
     * Behind the licence lock (stage 16 on) to the story's end (44): each step that Level has no
     * scene for ends at a hub, at its station or, bound to none, at the home station (the only one
     * above stage 32); the scenes end in flight.
     */
    @Test
    public void theStagesBehindTheLockEndInTurn() throws Exception {
        storyAt(16);
        int[] scenes = (int[]) field(GameState.class, null, "FLIGHT_STAGES");
        while (!GameState.isStoryFinished()) {
            int stage = GameState.getStage();
            if (java.util.Arrays.binarySearch(scenes, stage) >= 0) {
                GameState.completeMission();
            } else {
                int code = GameState.getMainMission().getLevel();
                GameState.pendingStage = -1;
                storyBox(dockAt(code >= 0 ? code : GameState.homeStation.getId()));
            }
            assertEquals(stage + 1, GameState.getStage());
        }
    }

    /** A delivered passenger contract (type 11) unloads its passengers; the story stage stays. */
    @Test
    public void aDeliveredPassengerContractKeepsTheStage() throws Exception {
        storyAt(14);
        GameState.setPassengers(4);
        GameMessage contract = new GameMessage(11, "passengers", null, 0, 2000, GameState.homeStation.getId(), 0);
        GameState.setSideMission(contract);
        GameScreen hub = dockAt(GameState.homeStation.getId());
        storyBox(hub);
        assertEquals(14, GameState.getStage());
        assertEquals(0, GameState.passengers);
        assertTrue(GameState.getSideMission().isEmpty());
    }

    /** Docks at the station: the hub starts, its greeting line is skipped. */
    private static GameScreen dockAt(int station) throws Exception {
        GameState.setStation(GameDataLoader.getStation(station));
        GameScreen hub = (GameScreen) Game.screens[1];
        Game.screenManager.setScreen(hub);
        do {
            tick(0);
        } while (!hub.isReady());
        hub.onKeyReleased(FIRE);
        tick(0);
        return hub;
    }

    /** Closes a first-time hint if one shows, then the story box that the hub opens. */
    private static void storyBox(GameScreen hub) throws Exception {
        tick(0);
        if ((Boolean) field(hub, "hintActive")) {
            hub.onKeyReleased(FIRE);
            tick(0);
        }
        assertTrue((Boolean) field(hub, "eventActive"));
        hub.onKeyReleased(FIRE);
        tick(0);
    }

    /**
     * Runs the flight with its cutscene clock and line polling sped up until the given line has
     * been shown, the way the player sees them one after another; the intro's targets are shot
     * down once asked.
     */
    private static void playLines(Level level, int last) throws Exception {
        Listener flight = Game.screens[2];
        CutsceneDirector director = (CutsceneDirector) field(flight, "controller");
        TriggerCondition[] lines = level.getPickups();
        for (int i = 0; i < 400 && !lines[last].isDone(); i++) {
            director.elapsedTime += 3000;
            ((DialogPanel) field(flight, "stats")).expire();
            if (lines.length > 9 && lines[8].isDone()) {
                for (int t = 0; t < 3; t++) {
                    level.getTargets()[t].node.damageHull(1000000, false);
                }
            }
            tick(0);
        }
        assertTrue(lines[last].isDone());
        tick(0);
    }

    /** Starts the current screen and gives its level. */
    /** A new game whose story has just reached the stage, with no mission in flight. */
    private static void storyAt(int stage) {
        GameState.reset();
        GameState.setStage(stage - 1);
        GameState.completeMission();
        GameState.setCurrentMessage(GameMessage.EMPTY);
    }

    private static Level start(Listener screen) throws Exception {
        assertSame(screen, Game.screenManager.getCurrent());
        Play.ready(screen);
        return (Level) field(screen, "arena");
    }
}
