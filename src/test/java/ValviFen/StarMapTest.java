package ValviFen;

import static ValviFen.Play.BACK;
import static ValviFen.Play.FIRE;
import static ValviFen.Play.RIGHT;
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
 * The star map opened from the hub, driven with the hub's keys: 256 fire (enter, pick, yes),
 * 32 next planet, 8192 back; the route search it draws with.
 */
@RunWith(MidletRunner.class)
public class StarMapTest {

    private ItemInfo[] systems;
    private Play kept;

    @Before
    public void newGameInTheHub() {
        kept = Play.newGameAtHub();
        systems = GameDataLoader.loadSystems();
    }

    @After
    public void putBackShared() {
        kept.restore();
    }

    private static boolean linked(ItemInfo from, int to) {
        int[] links = from.getAlternates();
        for (int i = 0; links != null && i < links.length; i++) {
            if (links[i] == to) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theRouteRunsOverLinksThroughChartedSystemsOnly() {
        boolean[] charts = GameState.getUnlocked();
        for (int i = 0; i < charts.length; i++) {
            charts[i] = true;
        }
        PathFinder finder = new PathFinder();
        int home = GameState.getCurrentSystem().getId();

        int[] route = finder.findPath(systems, home, 0);
        assertNotNull(route);
        assertEquals(home, route[0]);
        assertEquals(0, route[route.length - 1]);
        for (int i = 1; i < route.length; i++) {
            assertTrue(route[i - 1] + " -> " + route[i], linked(systems[route[i - 1]], route[i]));
        }

        // without the chart of a system on that route, the route goes around it, just as short
        int skipped = route[1];
        charts[skipped] = false;
        int[] detour = finder.findPath(systems, home, 0);
        assertEquals(route.length, detour.length);
        for (int i = 0; i < detour.length; i++) {
            assertTrue(detour[i] != skipped);
        }

        // no chart of the target: no route; nor is there one to where the ship already is
        charts[0] = false;
        assertNull(finder.findPath(systems, home, 0));
        assertNull(finder.findPath(systems, home, home));
    }

    @Test
    public void theTrialLetsOnlyTheFiveSystemsBeEntered() {
        // from stage 16 the map opens on the galaxy, with the cursor on the current system
        GameState.setStage(20);
        // the trial screen reads the suite's properties
        if (Game.midlet == null) {
            new GF2FullHD();
        }
        GameState.setStation(GameDataLoader.getStation(systems[0].getMembers()[0]));
        StarMap map = new StarMap(false, null, false, -1);
        assertFalse(map.isInPlanetView());
        map.onKey(FIRE);
        // the lock prompt; yes opens the trial screen, which then takes the keys
        map.onKey(FIRE);
        assertEquals(9, LoginScreen.getState());
        assertTrue(map.onKey(BACK));
        for (int i = 0; i < 200; i++) {
            map.onDrag(0, 50);
        }
        assertFalse(map.isInPlanetView());

        // system 8 is one of the five: entering it zooms into its planets
        GameState.setStation(GameDataLoader.getStation(systems[8].getMembers()[0]));
        map = new StarMap(false, null, false, -1);
        map.onKey(FIRE);
        for (int i = 0; i < 200 && !map.isInPlanetView(); i++) {
            map.onDrag(0, 50);
        }
        assertTrue(map.isInPlanetView());
    }

    @Test(timeout = 30000)
    public void pickingAPlanetMakesItTheDestinationAndAnOpenBoxDoesNotHangTheNextVisit() {
        // below stage 16 the map opens on the planets of the current system
        GameState.setStage(9);
        ItemDef home = GameState.getStation();
        int[] planets = GameState.getCurrentSystem().getMembers();
        int next = planets[(GameState.getCurrentSystem().indexOf(home.getId()) + 1) % planets.length];
        Level.config = null;
        StarMap map = new StarMap(false, null, false, -1);
        assertTrue(map.isInPlanetView());

        map.onKey(RIGHT);
        map.onKey(FIRE);
        map.onKey(FIRE);
        assertEquals(next, Level.config.getId());
        assertSame(home, GameState.getStation());
        Level.config = null;

        // leave with the yes/no box open, then come back
        map.onKey(RIGHT);
        map.onKey(FIRE);
        assertFalse(map.onKey(BACK));
        map.enter(false, null, false, -1);
        assertTrue(map.isInPlanetView());
    }
}
