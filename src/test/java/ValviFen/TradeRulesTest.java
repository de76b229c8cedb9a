package ValviFen;

import static ValviFen.Play.BACK;
import static ValviFen.Play.DOWN;
import static ValviFen.Play.FIRE;
import static ValviFen.Play.LEFT;
import static ValviFen.Play.RIGHT;
import static ValviFen.Play.count;
import static ValviFen.Play.dockAtHub;
import static ValviFen.Play.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Trade and equip at the station, driven through GameController with the keys the hub
 * hands it: 64 moves down, 4/32 change tab or move one unit, 256 confirm, 8192 back.
 */
@RunWith(MidletRunner.class)
public class TradeRulesTest {

    private GameController trade;
    private Play kept;

    @After
    public void putBackShared() {
        kept.restore();
    }

    @Before
    public void newGameInTheHub() {
        kept = Play.newGameAtHub();
        Game.selectHintShown = Game.equipHintShown = Game.emptySlotHintShown = true;
        GameState.lockCount = 0;
    }

    private static ItemStack item(int typeId, int quantity) {
        return AssetCatalog.getItemTable()[typeId].copyWithQuantity(quantity);
    }

    private void openTrade() {
        trade = new GameController();
        trade.startGame();
    }

    private void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            trade.handleKey(keys[i]);
        }
    }

    private static String describe(MenuRow row) {
        if (row == null) {
            return "none";
        }
        if (row.isShip()) {
            return "ship " + row.ship.getTypeId();
        }
        if (row.isItem()) {
            return "item " + row.stack.getTypeId();
        }
        if (row.isEmptySlot()) {
            return "empty " + row.slotType;
        }
        if (row.isProgress()) {
            return "blueprint " + row.getItemId();
        }
        if (row.isUnequip()) {
            return "unequip";
        }
        if (row.isSell()) {
            return "sell";
        }
        return "label " + row.text;
    }

    /** Moves down the current page to the row described, the way a player scrolls to it. */
    private MenuRow moveTo(String what) {
        String seen = "";
        for (int i = 0; i < 60; i++) {
            trade.handleKey(0);
            if (describe(trade.getSelectedItem()).equals(what)) {
                return trade.getSelectedItem();
            }
            seen += describe(trade.getSelectedItem()) + ", ";
            trade.handleKey(DOWN);
        }
        fail("no row " + what + " in " + seen);
        return null;
    }

    /** The text of the trade menu's message box. */
    private String message() throws Exception {
        String[] lines = (String[]) field(field(field(trade, "session"), "dialog"), "lines");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            s.append(lines[i]).append(' ');
        }
        return s.toString();
    }

    private static String digits(String s) {
        StringBuffer d = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                d.append(s.charAt(i));
            }
        }
        return d.toString();
    }

    private static boolean flag(GameScreen hub, String name) throws Exception {
        return ((Boolean) field(hub, name)).booleanValue();
    }

    @Test
    public void hubDeliversRewardsOpensTradeAtItsStageAndAsksBeforeLeaving() throws Exception {
        GameScreen hub = (GameScreen) Game.screens[1];
        GameState.itemData = new ItemData[] {new ItemData(92, "", GameState.getStation().getId(), 4)};
        Game.flag309 = false;

        // after the intro line, a delivery waiting at this station goes into the hold
        hub.onKeyReleased(FIRE);
        hub.onKey(0);
        assertEquals(4, count(GameState.getShip().getCargo(), 92));
        assertNull(GameState.itemData[0]);
        hub.onKeyReleased(FIRE);

        // trade is locked before stage 5: a hint instead
        hub.onKeyReleased(FIRE);
        assertTrue(flag(hub, "hintActive"));
        assertFalse(flag(hub, "tradingActive"));
        hub.onKeyReleased(FIRE);

        // from stage 5 it opens, with its hint the first time only
        GameState.setStage(5);
        hub.onKeyReleased(FIRE);
        assertTrue(flag(hub, "tradingActive"));
        assertTrue(flag(hub, "hintActive"));
        hub.onKeyReleased(FIRE);
        hub.onKeyReleased(BACK);
        assertFalse(flag(hub, "tradingActive"));
        hub.onKeyReleased(FIRE);
        assertTrue(flag(hub, "tradingActive"));
        assertFalse(flag(hub, "hintActive"));
        hub.onKeyReleased(BACK);

        // back asks before leaving; "yes" is preset and goes to the flight screen
        hub.onKeyReleased(BACK);
        assertSame(hub, Game.screenManager.getCurrent());
        hub.onKeyReleased(FIRE);
        assertSame(Game.screens[2], Game.screenManager.getCurrent());
    }

    @Test
    public void theShipTheHubHandsOutAfterTheIntroCarriesTheFirstGunAndTheHomeSystemSellsMore() {
        GameState.reset();
        GameState.completeMission();
        dockAtHub();
        assertEquals(1, GameState.getStage());
        assertEquals(0, GameState.getShip().getTypeId());
        assertEquals(0, GameState.getShip().getSlots(0)[0].getTypeId());

        // a gun, a mining laser and a crate lock within the starting money, each at a station
        // of the home system
        int[] stations = GameState.getCurrentSystem().getMembers();
        int[] functions = {0, 19, 13};
        for (int f = 0; f < functions.length; f++) {
            boolean found = false;
            for (int s = 0; s < stations.length && !found; s++) {
                ItemDef station = GameDataLoader.getStation(stations[s]);
                station.refresh();
                ItemStack[] goods = station.getComponents();
                for (int i = 0; i < goods.length; i++) {
                    found |= goods[i].getKind() < 4 && goods[i].getFunction() == functions[f]
                            && goods[i].getPower() <= 1000;
                }
            }
            assertTrue("function " + functions[f], found);
        }
    }

    @Test
    public void aFriendlyFactionsStationAsksADockingFeeOrSendsTheShipOff() {
        int faction = GameState.getCurrentSystem().getCost();
        int[] axes = {0, 0};
        axes[faction < 2 ? 0 : 1] = faction % 2 == 0 ? -80 : 80;
        GameState.getJoystick().setAxes(axes);
        GameState.setMoney(5000);

        // "yes" (preset) pays 80 % of 2800, give or take 100
        GameScreen hub = dockAtHub();
        hub.onKeyReleased(FIRE);
        hub.onKeyReleased(FIRE);
        assertTrue("paid " + (5000 - GameState.getMoney()), GameState.getMoney() >= 5000 - 2339 && GameState.getMoney() <= 5000 - 2140);
        assertSame(hub, Game.screenManager.getCurrent());

        // "no" leaves the station
        hub = dockAtHub();
        hub.onKeyReleased(FIRE);
        hub.onKeyReleased(RIGHT);
        hub.onKeyReleased(FIRE);
        assertSame(Game.screens[2], Game.screenManager.getCurrent());
    }

    @Test
    public void marketBuysAndSellsGoodsByTheUnitAndByTen() {
        GameState.getStation().setComponents(new ItemStack[] {item(92, 11), item(78, 7)});
        openTrade();
        int price = AssetCatalog.getItemTable()[92].getPower();

        // confirm starts the edit, right buys one unit each, confirm commits
        moveTo("item 92");
        press(FIRE, RIGHT, RIGHT, FIRE);
        assertEquals(1000 - 2 * price, GameState.getMoney());
        assertEquals(2, count(GameState.getShip().getCargo(), 92));
        assertEquals(9, count(GameState.getStation().getComponents(), 92));

        // left sells one back
        moveTo("item 92");
        press(FIRE, LEFT, FIRE);
        assertEquals(1000 - price, GameState.getMoney());
        assertEquals(1, count(GameState.getShip().getCargo(), 92));
        assertEquals(10, count(GameState.getStation().getComponents(), 92));

        // holding right for more than half a second moves ten units, no more than the station holds
        int before = GameState.getMoney();
        moveTo("item 78");
        press(FIRE);
        trade.updateTick(RIGHT, 600);
        press(FIRE);
        assertEquals(7, count(GameState.getShip().getCargo(), 78));
        assertEquals(0, count(GameState.getStation().getComponents(), 78));
        assertEquals(before - 7 * AssetCatalog.getItemTable()[78].getPower(), GameState.getMoney());

        // back during an edit restores the money and the row, so a later commit buys nothing
        before = GameState.getMoney();
        moveTo("item 92");
        press(FIRE, RIGHT, BACK);
        assertEquals(before, GameState.getMoney());
        press(FIRE, FIRE);
        assertEquals(1, count(GameState.getShip().getCargo(), 92));
        assertEquals(before, GameState.getMoney());
    }

    @Test
    public void tooLittleMoneyIsRefusedWithTheShortfall() throws Exception {
        GameState.getStation().setComponents(new ItemStack[] {item(141, 1)});
        GameState.getStation().setTargets(new ItemInstance[] {
                AssetCatalog.getShipTable()[32].copy(), AssetCatalog.getShipTable()[13].copy()});
        openTrade();

        // goods: none held and the unit price is above the money
        moveTo("item 141");
        press(FIRE);
        assertEquals(digits(MenuPainter.formatNumber(2900 - 1000)), digits(message()));
        // closing the message leaves no edit open
        press(FIRE);
        assertTrue(trade.isIdle());
        assertEquals(1000, GameState.getMoney());
        assertNull(GameState.getShip().getCargo());

        // a ship: the own ship is traded in, so the shortfall is the price less money and own ship
        int shortfall = AssetCatalog.getShipTable()[32].getPrice() - 1000 - GameState.getShip().getPrice();
        moveTo("ship 32");
        press(FIRE);
        assertEquals(digits(MenuPainter.formatNumber(shortfall)), digits(message()));
        press(FIRE);
        assertEquals(0, GameState.getShip().getTypeId());
        assertEquals(1000, GameState.getMoney());

        // the trial lock comes before the money check; its "yes" goes to the unlock screen
        GameScreen.introPending = false;
        moveTo("ship 13");
        press(FIRE);
        assertEquals(StringTable.getString(36) + " " + StringTable.getString(38),
                message().trim().replaceAll("\\s+", " "));
        press(FIRE);
        assertTrue(GameScreen.introPending);
        assertEquals(0, GameState.getShip().getTypeId());
    }

    @Test
    public void buyingAShipTradesInTheOldOneAndKeepsTheCargo() {
        GameState.setMoney(5000);
        ItemInstance old = GameState.getShip();
        old.addCargo(item(92, 3));
        ItemStack fitted = item(53, 1);
        old.install(fitted, 0);
        GameState.getStation().setTargets(new ItemInstance[] {AssetCatalog.getShipTable()[32].copy()});
        openTrade();

        moveTo("ship 32");
        press(FIRE, FIRE);
        assertEquals(5000 + old.getPrice() - AssetCatalog.getShipTable()[32].getPrice(), GameState.getMoney());
        assertEquals(32, GameState.getShip().getTypeId());
        assertEquals(3, count(GameState.getShip().getCargo(), 92));
        // the old ship's equipment goes into the hold, and the station keeps the old ship
        assertEquals(1, count(GameState.getShip().getCargo(), 53));
        assertEquals(0, GameState.getShip().getUsedSlotCount(3));
        assertEquals(0, GameState.getStation().getTargets()[0].getTypeId());
    }

    @Test
    public void itemMenuInstallsSwapsUnequipsAndSells() throws Exception {
        ItemInstance ship = GameState.getShip();
        // the new game's radar out, so the equipment slots start empty
        ship.uninstall(ship.findByFunction(17));
        ship.addCargo(item(53, 2));
        ship.addCargo(item(73, 1));
        openTrade();
        press(LEFT);

        // install into an empty slot: one unit leaves the hold
        moveTo("empty 3");
        press(FIRE);
        moveTo("item 53");
        press(FIRE);
        assertEquals(53, ship.getSlots(3)[0].getTypeId());
        assertEquals(1, count(ship.getCargo(), 53));

        // a second item of a function that allows no multiples is refused for another slot
        moveTo("empty 3");
        press(FIRE);
        moveTo("item 53");
        press(FIRE);
        assertEquals(Game.texts.get(164).trim(), message().trim());
        press(FIRE, BACK);
        assertEquals(1, ship.getUsedSlotCount(3));
        assertEquals(1, count(ship.getCargo(), 53));

        // install into the full slot swaps: the old item goes back to the hold
        moveTo("item 53");
        press(FIRE);
        moveTo("item 73");
        press(FIRE);
        assertEquals(73, ship.getSlots(3)[0].getTypeId());
        assertEquals(2, count(ship.getCargo(), 53));
        assertEquals(0, count(ship.getCargo(), 73));

        // unequip puts it into the hold
        moveTo("item 73");
        press(FIRE);
        moveTo("unequip");
        press(FIRE, FIRE);
        assertEquals(0, ship.getUsedSlotCount(3));
        assertEquals(1, count(ship.getCargo(), 73));

        // sell from a slot pays the item's price and hands it to the station
        int stocked = count(GameState.getStation().getComponents(), 73);
        moveTo("empty 3");
        press(FIRE);
        moveTo("item 73");
        press(FIRE);
        moveTo("item 73");
        press(FIRE);
        moveTo("sell");
        press(FIRE, FIRE);
        assertEquals(0, ship.getUsedSlotCount(3));
        assertEquals(1000 + AssetCatalog.getItemTable()[73].getPower(), GameState.getMoney());
        assertEquals(stocked + 1, count(GameState.getStation().getComponents(), 73));
    }

    @Test
    public void blueprintContributionsMoveUnitsOutOfCargoAndBuildTheProduct() {
        ItemProgress recipe = GameState.items[0];
        recipe.active = true;
        int[] ids = recipe.getIds();
        int first = recipe.levelOf(ids[0]);
        int second = recipe.levelOf(ids[1]);
        ItemInstance ship = GameState.getShip();
        ship.addCargo(item(ids[0], first + 2));
        ship.addCargo(item(ids[1], second));
        openTrade();
        press(RIGHT);
        moveTo("blueprint " + recipe.itemIndex);
        press(FIRE);

        // page 4: confirm on an untouched blueprint asks once ("yes" is preset), right moves
        // units, no more than still needed, and confirm commits them
        moveTo("item " + ids[0]);
        press(FIRE, FIRE);
        for (int i = 0; i < first + 2; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(2, count(ship.getCargo(), ids[0]));
        assertEquals(0, recipe.levelOf(ids[0]));
        // down past the last ingredient wraps to the first
        press(DOWN, DOWN, 0);
        assertEquals("item " + ids[0], describe(trade.getSelectedItem()));

        // the last ingredient completes it: the product goes into the hold and the blueprint
        // starts over
        moveTo("item " + ids[1]);
        press(FIRE);
        for (int i = 0; i < second; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(0, count(ship.getCargo(), ids[1]));
        assertEquals(1, count(ship.getCargo(), recipe.itemIndex));
        assertTrue(recipe.isUntouched());
        assertEquals(1, recipe.resets);
    }
}
