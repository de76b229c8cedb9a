package ValviFen;

import static ValviFen.Play.FIRE;
import static ValviFen.Play.field;
import static ValviFen.Play.setField;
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
 * The story stages that end in flight, each flown from its start: what its scene sets
 * out (a fight, a dialogue, the vortex) ends it. Stages behind the licence lock are set directly.
 */
@RunWith(MidletRunner.class)
public class FlightStoryTest {

    private Play kept;

    @Before
    public void startWithCanvas() {
        kept = Play.startWithCanvas();
    }

    @After
    public void restoreScreens() {
        kept.stopAndRestore();
    }

    /** A new game whose story has reached the stage, at the stage's station (if it has one). */
    private static void toStage(int stage) {
        GameState.reset();
        while (GameState.getStage() < stage) {
            GameState.completeMission();
        }
        Level.config = null;
        if (GameState.getMainMission().getLevel() >= 0) {
            GameState.setStation(GameDataLoader.getStation(GameState.getMainMission().getLevel()));
        }
    }

    private static void destroy(Level level, int from, int to) {
        for (int i = from; i < to; i++) {
            level.getTargets()[i].node.damageHull(1000000, false);
        }
    }

    /**
     * Flies on, the cutscene clock and the dialogue lines sped up, until the flight's box opens or
     * the flight ends; gives whether a box opened.
     */
    private static boolean flyOn(GameplayScreen flight, int frames) throws Exception {
        CutsceneDirector director = (CutsceneDirector) field(flight, "controller");
        for (int i = 0; i < frames && Game.screenManager.getCurrent() == flight; i++) {
            if ((Boolean) field(flight, "inMenu")) {
                return true;
            }
            if ((Boolean) field(flight, "inInfo")) {
                // a first-time hint
                flight.onKeyReleased(FIRE);
            }
            director.elapsedTime += 1000;
            setField(flight, "idleTime", Long.valueOf(6000));
            ((DialogPanel) field(flight, "stats")).expire();
            tick(0);
        }
        return (Boolean) field(flight, "inMenu");
    }

    @Test
    public void eachScriptedStageThatEndsInFlightOpensItsStoryBoxAndClosingItCompletesTheStage() throws Exception {
        int[] stages = {7, 14, 16, 21, 24, 26, 29, 36, 38, 41};
        for (int n = 0; n < stages.length; n++) {
            int stage = stages[n];
            Play.newScreens();
            toStage(stage);
            // the stage-41 ally's hull, as kept from stage 40
            Level.unitHealth = 2000;
            GameMessage story = GameState.getMainMission();
            GameplayScreen flight = Play.launch();
            Level level = (Level) field(flight, "arena");
            // the ship takes no hits (as in the game's own scenes): what the attackers fired before
            // they went down, or those left alive, cannot end the flight before its box opens
            level.getPlayer().world.setEnabled(false);
            assertSame(story, GameState.getCurrentMessage());
            // what each scene asks for
            switch (stage) {
                case 7:
                    destroy(level, 0, 3);
                    break;
                case 14:
                    // two of the attackers, once the first line is heard
                    flyOn(flight, 10);
                    destroy(level, 0, 2);
                    break;
                case 16:
                    destroy(level, 0, 4);
                    break;
                case 24:
                    // three items of loot picked up
                    level.phase = 3;
                    break;
                case 26:
                    destroy(level, 0, 2);
                    break;
                case 29:
                    // the vortex out of reach: flying into it is fatal here
                    level.getBackdrop()[3].onPosition(0, 0, 900000);
                    // the station selected in the sights (kept selected: the flight's own HUD
                    // drops a selection that is not held, so the lines read a second one)
                    TargetHud sights = new TargetHud(level);
                    sights.hoverTargetSelected = level.getBackdrop()[0];
                    level.getPlayer().listener = sights;
                    for (int i = 0; i < 100 && !level.getPickups()[0].isSatisfied(); i++) {
                        ((DialogPanel) field(flight, "stats")).expire();
                        tick(0);
                    }
                    assertTrue(level.getPickups()[0].isSatisfied());
                    break;
                case 36:
                    // the escort's briefing (a story step of type 12 has one), then its attackers
                    assertTrue(flyOn(flight, 10));
                    flight.onKeyReleased(FIRE);
                    assertFalse((Boolean) field(flight, "inMenu"));
                    destroy(level, 1, 8);
                    break;
                case 38:
                    destroy(level, 2, 7);
                    break;
                case 41:
                    // the ally comes up to the vortex
                    level.getTargets()[0].onPosition(0, 0, 0);
                    break;
                default:
                    break;
            }
            boolean box = flyOn(flight, 400);
            assertTrue("box at stage " + stage, box);
            assertTrue(story.isLocked());
            assertEquals(stage, GameState.getStage());
            flight.onKeyReleased(FIRE);
            assertEquals(stage + 1, GameState.getStage());
            if (stage == 14 || stage == 21) {
                assertSame(Game.screens[1], Game.screenManager.getCurrent());
            } else {
                assertSame(flight, Game.screenManager.getCurrent());
                assertTrue(GameState.getCurrentMessage().isEmpty());
            }
            if (stage == 14) {
                assertEquals(98, GameState.getStation().getId());
            }
            if (stage == 41) {
                assertEquals(60000, ((CutsceneDirector) field(flight, "controller")).ckState0);
            }
            Game.screenManager.getCurrent().onStop();
        }
    }

    /** Flies into the vortex from just beside it, until the flight is left. */
    private static void intoTheVortex(Level level) throws Exception {
        Coin vortex = (Coin) level.getBackdrop()[3];
        assertTrue(vortex.isActive() && vortex.isEnabled());
        Vec3 at = vortex.positionAt(new Vec3());
        level.getPlayer().setPosition(at.x + 3000, at.y, at.z);
        for (int i = 0; i < 200 && level.getPlayer() != null; i++) {
            tick(0);
        }
        assertTrue(level.getPlayer() == null);
    }

    @Test
    public void theAllyLeadsIntoTheVortexAndFollowingItEndsStage40IntoStage41() throws Exception {
        toStage(40);
        GameplayScreen flight = Play.launch();
        Level level = (Level) field(flight, "arena");
        // the vortex stands where the stage puts it, ahead of the ally's route
        assertEquals(200000, ((Coin) level.getBackdrop()[3]).positionAt(new Vec3()).z);
        int hull = level.getTargets()[0].node.getHull();
        intoTheVortex(level);
        assertSame(flight, Game.screenManager.getCurrent());
        assertEquals(41, GameState.getStage());
        assertEquals(hull, Level.unitHealth);
        assertSame(GameState.homeStation, GameState.getStation());
        // the next flight is stage 41's, with the ally as it came through
        Play.ready(flight);
        level = (Level) field(flight, "arena");
        assertEquals(hull, level.getTargets()[0].node.getHull());
        assertTrue(GameState.isGpsMode());
        // the vortex is the flight's alone: the hub's scenes are built without it
        flight.onStop();
        assertFalse(GameState.isGpsMode());
    }

    @Test
    public void theGuardsOfTheVortexWaitAtItAndFlyingInEndsStage28() throws Exception {
        toStage(28);
        GameplayScreen flight = Play.launch();
        Level level = (Level) field(flight, "arena");
        intoTheVortex(level);
        assertSame(flight, Game.screenManager.getCurrent());
        assertEquals(29, GameState.getStage());
    }

    @Test
    public void stages4And25EndByDockingAtTheirStationFromTheirScene() throws Exception {
        int[] stages = {4, 25};
        for (int n = 0; n < stages.length; n++) {
            Play.newScreens();
            toStage(stages[n]);
            GameplayScreen flight = Play.launch();
            Level level = (Level) field(flight, "arena");
            assertTrue(level.getTargets().length > 0);
            // course set on the station, and arrived at it
            GameScreen hub = Play.dockAtStation(flight);
            // past the greeting line, the stage's story box
            Play.storyBoxAt(hub);
            assertEquals(stages[n] + 1, GameState.getStage());
            hub.onStop();
        }
    }

    @Test
    public void destroyingStage21sLeadShipFailsTheStoryAndTheGameStartsOver() throws Exception {
        toStage(21);
        GameplayScreen flight = Play.launch();
        Level level = (Level) field(flight, "arena");
        destroy(level, 0, 1);
        // the failure box, once the ship has gone down
        for (int i = 0; i < 600 && !(Boolean) field(flight, "inMenu"); i++) {
            if ((Boolean) field(flight, "inInfo")) {
                flight.onKeyReleased(FIRE);
            }
            tick(0);
        }
        assertTrue((Boolean) field(flight, "inMenu"));
        assertFalse(GameState.getMainMission().isLocked());
        flight.onKeyReleased(FIRE);
        assertSame(Game.screens[0], Game.screenManager.getCurrent());
        assertEquals(0, GameState.getStage());
    }

    @Test
    public void aFlightOfStage14FromTheStationBeforeIsFreeRoamWithoutItsScene() throws Exception {
        // stage 13 ended at Vostor Gate; stage 14's scene waits at its own station
        toStage(14);
        GameState.setStation(GameDataLoader.getStation(98));
        GameState.setCurrentMessage(GameMessage.EMPTY);
        GameplayScreen flight = Play.launch();
        assertTrue(GameState.getCurrentMessage().isEmpty());
        tick(10, 0);
        assertSame(flight, Game.screenManager.getCurrent());
        assertEquals(14, GameState.getStage());
    }
}
