package ValviFen;

import static ValviFen.Play.FIRE;
import static ValviFen.Play.field;
import static ValviFen.Play.launch;
import static ValviFen.Play.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Missions and story in flight: a taken contract's scene, its success and failure
 * conditions (Condition) and reward, and the story's dialogue conditions (TriggerCondition).
 */
@RunWith(MidletRunner.class)
public class MissionRulesTest {

    private Play kept;

    @Before
    public void newGameAfterTheTutorial() {
        kept = Play.startWithCanvas();
        Play.newGameAfterTheTutorial();
    }

    @After
    public void restoreScreens() {
        kept.restore();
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
        // once the four are down (their break-up runs 2 s on the game's clock), one is still wanted
        for (int i = 0; i < 4; i++) {
            for (int frame = 0; frame < 600 && !targets[i].isDying(); frame++) {
                tick(0);
            }
            assertTrue(targets[i].isDying());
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

    /** A delivery is handed over at its station's hub, which unloads its cargo; the flight there pays nothing. */
    @Test
    public void aDeliveryIsPaidAtItsHubWhichUnloadsItsCargo() throws Exception {
        int hold = GameState.getShip().getCargoWeight();
        int money = GameState.getMoney();
        GameState.setMainMission(GameMessage.EMPTY);
        takeContract(0, 900, 1, 14);
        ItemStack cargo = AssetCatalog.getItemTable()[116].copyWithQuantity(14);
        cargo.setSelected(true);
        GameState.getShip().addCargo(cargo);
        GameplayScreen flight = launch();
        tick(300, 0);
        assertFalse((Boolean) field(flight, "inMenu"));
        assertEquals(money, GameState.getMoney());

        GameScreen hub = Play.dockAtStation(flight);
        Play.storyBoxAt(hub);
        assertEquals(money + 900, GameState.getMoney());
        assertEquals(hold, GameState.getShip().getCargoWeight());
        assertTrue(GameState.getSideMission().isEmpty());
        hub.onStop();
    }

    /** A projectile-field contract's targets keep the size their model draws, the same on every axis. */
    @Test
    public void theProjectileFieldsTargetsKeepTheirDrawnSize() throws Exception {
        takeContract(7, 777, 5, 0);
        SpaceObject[] targets = ((Level) field(launch(), "arena")).getTargets();
        // difficulty 5: 32 projectile targets, then one unit
        for (int i = 0; i < 32; i++) {
            Vec3 scale = targets[i].model.getLocalOrigin();
            assertTrue(scale.toString(), scale.x >= 4096 && scale.x < 12192 && scale.y == scale.x && scale.z == scale.x);
        }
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

    @Test
    public void aNewGamesFirstStagePlaysItsDialogueAndMovesOnWhenItsConditionIsMet() throws Exception {
        GameState.reset();
        GameplayScreen flight = (GameplayScreen) Game.screens[2];
        Game.screenManager.setScreen(flight);
        Play.ready(flight);
        Level level = (Level) field(flight, "arena");
        CutsceneDirector director = (CutsceneDirector) field(flight, "controller");
        TriggerCondition[] lines = level.getPickups();
        assertEquals(22, lines.length);
        int shown = 0;
        for (int i = 0; i < 3000 && GameState.getStage() == 0; i++) {
            // the cutscene clock runs fast: each line stays only a moment
            director.elapsedTime += 1000;
            tick(0);
            while (shown < lines.length && lines[shown].isDone()) {
                // the lines come one after another, each once its condition is met
                for (int j = shown + 1; j < lines.length; j++) {
                    assertFalse(lines[j].isDone());
                }
                shown++;
            }
            if (shown == 9 && !level.getTargets()[0].node.isDead()) {
                // line 9 waits for the three training drones to be shot down
                for (int j = 0; j < 20; j++) {
                    director.elapsedTime += 1000;
                    tick(0);
                }
                assertFalse(lines[9].isSatisfied());
                destroy(level.getTargets(), 0, 3);
            }
        }
        assertEquals(22, shown);
        assertEquals(1, GameState.getStage());
        // the next stage's flight starts
        tick(0);
        assertTrue(field(flight, "arena") != level);
    }

    @Test
    public void deadlinesAreStrictAndADialogueConditionReportsOnce() throws Exception {
        GameplayScreen flight = launch();
        Level level = (Level) field(flight, "arena");
        PlayerController player = level.getPlayer();
        TargetHud hud = (TargetHud) field(flight, "targets");

        // the 60 s finale deadline: reaching it is not passing it
        Condition deadline = new Condition(3, 60000, level);
        assertTrue(deadline.isTimerType());
        assertFalse(deadline.check(60000));
        assertTrue(deadline.check(60001));

        // a line spoken once the station is selected (stage 29)
        DialogPanel panel = new DialogPanel();
        TriggerCondition selected = new TriggerCondition(1073, 0, 23, 0);
        panel.setItems(new TriggerCondition[] {selected});
        hud.hoverTargetSelected = level.getBackdrop()[1];
        assertFalse(selected.evaluate(0, player));
        hud.hoverTargetSelected = level.getBackdrop()[0];
        assertTrue(selected.evaluate(0, player));
        assertSame(selected, field(panel, "current"));
        assertFalse(selected.evaluate(0, player));
        assertTrue(selected.isSatisfied());
    }
}
