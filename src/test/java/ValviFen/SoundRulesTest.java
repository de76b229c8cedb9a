package ValviFen;

import static ValviFen.Play.FIRE;
import static ValviFen.Play.dropStores;
import static ValviFen.Play.field;
import static ValviFen.Play.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Which track SoundManager records, the effects it accepts, the sound options kept over a restart, and the
 * vibration on a hit.
 */
@RunWith(MidletRunner.class)
public class SoundRulesTest {

    private SoundManager sound;
    private Play kept;
    private Play started;

    @Before
    public void setUp() {
        kept = Play.keep();
        Game.musicEnabled = true;
        Game.soundEnabled = true;
        Game.musicIndex = -1;
        Game.musicRetry = false;
        sound = new SoundManager();
        Game.sound = sound;
    }

    @After
    public void tearDown() {
        if (started != null) {
            started.stopAndRestore();
        }
        kept.restore();
        dropStores("GF2_Options");
    }

    @Test
    public void musicSwitchRules() {
        // MicroEmulator has no AMR player: the start fails, the track stays recorded and the game loop is asked to retry
        sound.playMusic(1);
        assertEquals(1, Game.musicIndex);
        assertTrue(Game.musicRetry);

        // the track already recorded is not asked for again
        Game.musicRetry = false;
        sound.playMusic(1);
        assertFalse(Game.musicRetry);

        sound.playMusic(5);
        assertEquals(5, Game.musicIndex);

        sound.stopMusic();
        assertEquals(-1, Game.musicIndex);

        // music off: nothing is played
        Game.musicEnabled = false;
        sound.playMusic(3);
        assertEquals(-1, Game.musicIndex);
    }

    @Test
    public void everyEffectCanBeRequested() {
        for (int fx = 0; fx < 15; fx++) {
            sound.playSfx(fx, 100);
        }
        sound.playSfxDefault(14);
    }

    @Test
    public void volumesAndMusicOffSurviveARestart() {
        sound.setMusicVolume(30);
        sound.setSfxVolume(70);
        assertEquals(30, sound.getMusicVolume());
        assertEquals(70, sound.getVolume());
        Game.musicEnabled = false;
        Game.vibrationEnabled = false;
        new SaveManager().saveOptions();

        // a restart: the start loads the options, then the first screen asks for sound
        Game.musicVolume = 100;
        Game.soundVolume = 100;
        Game.musicEnabled = true;
        Game.vibrationEnabled = true;
        new SaveManager().loadOptions();
        assertEquals(30, Game.musicVolume);
        assertEquals(70, Game.soundVolume);
        assertFalse(Game.vibrationEnabled);
        assertFalse(Game.musicEnabled);

        LogoScreen splash = new LogoScreen();
        splash.onStart();
        splash.onKeyReleased(FIRE);
        assertFalse(Game.musicEnabled);
    }

    /** The phone pausing the MIDlet holds its game loop, music paused, until the phone starts it again. */
    @Test
    public void theGameLoopStaysPausedUntilTheMidletIsStartedAgain() throws Exception {
        BaseCanvas canvas = Game.canvas;
        MIDlet midlet = Game.midlet;
        Display display = Game.display;
        GF2FullHD game = new GF2FullHD();
        try {
            game.startApp();
            Thread.sleep(300);
            game.pauseApp();
            Thread.sleep(300);
            assertEquals(3, game.state);
            game.startApp();
            Thread.sleep(300);
            assertEquals(1, game.state);
        } finally {
            // no case matches state 0: the loop only sleeps
            game.state = 0;
            Thread.sleep(100);
            Game.canvas = canvas;
            Game.midlet = midlet;
            Game.display = display;
        }
    }

    @Test
    public void aHitVibratesOnlyWhenVibrationIsOn() throws Exception {
        started = Play.startWithCanvas();
        if (Game.display == null) {
            // as GF2FullHD joins it
            Game.display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        }
        Play.newGameAfterTheTutorial();
        // the arrival shot takes fire after 3 s
        GameplayScreen flight = Play.launch();
        Ship ship = ((PlayerController) field(flight, "world")).world;

        // the device's vibrator, seen through Display.vibrate
        final Device device = DeviceFactory.getDevice();
        final List<Integer> vibrations = new ArrayList<Integer>();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations.add((Integer) args[0]);
                        }
                        return method.invoke(device, args);
                    }
                }));
        try {
            Game.vibrationEnabled = false;
            ship.damageHull(50, false);
            tick(0);
            assertTrue(vibrations.isEmpty());

            Game.vibrationEnabled = true;
            ship.damageHull(50, false);
            tick(0);
            assertEquals(1, vibrations.size());
        } finally {
            DeviceFactory.setDevice(device);
        }
    }
}
