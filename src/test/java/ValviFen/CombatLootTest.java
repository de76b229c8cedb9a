package ValviFen;

import static ValviFen.Play.FIRE;
import static ValviFen.Play.KEY7;
import static ValviFen.Play.field;
import static ValviFen.Play.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Damage on a ship, the weapons' fire, hit and ammo rules, and a destroyed ship's loot on its way
 * into the hold, in flight.
 */
@RunWith(MidletRunner.class)
public class CombatLootTest {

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

    /** Whether a shot flies within the given frames, keys held; the frames run on the wall clock. */
    private static boolean firesWithin(Emitter gun, int frames, int held) throws Exception {
        for (int frame = 0; frame < frames && liveShots(gun) == 0; frame++) {
            tick(1, held);
        }
        return liveShots(gun) > 0;
    }

    private static int liveShots(Emitter e) {
        int n = 0;
        for (int i = 0; i < e.positions.length; i++) {
            if (e.positions[i].x != 50000) {
                n++;
            }
        }
        return n;
    }

    /**
     * A free-roam flight (stage 20, no mission) after undocking from station 10, whose sector
     * always holds four patrolling fighters first in its targets.
     */
    private static GameplayScreen fly() throws Exception {
        GameState.setStation(GameDataLoader.getStation(10));
        return Play.freeFlight();
    }

    @Test
    public void heldFireOrAutoFireShootsThePrimaryGuns() throws Exception {
        GameState.getShip().install(AssetCatalog.getItemTable()[0].copyOne(), 0);
        PlayerController player = ((Level) field(fly(), "arena")).getPlayer();
        Emitter gun = player.world.slots[0][0];
        tick(30, 0);
        assertEquals(0, liveShots(gun));
        assertTrue("fire held", firesWithin(gun, 100, FIRE));
        tick(150, 0);
        assertEquals("shots end after their flight", 0, liveShots(gun));
        // key 7 toggles auto-fire
        Game.screenManager.keyReleased(KEY7);
        assertTrue("auto-fire", firesWithin(gun, 100, 0));
    }

    @Test
    public void aFightersGunsHitThePlayerWhereHeFliesShieldFirst() throws Exception {
        // a shield generator
        GameState.getShip().install(AssetCatalog.getItemTable()[50].copyOne(), 0);
        Level level = (Level) field(fly(), "arena");
        Ship player = level.getPlayer().world;
        int hull = player.getHull();
        int shield = player.getShield();
        assertTrue(shield > 0);
        // the only hostile fighter left, 12000 behind the player at 45 degrees (beyond the 8000 at
        // which it circles) and heading at him, its gun loaded: its AI fires once aligned
        SpaceObject[] ships = level.getTargets();
        for (int i = 1; i < ships.length; i++) {
            if (ships[i] != null) {
                ships[i].node.setActive(false);
            }
        }
        SpaceObject fighter = ships[0];
        fighter.node.setAlerted(true);
        Vec3 at = level.getPlayer().getTargetPos();
        fighter.onPosition(at.x - 8485, at.y, at.z - 8485);
        fighter.alternateNode.getLocalTransform().setForward(new Vec3(2896, 0, 2896));
        Emitter gun = fighter.node.slots[0][0];
        gun.ticks = gun.reloadTicks + 1;
        assertTrue("fired", firesWithin(gun, 5, 0));
        for (int frame = 0; frame < 100 && player.getShield() == shield; frame++) {
            tick(1, 0);
        }
        assertTrue("hit", player.getShield() < shield);
        assertEquals("the hull waits for the shield", hull, player.getHull());
    }

    @Test
    public void damageTakesTheShieldThenTheArmourThenTheHull() {
        Ship ship = new Ship(500, 50, 0, 0, 0);
        ship.setShieldMax(5);
        ship.setArmorMax(10);
        ship.damageHull(3, true);
        assertEquals(2, ship.getShield());
        assertEquals(10, ship.getArmor());
        assertEquals(50, ship.getHull());
        // 7: the last 2 of the shield, then 5 of the armour
        ship.damageHull(7, true);
        assertEquals(0, ship.getShield());
        assertEquals(5, ship.getArmor());
        assertEquals(50, ship.getHull());
        ship.damageHull(20, true);
        assertEquals(0, ship.getArmor());
        assertEquals(35, ship.getHull());
        assertEquals(70, ship.getHullPercent());
        assertFalse(ship.isDead());
        // the hull stops at 0, and a ship killed by other ships' guns is marked dead
        ship.damageHull(100, true);
        assertEquals(0, ship.getHull());
        assertTrue(ship.isDead());
        assertTrue(ship.dead);

        // a ship that is out of play takes no damage
        Ship gone = new Ship(500, 50, 0, 0, 0);
        gone.setActive(false);
        gone.damageHull(30, true);
        assertEquals(50, gone.getHull());
    }

    @Test
    public void gunFiresWhenReloadedAndHitsOnlyTheShipInItsPath() {
        Ship shooter = new Ship(1200, 100, 1, 0, 0);
        Ship ahead = new Ship(1000, 100, 0, 0, 0);
        ahead.tracker.setPosition(0, 0, 10000);
        Ship aside = new Ship(1000, 100, 0, 0, 0);
        aside.tracker.setPosition(20000, 0, 10000);
        // item 0's stats as Level reads them: damage 6, reload 500 ms, 2500 ms flight at 20 a ms
        Emitter gun = new Emitter(0, 6, 15, -1, 2500, 500, 20, new Vec3(0, 0, 800));
        gun.setLevel(2);
        shooter.slots[0][0] = gun;
        shooter.setNeighbors(new Ship[] { ahead, aside });

        shooter.updateSlot(0, 0);
        assertEquals("not reloaded yet", 0, liveShots(gun));
        gun.advance(501);
        shooter.updateSlot(0, 0);
        shooter.updateSlot(0, 0);
        assertEquals("one shot per reload", 1, liveShots(gun));
        for (int frame = 0; frame < 12; frame++) {
            gun.advance(40);
        }
        assertEquals(100 - 6 - 2, ahead.getHull());
        assertEquals(100, aside.getHull());
        assertEquals("the shot ends on the hit", 0, liveShots(gun));

        // a miss flies out its lifetime and is gone
        ahead.setActive(false);
        gun.advance(100);
        shooter.updateSlot(0, 0);
        assertEquals(1, liveShots(gun));
        gun.advance(2501);
        assertEquals(0, liveShots(gun));
        assertEquals(100, aside.getHull());
    }

    @Test
    public void secondaryFiresTheSelectedWeaponUntilItsAmmoIsSpent() {
        ItemStack missiles = AssetCatalog.getItemTable()[31].copyWithQuantity(2);
        GameState.getShip().install(missiles, 0);
        Ship shooter = new Ship(1200, 100, 0, 1, 0);
        Emitter launcher = new Emitter(0, 40, 1, missiles.getQuantity(), 4000, 1500, 12, null);
        launcher.weaponId = 31;
        launcher.kind = 4;
        shooter.slots[1][0] = launcher;

        launcher.advance(1501);
        assertTrue(shooter.fireAtTarget(1, 32, 0));
        assertEquals("another wheel selection fires nothing", 0, liveShots(launcher));
        assertTrue(shooter.fireAtTarget(1, 31, 0));
        assertEquals(1, liveShots(launcher));
        assertEquals(1, launcher.ammo);
        assertEquals("the HUD's stack counts the rounds", 1, missiles.getQuantity());

        launcher.advance(4001);
        assertTrue(shooter.fireAtTarget(1, 31, 0));
        assertEquals(0, launcher.ammo);
        assertEquals(0, missiles.getQuantity());
        launcher.advance(4001);
        assertFalse("out of ammo", shooter.fireAtTarget(1, 31, 0));
        assertEquals(0, liveShots(launcher));
    }

    @Test
    public void empAndNukeBurstOverEveryShipInRangeOnTheSecondPress() {
        Ship shooter = new Ship(1200, 100, 0, 2, 0);
        Ship near = new Ship(1000, 500, 0, 0, 0);
        near.tracker.setPosition(3000, 0, 6000);
        near.setChargeMax(100, 2000);
        Ship far = new Ship(1000, 500, 0, 0, 0);
        far.tracker.setPosition(0, 0, 60000);
        far.setChargeMax(100, 2000);
        // item 41 (emp) and 44 (nuke): 2000 ms at 8 a ms, so a burst reaches 16000
        Emitter emp = new Emitter(0, 140, 1, -1, 2000, 1500, 8, null);
        emp.kind = 6;
        emp.weaponId = 41;
        Emitter nuke = new Emitter(1, 170, 1, -1, 2000, 1500, 8, null);
        nuke.kind = 7;
        nuke.weaponId = 44;
        shooter.slots[1][0] = emp;
        shooter.slots[1][1] = nuke;
        shooter.setNeighbors(new Ship[] { near, far });
        emp.advance(1501);
        nuke.advance(1501);

        shooter.fireAtTarget(1, 41, 0);
        emp.advance(40);
        assertEquals("in range while it flies", 0, emp.targets[0]);
        assertEquals(-1, emp.targets[1]);
        shooter.fireAtTarget(1, 41, 0);
        assertEquals("the emp drains the charge", 0, near.getChargePercent());
        assertEquals("and stuns", 2000, (int) near.getStunTime());
        assertEquals(100, far.getChargePercent());
        assertEquals(500, near.getHull());
        assertEquals(0, liveShots(emp));

        shooter.fireAtTarget(1, 44, 0);
        nuke.advance(40);
        shooter.fireAtTarget(1, 44, 0);
        assertEquals(500 - 170, near.getHull());
        assertTrue("thrown back", near.getKnockback() > 0);
        assertEquals(500, far.getHull());
    }

    @Test
    public void aDestroyedShipsLootIsPulledIntoTheHoldAndPaysTheCredits() throws Exception {
        ItemStack[] items = AssetCatalog.getItemTable();
        // the slot-13 crate lock, fastest tier
        GameState.getShip().install(items[70].copyOne(), 0);
        Level level = (Level) field(fly(), "arena");
        TargetHud hud = level.getPlayer().listener;
        SpaceObject ship = level.getTargets()[0];
        // a hostile void ship, killed by the player's hit
        ship.setTeam(9);
        ship.node.setAlerted(true);
        int money = GameState.getMoney();
        ship.node.damageHull(ship.node.getTotalHealth(), false);
        tick(2, 0);
        assertTrue("the wreck holds a crate", ship.isBusy && ship.hasLoot());
        assertEquals(131, ship.lootTable[0]);
        int loot = ship.lootTable[1];
        assertNull(GameState.getShip().getCargo());

        // locked with the crosshair, the crate lock pulls it in an item at a time
        hud.combatTarget = ship;
        for (int frame = 0; frame < 150 && ship.hasLoot(); frame++) {
            tick(1, 0);
        }
        assertFalse(ship.hasLoot());
        ItemStack[] hold = GameState.getShip().getCargo();
        assertNotNull(hold);
        assertEquals(1, hold.length);
        assertEquals(131, hold[0].getTypeId());
        assertEquals(loot, hold[0].getQuantity());
        assertEquals(money + loot, GameState.getMoney());
        tick(1, 0);
        assertNull("an empty crate frees the lock", hud.combatTarget);

        // with a full hold the pulled items are lost, and nothing is paid
        GameState.getShip().addCargo(items[80].copyWithQuantity(GameState.getShip().getPassengerCapacity()));
        ship.lootTable = new int[] { 131, 2 };
        while (ship.hasLoot()) {
            ship.tryLoot(level.getPlayer().getEventSink());
        }
        assertEquals(loot, GameState.getShip().getCargo()[0].getQuantity());
        assertEquals(money + loot, GameState.getMoney());
    }
}
