package ValviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The mining game's yield and failure rules, and a mining run in flight that ends with ore in the
 * hold, up to its capacity.
 */
@RunWith(MidletRunner.class)
public class MiningTest {

    private AssetLoader manager;
    private Listener[] screens;
    private boolean[] hintsShown;

    @Before
    public void startGame() {
        if (Game.canvas == null) {
            new BaseCanvas(null);
        }
        // the canvas's four screens, switched without the loading splash
        manager = Game.screenManager;
        screens = Game.screens;
        hintsShown = new boolean[] {Game.noTargetHintShown, Game.attackHintShown, Game.attackHint2Shown};
        Game.screenManager = new AssetLoader(null, null);
        Game.screens = new Listener[] {new GameTimer(), new GameScreen(), new GameplayScreen(), new SplashScreen2()};
        GameState.reset();
    }

    @After
    public void restoreScreens() {
        if (Game.screenManager.getCurrent() != null) {
            Game.screenManager.getCurrent().onStop();
        }
        Game.screenManager = manager;
        Game.screens = screens;
        Game.noTargetHintShown = hintsShown[0];
        Game.attackHintShown = hintsShown[1];
        Game.attackHint2Shown = hintsShown[2];
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void setField(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static void tick(int frames, int held) throws Exception {
        for (int i = 0; i < frames; i++) {
            Game.screenManager.keyPressed(held);
            Thread.sleep(20);
        }
    }

    /** The player's keys: 4 pushes the cursor left, 32 right, back toward the centre. */
    private static int steer(MiningView view) throws Exception {
        float offset = ((Float) field(view, "offset")).floatValue();
        return offset > 1 ? 4 : offset < -1 ? 32 : 0;
    }

    /** Plays the view to its end in 40 ms frames, steering; returns the time it ran. */
    private static int play(MiningView view) throws Exception {
        int time = 0;
        do {
            time += 40;
        } while (view.update(40, steer(view)) && time < 100000);
        return time;
    }

    private static void fitMiningLaser(int type) {
        GameState.getShip().install(AssetCatalog.getItemTable()[type].copyOne(), 0);
    }

    @Test
    public void steeringInTheGreenMinesEveryStageEachShorterAndRicher() throws Exception {
        // stat 31: 125 % yield
        fitMiningLaser(65);
        HudOverlay overlay = new HudOverlay();
        MiningView view = new MiningView(4, 154, overlay);
        int time = play(view);
        // 6000, 4980, 4133 and 3430 ms in the green, at 0.49, 0.82, 1.16 and 1.49 t/s, times 1.25
        assertTrue("time " + time, time >= 18543 && time < 18543 + 4 * 80);
        assertEquals(21, view.getYield());
        assertFalse(view.isCancelled());
        assertFalse("only a 7-stage asteroid holds a rare find", view.hasRareFind());
        assertFalse("over", view.update(40, 0));

        MiningView rich = new MiningView(7, 160, overlay);
        play(rich);
        assertFalse(rich.isCancelled());
        assertTrue(rich.hasRareFind());

        // without a mining laser the cursor still drifts, but nothing is mined
        GameState.getShip().uninstall(GameState.getShip().findByFunction(19));
        MiningView bare = new MiningView(4, 154, overlay);
        bare.update(40, 0);
        bare.update(40, 0);
        float offset = ((Float) field(bare, "offset")).floatValue();
        assertTrue("drifts: " + offset, offset != 0 && !Float.isNaN(offset) && !Float.isInfinite(offset));
        play(bare);
        assertEquals(0, bare.getYield());
    }

    @Test
    public void twoAndAHalfSecondsOutsideTheGreenFailAndLoseTheOre() throws Exception {
        fitMiningLaser(64);
        MiningView view = new MiningView(4, 154, new HudOverlay());
        for (int time = 0; time < 4000; time += 40) {
            assertTrue(view.update(40, steer(view)));
        }
        assertTrue(view.getYield() > 0);
        // pushed right and held there
        int time = 0;
        while (view.update(40, 32)) {
            time += 40;
            assertTrue("still running at " + time, time < 5000);
        }
        assertTrue("failed after " + time, time >= 2500);
        assertTrue(view.isCancelled());
        assertEquals(0, view.getYield());
    }

    @Test
    public void aMiningRunInFlightEndsWithOreInTheHoldUpToItsCapacity() throws Exception {
        fitMiningLaser(64);
        ItemInstance ship = GameState.getShip();
        ship.addCargo(AssetCatalog.getItemTable()[80].copyWithQuantity(ship.getPassengerCapacity() - 5));
        GameState.setStage(20);
        GameState.setCurrentMessage(GameMessage.EMPTY);
        GameState.setMainMission(GameMessage.EMPTY);
        Game.noTargetHintShown = true;
        Game.attackHintShown = true;
        Game.attackHint2Shown = true;
        Game.screenManager.setScreen(Game.screens[2]);
        tick(160, 0);
        Game.screenManager.keyReleased(256);
        tick(2, 0);
        GameplayScreen screen = (GameplayScreen) Game.screens[2];
        Level level = (Level) field(screen, "arena");
        PlayerController player = level.getPlayer();
        TargetHud hud = (TargetHud) field(screen, "targets");
        // one the HUD can lock: in play and big enough
        Asteroid asteroid = null;
        for (int i = 0; asteroid == null; i++) {
            Asteroid a = (Asteroid) level.getEnemies()[i];
            if (a.node.isActive() && a.getSizePercent() > 15 && a.getTypeClass() >= 4) {
                asteroid = a;
            }
        }
        Vec3 at = asteroid.transformPoint(new Vec3());
        player.moveTo(new Vec3(at.x, at.y, at.z - 3000));
        int asteroidsLeft = Game.asteroidsLeft;
        int oreMined = Game.oreMined;

        // the crosshair's lock, then fire: the ship flies in and the mining game starts
        setField(hud, "navLockTarget", asteroid);
        Game.screenManager.keyReleased(256);
        for (int frame = 0; frame < 500 && !player.isAttacking(); frame++) {
            tick(1, 0);
        }
        assertTrue(player.isAttacking());
        // fire again cancels it
        Game.screenManager.keyReleased(256);
        tick(1, 0);
        assertFalse(player.isAttacking());
        assertEquals("nothing mined", 1, ship.getCargo().length);

        setField(hud, "navLockTarget", asteroid);
        Game.screenManager.keyReleased(256);
        for (int frame = 0; frame < 500 && !player.isAttacking(); frame++) {
            tick(1, 0);
        }
        MiningView view = (MiningView) field(player, "attackState");
        assertNotNull(view);
        play(view);
        int mined = view.getYield();
        assertTrue("mined " + mined, mined > 5);
        tick(1, 0);

        assertFalse(player.isAttacking());
        assertFalse(asteroid.node.isActive());
        ItemStack[] hold = ship.getCargo();
        assertEquals(2, hold.length);
        assertEquals(asteroid.spawnId, hold[1].getTypeId());
        assertEquals("only what fits", 5, hold[1].getQuantity());
        assertEquals(0, ship.getPassengerCapacity());
        assertEquals(oreMined + 5, Game.oreMined);
        assertEquals(asteroidsLeft - 1, Game.asteroidsLeft);
    }
}
