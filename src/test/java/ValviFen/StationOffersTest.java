package ValviFen;

import static ValviFen.Play.DOWN;
import static ValviFen.Play.FIRE;
import static ValviFen.Play.MENU;
import static ValviFen.Play.RIGHT;
import static ValviFen.Play.UP;
import static ValviFen.Play.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Station offers and the mission map, driven with the keys the hub hands the screens:
 * 256 fire (read, page, choose, yes), 2/64 up/down, 4/32 yes/no in a box, 16384 left soft, 8192 back.
 */
@RunWith(MidletRunner.class)
public class StationOffersTest {

    private Play kept;

    @Before
    public void newGameInTheHub() {
        kept = Play.newGameAtHub();
        // the hub opens the offers and the mission map from stage 13
        GameState.setStage(13);
    }

    @After
    public void putBackShared() {
        kept.restore();
    }

    /**
     * The first offer the station's generator makes of this type (and contract kind for type 0),
     * left as the station's only offer.
     */
    private static Mission offer(int type, int kind) {
        LootGenerator generator = new LootGenerator();
        for (int i = 0; i < 500; i++) {
            Mission[] offers = generator.generateQuests(GameState.getStation());
            for (int j = 0; j < offers.length; j++) {
                Mission m = offers[j];
                if (m.getType() == type && (type != 0 || m.getSortie().getType() == kind)
                        && (type != 2 || AssetCatalog.getItemTable()[m.getCargoIndex()].getSlot() < 4)) {
                    GameState.getStation().setEffects(new Mission[] {m});
                    return m;
                }
            }
        }
        fail("no offer of type " + type + "/" + kind);
        return null;
    }

    /**
     * Reads the only offer and keeps choosing its first option (accept) and saying yes. Pressing on
     * after the deal only rereads its closing text, so a deal is made at most once.
     */
    private static void acceptOffer() {
        ItemMenuScreen screen = new ItemMenuScreen();
        for (int i = 0; i < 16; i++) {
            assertTrue(screen.handleKey(FIRE));
        }
    }

    private static int units(int typeId) {
        return Play.count(GameState.getShip().getCargo(), typeId);
    }

    @Test
    public void acceptingACargoDeliveryLoadsItsCargoAndMakesItTheSideMission() {
        // a hold of 65 has room for two deliveries (14 or 24 units each below stage 16)
        GameState.setShip(AssetCatalog.getShipTable()[1].copy());
        int money = GameState.getMoney();
        Mission first = offer(0, 0);
        GameMessage firstSortie = first.getSortie();
        acceptOffer();
        assertSame(firstSortie, GameState.getSideMission());
        assertSame(first, GameState.getSideMission().getOwner());
        assertEquals(firstSortie.getY(), units(116));
        assertEquals(money, GameState.getMoney());

        // a second delivery replaces the running one: its cargo leaves the hold, the new cargo comes in
        Mission second = offer(0, 0);
        acceptOffer();
        assertSame(second.getSortie(), GameState.getSideMission());
        assertEquals(second.getSortie().getY(), units(116));

        // a hold without room for the cargo refuses the delivery
        GameState.getShip().addCargo(AssetCatalog.getItemTable()[0].copyWithQuantity(GameState.getShip().getCargoCapacity()));
        offer(0, 0);
        acceptOffer();
        assertSame(second.getSortie(), GameState.getSideMission());
    }

    @Test
    public void aTakenContractShowsTheOffersTextInTheMissionListAndItsBox() throws Exception {
        Mission agent = offer(0, 11);
        acceptOffer();
        String text = agent.getText();
        assertTrue(text.length() > 0);
        String[] lines = (String[]) field(new MissionMapMenu(), "drawPirateMission");
        assertTrue(lines[0].trim().length() > 0 && text.startsWith(lines[0].trim()));
        MessageBox box = new MessageBox(GameState.getSideMission(), null, 1);
        assertEquals(text, ((ScrollingLabel) field(box, "label")).getText());
    }

    @Test
    public void theInformationOptionSlidesTheItemPanelIntoPlace() throws Exception {
        offer(2, -1);
        ItemMenuScreen screen = new ItemMenuScreen();
        // read the offer to its options, then the fourth of them
        for (int i = 0; i < 10 && (Integer) field(screen, "state") != 2; i++) {
            screen.handleKey(FIRE);
        }
        screen.handleKey(DOWN);
        screen.handleKey(DOWN);
        screen.handleKey(DOWN);
        screen.handleKey(FIRE);
        assertTrue((Boolean) field(screen, "itemViewOpen"));
        ItemInfoPanel panel = (ItemInfoPanel) field(screen, "itemView");
        for (int i = 0; i < 25; i++) {
            screen.paint(0, 20);
        }
        assertFalse(panel.isAnimating());
    }

    /**
     * Every station of the start system builds its system map and rolls its offers: a delivery or
     * passenger contract that drew the station itself rerolls until it finds another (at Peven Dock
     * it never ended while the system held no other station it may target), and every contract goes
     * to a station of the system, the only one the star map shows below stage 16.
     */
    @Test(timeout = 30000)
    public void everyStationOfTheStartSystemBuildsItsMapAndFindsItsContractsATarget() {
        int[] stations = GameState.getCurrentSystem().getMembers();
        for (int s = 0; s < stations.length; s++) {
            GameState.setStation(GameDataLoader.getStation(stations[s]));
            new SpaceScene();
            for (int i = 0; i < 100; i++) {
                Mission[] offers = new LootGenerator().generateQuests(GameState.getStation());
                for (int j = 0; j < offers.length; j++) {
                    GameMessage contract = offers[j].getSortie();
                    assertTrue(contract == null || GameState.getCurrentSystem().hasMember(contract.getLevel()));
                    if (contract != null && (contract.getType() == 0 || contract.getType() == 11)) {
                        assertTrue(contract.getLevel() != stations[s]);
                    }
                }
            }
        }
    }

    @Test
    public void buyingCargoTakesThePriceAndLoadsTheGoods() {
        Mission goods = offer(2, -1);
        int typeId = goods.getCargoIndex();
        int before = units(typeId);

        // short of money: only the shortfall notice, nothing changes hands
        GameState.setMoney(goods.getPrice() - 1);
        acceptOffer();
        assertEquals(goods.getPrice() - 1, GameState.getMoney());
        assertEquals(before, units(typeId));

        GameState.setMoney(goods.getPrice() + 500);
        acceptOffer();
        assertEquals(500, GameState.getMoney());
        assertEquals(before + goods.getQuantity(), units(typeId));
    }

    @Test
    public void droppingTheSideMissionRemovesOnlyItsCargo() {
        offer(0, 0);
        acceptOffer();
        GameMessage sortie = GameState.getSideMission();
        GameState.getShip().addCargo(AssetCatalog.getItemTable()[117].copyWithQuantity(3));
        MissionMapMenu map = new MissionMapMenu();

        // menu, up wraps to the last entry (drop), fire asks; "no" keeps the mission
        map.handleKey(MENU);
        map.handleKey(UP);
        map.handleKey(FIRE);
        map.handleKey(RIGHT);
        map.handleKey(FIRE);
        assertSame(sortie, GameState.getSideMission());
        assertEquals(sortie.getY(), units(116));

        // "yes" drops it with its cargo; other goods stay (the menu keeps the drop entry chosen)
        map.handleKey(MENU);
        map.handleKey(FIRE);
        map.handleKey(FIRE);
        assertTrue(GameState.getSideMission().isEmpty());
        assertEquals(0, units(116));
        assertEquals(3, units(117));
        assertTrue(map.isMissionTaken());
        assertFalse(sortie.getOwner().isActive() && !sortie.getOwner().isPermanent());
    }

    @Test
    public void withoutAMainMissionDroppingTheSideMissionLeavesNoMenuToOpen() {
        offer(0, 0);
        acceptOffer();
        // the story is over: the map lists only the side mission (0 show it, 1 drop it)
        GameState.setStage(45);
        MissionMapMenu map = new MissionMapMenu();
        map.handleKey(MENU);
        map.handleKey(DOWN);
        map.handleKey(FIRE);
        map.handleKey(FIRE);
        assertTrue(GameState.getSideMission().isEmpty());
        // nothing is left to show or drop: the menu key opens no menu
        map.handleKey(MENU);
        map.handleKey(FIRE);
        map.handleKey(FIRE);
        assertTrue(GameState.getSideMission().isEmpty());
    }

    @Test
    public void theTrialLocksContractKindsOutsideTheFreeOnes() {
        // kind 1 is offered from stage 16 and is not among 0, 4, 7, 8, 11, 12
        GameState.setStage(20);
        GameScreen.introPending = false;
        Mission locked = offer(0, 1);
        assertNotNull(locked.getSortie());
        acceptOffer();
        assertTrue(GameState.getSideMission().isEmpty());
        // saying yes to the lock notice asks the hub for the trial prompt
        assertTrue(GameScreen.introPending);
        GameScreen.introPending = false;
    }

    @Test
    public void stage17sStationSellsTheChartOfStage18sSystem() {
        // where the unpaid version's story stops: the star map shows that system only with its chart
        GameState.setStage(18);
        GameState.setStation(GameDataLoader.getStation(GameState.stageCodes[17]));
        int system = GameDataLoader.getStation(GameState.stageCodes[18]).getLevel();
        assertFalse(GameState.getDiscovered()[system]);
        Mission chart = offer(4, -1);
        GameState.setMoney(chart.getPrice());
        acceptOffer();
        assertTrue(GameState.getDiscovered()[system]);
        assertEquals(0, GameState.getMoney());
    }
}
