package ValviFen;

import static ValviFen.Play.FIRE;
import static ValviFen.Play.LEFT;
import static ValviFen.Play.RIGHT;
import static ValviFen.Play.count;
import static ValviFen.Play.field;
import static ValviFen.Play.setField;
import static ValviFen.Play.tick;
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

    private Play kept;

    @Before
    public void startGame() {
        kept = Play.startWithCanvas();
        GameState.reset();
    }

    @After
    public void restoreScreens() {
        kept.stopAndRestore();
    }

    /** The player's keys: left or right pushes the cursor back toward the centre. */
    private static int steer(MiningView view) throws Exception {
        float offset = ((Float) field(view, "offset")).floatValue();
        return offset > 1 ? LEFT : offset < -1 ? RIGHT : 0;
    }

    /** Plays the view to its end in 40 ms frames, steering; returns the time it ran. */
    private static int play(MiningView view) throws Exception {
        int time = 0;
        do {
            time += 40;
        } while (view.update(40, steer(view)) && time < 100000);
        return time;
    }

    /** A free-roam flight at the home station (stage 20, no mission), past the undocking scene. */
    private static GameplayScreen fly() throws Exception {
        // a pilot who has seen the mining hints too
        Game.attackHintShown = true;
        Game.attackHint2Shown = true;
        return Play.freeFlight();
    }

    /** An asteroid the HUD can lock: in play and big enough. */
    private static Asteroid lockable(Level level) {
        for (int i = 0; i < level.getEnemies().length; i++) {
            Asteroid a = (Asteroid) level.getEnemies()[i];
            if (a.node.isActive() && a.getSizePercent() > 15 && a.getTypeClass() >= 4) {
                return a;
            }
        }
        return null;
    }

    /**
     * Puts the ship the given distance short of the asteroid, heading for it. A far asteroid is
     * drawn clipped, nearer than its true place (posX..posZ), until the chase camera has glided
     * after the ship, so the ship hops to the true place until it is not.
     */
    private static Vec3 approach(PlayerController player, Asteroid asteroid, int distance) throws Exception {
        for (int hop = 0; hop < 3 || hop < 30 && asteroid.clipped; hop++) {
            Vec3 at = new Vec3((Integer) field(asteroid, "posX"), (Integer) field(asteroid, "posY"),
                    (Integer) field(asteroid, "posZ"));
            player.moveTo(new Vec3(at.x, at.y, at.z - distance));
            player.root.getLocalTransform().setForward(new Vec3(0, 0, 4096));
            tick(2, 0);
        }
        assertFalse(asteroid.clipped);
        return asteroid.transformPoint(new Vec3());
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
        while (view.update(40, RIGHT)) {
            time += 40;
            assertTrue("still running at " + time, time < 5000);
        }
        assertTrue("failed after " + time, time >= 2500);
        assertTrue(view.isCancelled());
        assertEquals(0, view.getYield());
    }

    /** Fire on the locked asteroid: the ship flies in until the mining game starts (500 frames at the most). */
    private static void fireAndFlyIn(PlayerController player) throws InterruptedException {
        Game.screenManager.keyReleased(FIRE);
        for (int frame = 0; frame < 500 && !player.isAttacking(); frame++) {
            tick(1, 0);
        }
    }

    @Test
    public void aMiningRunInFlightEndsWithOreInTheHoldUpToItsCapacity() throws Exception {
        fitMiningLaser(64);
        ItemInstance ship = GameState.getShip();
        ship.addCargo(AssetCatalog.getItemTable()[80].copyWithQuantity(ship.getPassengerCapacity() - 5));
        GameplayScreen screen = fly();
        Level level = (Level) field(screen, "arena");
        PlayerController player = level.getPlayer();
        TargetHud hud = (TargetHud) field(screen, "targets");
        Asteroid asteroid = lockable(level);
        approach(player, asteroid, 3000);
        int asteroidsLeft = Game.asteroidsLeft;
        int oreMined = Game.oreMined;

        // the crosshair's lock, then fire: the ship flies in and the mining game starts
        setField(hud, "navLockTarget", asteroid);
        fireAndFlyIn(player);
        assertTrue(player.isAttacking());
        // fire again cancels it
        Game.screenManager.keyReleased(FIRE);
        tick(1, 0);
        assertFalse(player.isAttacking());
        assertEquals("nothing mined", 0, count(ship.getCargo(), asteroid.spawnId));

        setField(hud, "navLockTarget", asteroid);
        fireAndFlyIn(player);
        MiningView view = (MiningView) field(player, "attackState");
        assertNotNull(view);
        play(view);
        int mined = view.getYield();
        assertTrue("mined " + mined, mined > 5);
        tick(1, 0);

        assertFalse(player.isAttacking());
        assertFalse(asteroid.node.isActive());
        // a 7-stage run's rare find (ore id + 11) takes the first free unit
        int ore = view.hasRareFind() ? 4 : 5;
        assertEquals(view.hasRareFind() ? 1 : 0, count(ship.getCargo(), asteroid.spawnId + 11));
        assertEquals("only what fits", ore, count(ship.getCargo(), asteroid.spawnId));
        assertEquals(0, ship.getPassengerCapacity());
        assertEquals(oreMined + ore, Game.oreMined);
        assertEquals(asteroidsLeft - 1, Game.asteroidsLeft);
    }

    @Test
    public void theMinedAsteroidIsGoneAndNoLongerRamsTheShip() throws Exception {
        fitMiningLaser(64);
        GameplayScreen screen = fly();
        Level level = (Level) field(screen, "arena");
        PlayerController player = level.getPlayer();
        Asteroid asteroid = lockable(level);
        Vec3 at = approach(player, asteroid, 3000);
        setField(field(screen, "targets"), "navLockTarget", asteroid);
        fireAndFlyIn(player);
        play((MiningView) field(player, "attackState"));
        tick(1, 0);
        assertFalse(player.isAttacking());
        // the next flight out goes through the place where it stood
        int health = player.world.getTotalHealth();
        player.moveTo(at);
        tick(5, 0);
        assertEquals(health, player.world.getTotalHealth());
    }

    @Test
    public void theFirstRadarLocksAnAsteroidAheadBeforeTheShipReachesItAndFireFliesIn() throws Exception {
        fitMiningLaser(64);
        GameState.getShip().install(AssetCatalog.getItemTable()[61].copyOne(), 1);
        GameplayScreen screen = fly();
        Level level = (Level) field(screen, "arena");
        PlayerController player = level.getPlayer();
        TargetHud hud = (TargetHud) field(screen, "targets");
        Asteroid asteroid = lockable(level);
        // the crosshair held on it while the ship closes in at flight speed
        approach(player, asteroid, 14000);
        for (int frame = 0; frame < 500 && field(hud, "navLockTarget") == null; frame++) {
            Vec3 at = asteroid.transformPoint(new Vec3());
            Vec3 from = player.getTargetPos();
            assertTrue("locked short of the asteroid", at.z - from.z > 2000);
            player.root.getLocalTransform().setForward(new Vec3(at.x - from.x, at.y - from.y, at.z - from.z));
            tick(1, 0);
        }
        assertNotNull(field(hud, "navLockTarget"));
        fireAndFlyIn(player);
        assertTrue(player.isAttacking());
    }

    /** Puts the ship at a place, nose along +z, and lets the chase camera follow it there. */
    private static void flyTo(PlayerController player, Vec3 at) throws Exception {
        player.moveTo(at);
        player.root.getLocalTransform().setForward(new Vec3(0, 0, 4096));
        tick(20, 0);
    }

    @Test
    public void aHomingAsteroidShrunkToNothingFarFromTheFieldGrowsBackAheadOfTheShip() throws Exception {
        GameplayScreen screen = fly();
        Level level = (Level) field(screen, "arena");
        Vec3 center = (Vec3) field(level, "center");
        Asteroid asteroid = null;
        for (int i = 0; asteroid == null; i++) {
            if ((Boolean) field(level.getEnemies()[i], "homing")) {
                asteroid = (Asteroid) level.getEnemies()[i];
            }
        }
        // far out, an idle homing asteroid is placed 30000 ahead, too far from the field to keep a size
        flyTo(level.getPlayer(), new Vec3(center.x, center.y, center.z + 250000));
        setField(asteroid, "idleTime", 20000);
        tick(2, 0);
        assertEquals(0, asteroid.getSizePercent());
        // back at the field it is placed ahead again, and grows
        flyTo(level.getPlayer(), new Vec3(center.x, center.y, center.z - 40000));
        setField(asteroid, "idleTime", 20000);
        tick(2, 0);
        assertTrue("size " + asteroid.getSizePercent(), asteroid.getSizePercent() > 15);
    }

    @Test
    public void anAsteroidBrokenByGunfireDropsItsOre() throws Exception {
        // a heavy gun and the crate lock
        GameState.getShip().install(AssetCatalog.getItemTable()[30].copyOne(), 0);
        GameState.getShip().install(AssetCatalog.getItemTable()[70].copyOne(), 0);
        GameplayScreen screen = fly();
        Level level = (Level) field(screen, "arena");
        PlayerController player = level.getPlayer();
        Asteroid asteroid = lockable(level);
        // right in front of the guns
        Vec3 at = approach(player, asteroid, 6000);
        java.util.Random random = Game.random;
        int asteroidsDestroyed = GameState.asteroidsDestroyed;
        for (int frame = 0; frame < 100 && asteroid.node.getHull() > 0; frame++) {
            // nose on the asteroid, fire held
            Vec3 from = player.getTargetPos();
            player.root.getLocalTransform().setForward(new Vec3(at.x - from.x, at.y - from.y, at.z - from.z));
            tick(1, FIRE);
        }
        assertEquals(0, asteroid.node.getHull());
        // the loot roll (20 % for this class) comes out in favour
        Game.random = new java.util.Random() {
            public int nextInt(int bound) {
                return 0;
            }
        };
        try {
            tick(1, 0);
        } finally {
            Game.random = random;
        }
        // counted (another asteroid in the line of fire may break too)
        assertTrue(GameState.asteroidsDestroyed > asteroidsDestroyed);
        assertTrue(asteroid.hasLoot());
        ((TargetHud) field(screen, "targets")).combatTarget = asteroid;
        for (int frame = 0; frame < 150 && asteroid.hasLoot(); frame++) {
            tick(1, 0);
        }
        // class 7 drops one rare find (ore id + 11) instead
        int type = asteroid.getTypeClass() == 7 ? asteroid.spawnId + 11 : asteroid.spawnId;
        assertEquals(type, asteroid.lootTable[0]);
        assertEquals(1, count(GameState.getShip().getCargo(), type));
    }
}
