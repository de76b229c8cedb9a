package ValviFen;

import static ValviFen.Play.BACK;
import static ValviFen.Play.DOWN;
import static ValviFen.Play.FIRE;
import static ValviFen.Play.RIGHT;
import static ValviFen.Play.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The profile: medal levels reached by the statistics, and a medal earned during play
 * showing in the profile and on arrival at a station.
 */
@RunWith(MidletRunner.class)
public class ProfileMedalsTest {

    private Play kept;

    @Before
    public void newGame() {
        kept = Play.keep();
        Play.newGameWithoutCanvas();
        Defaults.reset();
        Defaults.save();
    }

    @After
    public void putBackShared() {
        kept.restore();
    }

    @Test
    public void medalLevelsFollowTheThresholdsOfTheirStatistic() {
        // medal 1 counts the score: 100, 1000 and 10000 reach levels 1 to 3
        int[] scores = {99, 100, 999, 1000, 9999, 10000, 50000};
        int[] levels = {0, 1, 1, 2, 2, 3, 3};
        for (int i = 0; i < scores.length; i++) {
            GameState.score = scores[i];
            Defaults.reset();
            assertEquals("score " + scores[i], levels[i], ProfileData.medalLevels()[1]);
        }

        // a level reached counts as new until the hub marks the levels seen
        GameState.score = 1000;
        Defaults.reset();
        Defaults.save();
        assertFalse(Defaults.hasNewBadge());
        GameState.score = 10000;
        Defaults.reset();
        int[] counts = Defaults.getCounts();
        assertEquals(3, counts[1]);
        assertEquals(0, counts[0]);
        assertTrue(Defaults.hasNewBadge());

        // the portrait's glasses: black with every medal at level 2, golden with all at 3
        for (int i = 0; i < ProfileData.medalStats.length; i++) {
            ProfileData.medalStats[i] = ProfileData.medalThresholds[i][1];
        }
        assertTrue(ProfileData.hasBlackGlasses());
        assertFalse(ProfileData.hasGoldenGlasses());
        for (int i = 0; i < ProfileData.medalStats.length; i++) {
            ProfileData.medalStats[i] = ProfileData.medalThresholds[i][2];
        }
        assertTrue(ProfileData.hasGoldenGlasses());
    }

    @Test
    public void aMedalEarnedLaterShowsInTheKeptProfileAndOnArrival() throws Exception {
        // the hub keeps its profile screen; it is built on the first visit
        ProfileScreen profile = new ProfileScreen();
        profile.initLabels();
        profile.paintScreen(0, 16);

        // then the score reaches medal 1's level 2 and the player docks
        GameState.score = 1000;
        GameScreen hub = Play.dockAtHub();
        hub.onKeyReleased(FIRE);
        hub.onKey(0);
        assertTrue("medal panel on arrival", ((Boolean) field(hub, "showStory")).booleanValue());
        hub.onKey(0);

        // profile entry: the medal tab lists it at its level, and its details name the threshold
        profile.initLabels();
        profile.handleKey(RIGHT);
        profile.handleKey(DOWN);
        profile.paintScreen(0, 16);
        assertTrue(profile.handleKey(FIRE));
        String[] lines = (String[]) field(field(profile, "messageBox"), "lines");
        assertTrue(String.join(" ", lines).indexOf("1000") >= 0);
        profile.paintScreen(0, 16);
        assertTrue("the open details keep the screen", profile.handleKey(BACK));
        profile.handleKey(FIRE);
        assertFalse("back leaves", profile.handleKey(BACK));
    }
}
