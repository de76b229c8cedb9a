package ValviFen;

import static ValviFen.FlightRulesTest.field;
import static ValviFen.FlightRulesTest.launch;
import static ValviFen.FlightRulesTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Missions and story in flight (issue 13): a taken contract's scene, its success and failure
 * conditions (Condition) and reward, and the story's dialogue conditions (TriggerCondition).
 */
@RunWith(MidletRunner.class)
public class MissionRulesTest {

    private static final int FIRE = 256;

    private AssetLoader manager;
    private Listener[] screens;

    @Before
    public void newGameAfterTheTutorial() {
        if (Game.canvas == null) {
            new BaseCanvas(null);
        }
        manager = Game.screenManager;
        screens = Game.screens;
        Game.screenManager = new AssetLoader(null, null);
        Game.screens = new Listener[] {new GameTimer(), new GameScreen(), new GameplayScreen(), new SplashScreen2()};
        GameState.reset();
        GameState.completeMission();
        GameState.completeMission();
        GameState.setCurrentMessage(GameMessage.EMPTY);
        Level.config = null;
    }

    @After
    public void restoreScreens() {
        Game.screenManager = manager;
        Game.screens = screens;
    }

    /** A contract taken from this station's first agent, to be flown here. */
    private static GameMessage takeContract(int type, int reward, int difficulty, int allies) {
        Mission agent = GameState.missions[0];
        GameMessage contract = new GameMessage(type, "contract", agent.getPortrait(), 0, reward, GameState.getStation().getId(), difficulty);
        contract.setPosition(0, allies);
        GameState.setSideMission(contract);
        contract.setOwner(agent);
        return contract;
    }

    private static void destroy(SpaceObject[] targets, int from, int to) {
        for (int i = from; i < to; i++) {
            targets[i].node.damageHull(1000000, false);
        }
    }

    /** Ticks until the mission box opens (after 5 s without a running sequence). */
    private static void untilTheBoxOpens(GameplayScreen flight) throws Exception {
        for (int i = 0; i < 600 && !(Boolean) field(flight, "inMenu"); i++) {
            tick(0);
        }
        assertTrue((Boolean) field(flight, "inMenu"));
    }

    @Test
    public void aTakenDefenceContractSpawnsItsTargetsAndDestroyingThemPaysTheReward() throws Exception {
        GameMessage contract = takeContract(1, 777, 4, 0);
        GameplayScreen flight = launch();
        Level level = (Level) field(flight, "arena");
        assertSame(contract, GameState.getCurrentMessage());
        // difficulty 4: 3 + 2 attackers, then 2..7 allies
        SpaceObject[] targets = level.getTargets();
        assertTrue(targets.length >= 7);
        for (int i = 0; i < targets.length; i++) {
            assertEquals(i >= 5, targets[i].node.isLocked());
        }

        // the briefing opens first; fire closes it
        untilTheBoxOpens(flight);
        flight.onKeyReleased(FIRE);
        assertFalse(contract.isLocked());

        destroy(targets, 0, 4);
        for (int i = 0; i < 50; i++) {
            tick(0);
        }
        assertFalse(level.checkSpawner(0));
        destroy(targets, 4, 5);
        untilTheBoxOpens(flight);
        assertTrue(contract.isLocked());
        assertEquals(1000, GameState.getMoney());
        flight.onKeyReleased(FIRE);
        assertEquals(1777, GameState.getMoney());
        assertTrue(GameState.getSideMission().isEmpty());
        assertTrue(GameState.getCurrentMessage().isEmpty());
        assertNull(level.spawner);
    }

    @Test
    public void losingTheAlliesFailsTheAmbushWithoutReward() throws Exception {
        GameMessage contract = takeContract(2, 777, 5, 2);
        GameplayScreen flight = launch();
        Level level = (Level) field(flight, "arena");
        SpaceObject[] targets = level.getTargets();
        // difficulty 5: 2 + 2 attackers, then the 2 allies
        assertEquals(6, targets.length);
        untilTheBoxOpens(flight);
        flight.onKeyReleased(FIRE);

        destroy(targets, 4, 6);
        untilTheBoxOpens(flight);
        assertFalse(level.checkSpawner(0));
        flight.onKeyReleased(FIRE);
        assertTrue(contract.isFinished());
        assertFalse(contract.isLocked());
        assertEquals(1000, GameState.getMoney());
        assertTrue(GameState.getSideMission().isEmpty());
        assertNull(level.escortSpawner);
    }
}
