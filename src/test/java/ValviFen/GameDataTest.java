package ValviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The shipped /Configs tables as GameDataLoader reads them, the starter station's hub stock, and
 * the ship's cargo and slot rules.
 */
@RunWith(MidletRunner.class)
public class GameDataTest {

    @Before
    public void loadTables() {
        // as the canvas start does
        Game.random = new Random(7);
        AssetLoader.initCcTable();
        AssetLoader.initStageCodes();
        AssetCatalog.loadTables();
    }

    @Test
    public void loadersReadEachShippedFile() {
        ItemInfo[] systems = GameDataLoader.loadSystems();
        assertEquals(22, systems.length);
        ItemInfo start = systems[15];
        assertEquals("Solaris", start.getName());
        assertEquals(7, start.getMembers().length);
        assertTrue(start.hasMember(58));
        for (int i = 0; i < systems.length; i++) {
            assertTrue("system " + i + " has stations", systems[i].getMembers().length > 0);
            assertTrue("system " + i + " is linked", systems[i].getAlternates().length > 0);
        }

        ItemDef[] stations = GameDataLoader.loadStationsFor(start);
        assertEquals(7, stations.length);
        assertEquals(10, stations[0].getId());
        assertEquals(15, stations[0].getLevel());
        assertEquals(58, GameDataLoader.getStation(58).getId());
        assertEquals(15, GameDataLoader.getStation(58).getLevel());
        assertNull(GameDataLoader.getStation(100));

        ItemStack[] items = AssetCatalog.getItemTable();
        assertEquals(176, items.length);
        boolean[] kinds = new boolean[5];
        for (int i = 0; i < items.length; i++) {
            assertEquals(i, items[i].getTypeId());
            assertTrue("price of " + i, items[i].getPower() > 0);
            kinds[items[i].getKind()] = true;
        }
        assertTrue(kinds[0] && kinds[1] && kinds[2] && kinds[3] && kinds[4]);
        assertEquals(8, items[50].getFunction());
        assertTrue("item 118 has a recipe", items[118].getDataA() != null);

        // ships.HCs holds the 37 ships of the built-in table, field for field
        ItemInstance[] ships = AssetCatalog.getShipTable();
        assertEquals(37, ships.length);
        AssetLoader.initCcTable();
        ItemInstance[] builtIn = AssetCatalog.getShipTable();
        for (int i = 0; i < 37; i++) {
            assertEquals(builtIn[i].getTypeId(), ships[i].getTypeId());
            assertEquals(builtIn[i].getPrice(), ships[i].getPrice());
            assertEquals(builtIn[i].getCargoCapacity(), ships[i].getCargoCapacity());
            assertEquals(builtIn[i].getSlotCount(3), ships[i].getSlotCount(3));
        }
        assertEquals(25, ships[0].getCargoCapacity());
        assertEquals(3, ships[0].getSlotCount(3));

        int[] parts = GameDataLoader.loadShipParts(0);
        assertEquals(20, parts.length);
        assertEquals(13001, parts[0]);
        assertNotNull(GameDataLoader.loadShipParts(36));

        Mission[] agents = GameDataLoader.loadAgents();
        assertEquals(16, agents.length);
        for (int i = 0; i < agents.length; i++) {
            assertNotNull(agents[i]);
        }

        for (int race = 0; race <= 8; race++) {
            String[] names = GameDataLoader.loadNames(race, true, true);
            assertTrue("names of race " + race, names != null && names.length > 0);
        }
        assertEquals("Anna", GameDataLoader.loadNames(0, false, true)[0]);
        assertEquals(10, GameDataLoader.loadNames(0, true, false).length);
        assertNull(GameDataLoader.loadNames(5, true, false));
    }

    @Test
    public void starterStationHubListsItsGoodsAndShips() {
        GameState.reset();
        ItemDef station = GameState.getStation();
        assertEquals(GameState.stageCodes[1], station.getId());
        station.refresh();
        ItemStack[] goods = station.getComponents();
        assertTrue(goods != null && goods.length > 0);
        for (int i = 0; i < goods.length; i++) {
            assertTrue(goods[i].getQuantity() > 0);
            assertTrue(goods[i].getTotalSize() > 0);
        }
        assertNotNull(station.getEffects());
        // the shipyards of the starter system (15) open at stage 16
        assertNull(station.getTargets());
        GameState.setStage(16);
        // ships are rolled each time the hub opens while none are on offer (0 to 5 a roll)
        for (int visit = 0; visit < 20 && station.getTargets() == null; visit++) {
            station.refresh();
        }
        ItemInstance[] ships = station.getTargets();
        assertNotNull("ships on offer", ships);
        for (int i = 0; i < ships.length; i++) {
            assertTrue(ships[i].getPrice() > 0);
        }
    }

    @Test
    public void cargoWeighsAgainstCapacityAndSlotsTakeItemsByKind() {
        ItemStack[] items = AssetCatalog.getItemTable();
        ItemInstance ship = AssetCatalog.getShipTable()[0].copy();
        int capacity = ship.getCargoCapacity();

        // cargo: one weight unit per unit; a type already aboard stacks
        ship.addCargo(items[80].copyWithQuantity(capacity - 5));
        ship.addCargo(items[80].copyWithQuantity(2));
        assertEquals(1, ship.getCargo().length);
        assertEquals(capacity - 3, ship.getCargoWeight());
        assertTrue(ship.hasCargoSpace(3));
        assertFalse(ship.hasCargoSpace(4));
        assertEquals(3, ship.getPassengerCapacity());
        ship.addCargo(items[81].copyWithQuantity(3));
        assertFalse(ship.hasCargoSpace(1));
        ship.removeCargo(81, 3);
        assertEquals(1, ship.getCargo().length);
        ship.removeCargo(80, capacity - 3);
        assertNull(ship.getCargo());
        assertEquals(0, ship.getCargoWeight());

        // slots: an item goes to the slots of its kind; uninstall frees the one holding it
        ItemStack gun = items[0].copyOne();
        ItemStack shield = items[50].copyOne();
        ship.install(gun, 0);
        ship.install(shield, 2);
        assertSame(gun, ship.getSlots(0)[0]);
        assertSame(shield, ship.getSlots(3)[2]);
        assertEquals(1, ship.getUsedSlotCount(3));
        assertSame(shield, ship.findByFunction(8));
        assertTrue(ship.getEnergyCapacity() > 0);
        ItemInstance copy = ship.copy();
        ship.uninstall(shield);
        assertNull(ship.getSlots(3)[2]);
        assertEquals(0, ship.getEnergyCapacity());
        assertSame(gun, ship.getSlots(0)[0]);
        assertSame("the copy keeps its own slots", shield, copy.getSlots(3)[2]);
        ship.clearSlot(gun, 0);
        assertNull(ship.findByFunction(0));
    }
}
