package ValviFen;

import static ValviFen.Play.dropStores;
import static org.junit.Assert.assertArrayEquals;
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
 * The game menu's new game, continue, save and load, the pause menu, and the two record stores
 * behind them: a save slot read back field by field, and the options store.
 */
@RunWith(MidletRunner.class)
public class SaveRoundTripTest {

    private static final String[] STORES = {"GF2_1", "GF2_Preview_1", "GF2_2", "GF2_Preview_2", "GF2_3", "GF2_Preview_3", "GF2_Options"};

    private Play kept;

    @Before
    public void startAtTheMainMenu() {
        kept = Play.startWithCanvas();
        dropStores(STORES);
        GameState.reset();
        Game.screenManager.setScreen(Game.screens[0]);
    }

    @After
    public void restoreScreens() {
        kept.restore();
        dropStores(STORES);
    }

    @Test
    public void newGameStartsTheFirstFlightAndContinueComesBackToIt() throws Exception {
        MenuScreen menu = new MenuScreen();
        menu.setPage(MenuScreen.PAGE_MAIN);
        GameState.setMoney(5);
        // without an autosave the first entry is the new game
        assertTrue(menu.confirm());
        assertSame(Game.screens[2], Game.screenManager.getCurrent());
        assertEquals(0, GameState.getStage());
        assertEquals(1000, GameState.getMoney());
        assertSame(GameState.homeStation, GameState.getStation());

        GameState.setMoney(5);
        menu.setPage(MenuScreen.PAGE_MAIN);
        // the new game's autosave puts continue first
        assertTrue(menu.confirm());
        assertSame(Game.screens[1], Game.screenManager.getCurrent());
        assertEquals(1000, GameState.getMoney());
        assertEquals(GameState.homeStation.getId(), GameState.getStation().getId());

        // leaving the hub plays the intro again, with its 22 lines
        Game.screenManager.setScreen(Game.screens[2]);
        Play.ready(Game.screens[2]);
        assertEquals(22, ((Level) Play.field(Game.screens[2], "arena")).getPickups().length);
    }

    @Test
    public void aGameSavedAtTheHubThatEndedAStepLoadsBackWithTheNextStepStillToDo() throws Exception {
        // past the intro, the hub ends stage 1 at the home station, where stage 2 is bound too
        GameState.completeMission();
        GameScreen hub = (GameScreen) Game.screens[1];
        Game.screenManager.setScreen(hub);
        Play.storyBoxAt(hub);
        assertEquals(2, GameState.getStage());
        int money = GameState.getMoney();
        MenuScreen menu = new MenuScreen();
        menu.setPage(MenuScreen.PAGE_OPTIONS);
        menu.scrollUp(0);
        menu.confirm();
        menu.scrollDown(0);
        menu.confirm();
        hub.onStop();

        // the main menu (continue, new game, load): the second slot
        GameState.reset();
        Game.screenManager.setScreen(Game.screens[0]);
        menu.setPage(MenuScreen.PAGE_MAIN);
        menu.scrollDown(0);
        menu.scrollDown(0);
        menu.confirm();
        menu.scrollDown(0);
        assertTrue(menu.confirm());
        for (int i = 0; i < 50 && !hub.isReady(); i++) {
            Play.tick(0);
        }
        hub.onKeyReleased(Play.FIRE);
        Play.tick(3, 0);
        assertFalse((Boolean) Play.field(hub, "eventActive"));
        assertEquals(2, GameState.getStage());
        assertEquals(money, GameState.getMoney());
        hub.onStop();
    }

    @Test
    public void gameSavedAtAStationLoadsBackFromTheMenu() {
        Game.screenManager.setScreen(Game.screens[1]);
        ItemDef station = GameDataLoader.getStation(56);
        GameState.setStation(station);
        GameState.setStage(7);
        GameState.setMoney(12345);
        GameState.setShip(AssetCatalog.getShipTable()[2].copy());
        GameState.getShip().setLevel(1);
        GameState.getShip().addCargo(AssetCatalog.getItemTable()[140].copyWithQuantity(5));
        GameState.getShip().addCargo(AssetCatalog.getItemTable()[60].copyWithQuantity(3));

        // the hub's options page: the last entry saves, into the second slot
        MenuScreen menu = new MenuScreen();
        menu.setPage(MenuScreen.PAGE_OPTIONS);
        menu.scrollUp(0);
        assertFalse(menu.confirm());
        menu.scrollDown(0);
        assertFalse(menu.confirm());
        assertTrue(menu.isOpen());

        // restarted: the main menu's load list shows the save and loads it
        GameState.reset();
        Game.screenManager.setScreen(Game.screens[0]);
        menu = new MenuScreen();
        menu.setPage(MenuScreen.PAGE_MAIN);
        menu.scrollDown(0);
        assertFalse(menu.confirm());
        SaveData[] previews = new SaveManager().loadPreviews();
        assertNull(previews[0]);
        assertEquals(station.getName(), previews[1].saveName);
        assertEquals(7, previews[1].level);
        menu.scrollDown(0);
        assertTrue(menu.confirm());

        assertSame(Game.screens[1], Game.screenManager.getCurrent());
        assertEquals(7, GameState.getStage());
        assertEquals(12345, GameState.getMoney());
        assertEquals(56, GameState.getStation().getId());
        assertEquals(station.getLevel(), GameState.getCurrentSystem().getId());
        assertEquals(2, GameState.getShip().getTypeId());
        assertEquals(1, GameState.getShip().getLevel());
        ItemStack[] cargo = GameState.getShip().getCargo();
        assertEquals(2, cargo.length);
        assertEquals(140, cargo[0].getTypeId());
        assertEquals(5, cargo[0].getQuantity());
        assertEquals(60, cargo[1].getTypeId());
        assertEquals(3, cargo[1].getQuantity());
    }

    @Test
    public void aMissingSlotLoadsNothing() {
        MenuScreen menu = new MenuScreen();
        menu.setPage(MenuScreen.PAGE_MAIN);
        menu.scrollDown(0);
        menu.confirm();
        GameState.setMoney(5);
        // the autosave slot, empty: the load list stays open and the game is untouched
        menu.scrollUp(0);
        assertFalse(menu.confirm());
        assertTrue(menu.isOpen());
        assertSame(Game.screens[0], Game.screenManager.getCurrent());
        assertNull(new SaveManager().loadSlot(3));
    }

    @Test
    public void recordRestoresEachPartFieldByField() {
        ItemDef home = GameState.getStation();
        home.refresh();
        GameState.setStation(GameDataLoader.getStation(56));
        GameState.getStation().refresh();
        GameState.setPlayTime(987654L);
        GameState.getUnlocked()[3] = true;
        GameState.getDiscovered()[4] = true;
        GameState.getJoystick().tilt(2);
        GameState.getJoystick().tilt(2);
        Defaults.upgrade(1);
        // a delivery whose level and count differ, and a null entry between two
        GameState.itemData = new ItemData[] {new ItemData(140, "parts", 56, 9), null, new ItemData(141, null, 53, 2)};
        ItemProgress blueprint = GameState.items[0];
        blueprint.counts[0] = 4;
        blueprint.boughtAt = 56;
        blueprint.active = true;
        blueprint.sourceId = "bar";
        // a contract taken from an agent, as the bar takes it
        Mission agent = null;
        Mission[] offers = GameState.getStation().getEffects();
        int offer = 0;
        for (; agent == null && offer < offers.length; offer++) {
            if (offers[offer].getSortie() != null && !offers[offer].getSortie().isEmpty()) {
                agent = offers[offer];
            }
        }
        assertNotNull(agent);
        GameState.setSideMission(agent.getSortie());
        GameState.getSideMission().setOwner(agent);
        // an empty agent entry must not cut off what follows it
        GameState.missions[0] = null;
        Game.trackEvents = true;
        Game.vibrationEnabled = false;
        ItemStack missiles = null;
        ItemStack[] table = AssetCatalog.getItemTable();
        for (int i = 0; missiles == null && i < table.length; i++) {
            if (table[i].getKind() == 4) {
                missiles = table[i].copyWithQuantity(7);
            }
        }
        ItemStack[] equipment = GameState.getShip().getEquipment();
        equipment[equipment.length - 1] = missiles;
        int[] axes = GameState.getJoystick().getAxes().clone();
        int[] upgrades = Defaults.getValues().clone();

        new SaveManager().saveSlot(2);
        GameState.reset();
        Defaults.resetUpgrades();
        Game.trackEvents = false;
        Game.vibrationEnabled = true;
        new SaveManager().loadSlot(2).apply();

        assertEquals(987654L, GameState.getPlayTime());
        assertTrue(GameState.getUnlocked()[3]);
        assertTrue(GameState.getDiscovered()[4]);
        assertArrayEquals(axes, GameState.getJoystick().getAxes());
        assertArrayEquals(upgrades, Defaults.getValues());
        assertEquals(56, GameState.getAreas()[0].getId());
        assertEquals(home.getId(), GameState.getAreas()[1].getId());
        assertEquals(2, GameState.itemData.length);
        assertEquals(140, GameState.itemData[0].id);
        assertEquals("parts", GameState.itemData[0].name);
        assertEquals(56, GameState.itemData[0].level);
        assertEquals(9, GameState.itemData[0].count);
        assertNull(GameState.itemData[1].name);
        ItemProgress loaded = GameState.items[0];
        assertEquals(4, loaded.counts[0]);
        assertEquals(56, loaded.boughtAt);
        assertTrue(loaded.active);
        assertEquals("bar", loaded.sourceId);
        GameMessage contract = GameState.getSideMission();
        assertEquals(agent.getSortie().getType(), contract.getType());
        assertEquals(agent.getCost(), contract.getOwner().getCost());
        assertSame(contract, contract.getOwner().getSortie());
        Mission agentBack = GameState.getStation().getEffects()[offer - 1];
        assertSame(agentBack, agentBack.getSortie().getOwner());
        // an offer never read in the bar comes back unread, so the bar makes its text when shown
        assertFalse(agentBack.isVisited());
        assertNull(GameState.missions[0]);
        assertTrue(Game.trackEvents);
        assertFalse(Game.vibrationEnabled);
        ItemStack[] loadedEquipment = GameState.getShip().getEquipment();
        assertEquals(missiles.getTypeId(), loadedEquipment[equipment.length - 1].getTypeId());
        assertEquals(7, loadedEquipment[equipment.length - 1].getQuantity());
    }

    @Test
    public void optionsChangedInTheMenuAreThereAfterARestart() {
        // the first start finds no store and keeps the defaults
        Game.vibrationEnabled = true;
        Game.musicVolume = 100;
        new SaveManager().loadOptions();
        assertTrue(Game.vibrationEnabled);

        MenuScreen menu = new MenuScreen();
        menu.setPage(MenuScreen.PAGE_MAIN);
        menu.scrollDown(0);
        menu.scrollDown(0);
        assertFalse(menu.confirm());
        // vibration off, music volume two steps down
        menu.scrollDown(0);
        menu.scrollDown(0);
        menu.selectNext();
        menu.scrollDown(0);
        menu.scrollDown(0);
        menu.selectPrevious();
        menu.selectPrevious();
        assertFalse(Game.vibrationEnabled);
        assertEquals(80, Game.musicVolume);
        // back to the main menu, which the right soft key does not close
        assertFalse(menu.back());
        assertFalse(menu.back());
        assertTrue(menu.isOpen());

        Game.vibrationEnabled = true;
        Game.musicVolume = 100;
        new SaveManager().loadOptions();
        assertFalse(Game.vibrationEnabled);
        assertEquals(80, Game.musicVolume);
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndQuits() {
        Game.screenManager.setScreen(Game.screens[2]);
        MenuScreen menu = new MenuScreen();
        menu.open();
        assertTrue(menu.confirm());
        assertFalse(menu.isOpen());

        menu.open();
        menu.scrollDown(0);
        assertFalse(menu.confirm());
        boolean sound = Game.soundEnabled;
        menu.selectNext();
        assertEquals(!sound, Game.soundEnabled);
        // back from the options to the pause page, and back again closes it
        assertFalse(menu.back());
        assertTrue(menu.back());
        assertSame(Game.screens[2], Game.screenManager.getCurrent());

        menu.open();
        menu.scrollUp(0);
        assertTrue(menu.confirm());
        assertSame(Game.screens[0], Game.screenManager.getCurrent());
    }
}
