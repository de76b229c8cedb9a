package ValviFen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * What the tests share: the game started without its loading splash, with the canvas or with only
 * the values the canvas sets up, the shared values a test replaces kept and put back, frames as the
 * canvas drives them, a private field read, and the way into flight and into the hub.
 */
final class Play {

    /** The key bits the canvas passes on (BaseCanvas.keyBit): arrows and fire (keys 2, 4, 6, 8, 5), digit keys. */
    static final int UP = 2, LEFT = 4, RIGHT = 32, DOWN = 64, FIRE = 256, KEY7 = 512, KEY9 = 1024, KEY3 = 65536,
            KEY0 = 131072;

    /** The soft keys; the hub's screens take the right one as back and the left one as their menu. */
    static final int RIGHT_SOFT = 8192, BACK = RIGHT_SOFT, LEFT_SOFT = 16384, MENU = LEFT_SOFT;

    private static boolean fontsAdded;

    private final Listener[] screens = Game.screens;
    private final AssetLoader screenManager = Game.screenManager;
    private final Graphics graphics = Game.graphics;
    private final LayerStack scene = Game.scene;
    private final Renderer3D renderer = Game.renderer;
    private final SoundManager sound = Game.sound;
    private final boolean[] hintsShown = {Game.noTargetHintShown, Game.attackHintShown, Game.attackHint2Shown};
    private final boolean[] options = {Game.soundEnabled, Game.musicEnabled, Game.vibrationEnabled, Game.trackEvents};
    private final int[] volumes = {Game.soundVolume, Game.musicVolume};

    private Play() {
    }

    /**
     * The shared values a test replaces (the screens, the canvas's drawing, 3D scene and sound,
     * the flight hints and the options), kept to be put back after it.
     */
    static Play keep() {
        return new Play();
    }

    void restore() {
        Game.screens = screens;
        Game.screenManager = screenManager;
        Game.graphics = graphics;
        if (graphics != null) {
            AssetLoader.setGraphics(graphics);
        }
        Game.scene = scene;
        Game.renderer = renderer;
        Game.sound = sound;
        Game.noTargetHintShown = hintsShown[0];
        Game.attackHintShown = hintsShown[1];
        Game.attackHint2Shown = hintsShown[2];
        Game.soundEnabled = options[0];
        Game.musicEnabled = options[1];
        Game.vibrationEnabled = options[2];
        Game.trackEvents = options[3];
        Game.soundVolume = volumes[0];
        Game.musicVolume = volumes[1];
    }

    /** Stops the current screen, then puts the kept values back. */
    void stopAndRestore() {
        if (Game.screenManager.getCurrent() != null) {
            Game.screenManager.getCurrent().onStop();
        }
        restore();
    }

    /** The canvas's four screens, new, switched without the loading splash. */
    static void newScreens() {
        Game.screenManager = new AssetLoader(null, null);
        Game.screens = new Listener[] {new GameTimer(), new GameScreen(), new GameplayScreen(), new LogoScreen()};
    }

    /** The canvas (made once for all tests), then new screens; gives what they replace. */
    static Play startWithCanvas() {
        if (Game.canvas == null) {
            new BaseCanvas(null);
        }
        Play kept = keep();
        newScreens();
        return kept;
    }

    /**
     * The shared values the canvas sets up at start (BaseCanvas), drawn into a 640x360 frame
     * instead, with seven white fonts.
     */
    static void startWithoutCanvas(Image frame, Random random) {
        Game.screenWidth = 640;
        Game.screenHeight = 360;
        Game.graphics = frame.getGraphics();
        Game.random = random;
        Game.sound = new SoundManager();
        Game.texts = new TextTable();
        Game.texts.load(Game.language);
        new StringTable().load(Game.language);
        AssetLoader.setGraphics(Game.graphics);
        if (!fontsAdded) {
            for (int i = 0; i < 7; i++) {
                AssetLoader.addFont("FFFFFF", 0);
            }
            fontsAdded = true;
        }
        MenuPainter.loadResources();
        BaseCanvas.loadAssets();
    }

    /** The start without a canvas, then a new game. */
    static void newGameWithoutCanvas() {
        startWithoutCanvas(Image.createImage(640, 360), new Random(1));
        GameState.reset();
        Game.fullVersion = false;
    }

    /** A new game past the intro flight (stage 0) and the first hub stage: free flight at the home station. */
    static void newGameAfterTheTutorial() {
        GameState.reset();
        GameState.completeMission();
        GameState.completeMission();
        GameState.setCurrentMessage(GameMessage.EMPTY);
        Level.config = null;
    }

    /** A new game without the canvas, docked at the home station; gives what it replaces. */
    static Play newGameAtHub() {
        Play kept = keep();
        newGameWithoutCanvas();
        dockAtHub();
        return kept;
    }

    /** A new game docked at the home station, as the hub sets it up on arrival. */
    static GameScreen dockAtHub() {
        newScreens();
        GameScreen hub = (GameScreen) Game.screens[1];
        Game.screenManager.setScreen(hub);
        for (int i = 0; i < 50 && !hub.isReady(); i++) {
            hub.onStart();
        }
        assertTrue("hub ready", hub.isReady());
        Game.fullVersion = false;
        return hub;
    }

    /** Ticks the current screen until it has started, five frames at the most. */
    static void ready(Listener screen) throws InterruptedException {
        for (int i = 0; i < 5 && !screen.isReady(); i++) {
            tick(0);
        }
        assertTrue(screen.isReady());
    }

    /** Leaves the hub for flight, then skips the arrival shot (fire, allowed after 3 s). */
    static GameplayScreen launch() throws Exception {
        GameplayScreen flight = (GameplayScreen) Game.screens[2];
        Game.screenManager.setScreen(flight);
        ready(flight);
        Thread.sleep(3100);
        tick(0);
        flight.onKeyReleased(FIRE);
        tick(0);
        assertFalse((Boolean) field(flight, "busy"));
        return flight;
    }

    /**
     * A free-roam flight (stage 20, no mission) from the current station, past the undocking scene,
     * for a pilot who has seen the no-target hint.
     */
    static GameplayScreen freeFlight() throws Exception {
        GameState.setStage(20);
        GameState.setCurrentMessage(GameMessage.EMPTY);
        GameState.setMainMission(GameMessage.EMPTY);
        Game.noTargetHintShown = true;
        return undock();
    }

    /**
     * Starts the flight and plays its undocking scene, which holds the controls, frame by frame
     * until the fire key skips it (after 3 s by its own clock).
     */
    static GameplayScreen undock() throws Exception {
        GameplayScreen screen = (GameplayScreen) Game.screens[2];
        Game.screenManager.setScreen(screen);
        tick(3, 0);
        assertTrue(screen.isReady());
        for (int frame = 0; frame < 1000 && ((Boolean) field(screen, "busy")).booleanValue(); frame++) {
            tick(1, 0);
            if (((Long) field(field(screen, "controller"), "elapsedTime")).longValue() > 3100) {
                Game.screenManager.keyReleased(FIRE);
            }
        }
        assertFalse(((Boolean) field(screen, "busy")).booleanValue());
        return screen;
    }

    /** Sets the flight's course on its station and puts the ship there: it docks, and gives the hub. */
    static GameScreen dockAtStation(GameplayScreen flight) throws Exception {
        Level level = (Level) field(flight, "arena");
        SpaceObject station = level.getBackdrop()[0];
        level.getPlayer().setTarget(station);
        level.getPlayer().moveTo(station.transformPoint(new Vec3()));
        tick(3, 0);
        GameScreen hub = (GameScreen) Game.screens[1];
        assertSame(hub, Game.screenManager.getCurrent());
        return hub;
    }

    /** Enters the hub, skips its greeting line and closes the story box that opens. */
    static void storyBoxAt(GameScreen hub) throws Exception {
        for (int i = 0; i < 50 && !hub.isReady(); i++) {
            tick(0);
        }
        hub.onKeyReleased(FIRE);
        tick(0);
        assertTrue((Boolean) field(hub, "eventActive"));
        hub.onKeyReleased(FIRE);
    }

    /** A frame as the canvas drives it, with the given keys held. */
    static void tick(int held) throws InterruptedException {
        Game.screenManager.keyPressed(held);
        Thread.sleep(20);
    }

    static void tick(int frames, int held) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            tick(held);
        }
    }

    static Object field(Object o, String name) throws Exception {
        return field(o.getClass(), o, name);
    }

    /** A field declared by the class, of the object (null for a static field). */
    static Object field(Class<?> c, Object o, String name) throws Exception {
        return declared(c, name).get(o);
    }

    static void setField(Object o, String name, Object value) throws Exception {
        declared(o.getClass(), name).set(o, value);
    }

    private static Field declared(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Units of the type in the stacks. */
    static int count(ItemStack[] stacks, int typeId) {
        int n = 0;
        for (int i = 0; stacks != null && i < stacks.length; i++) {
            if (stacks[i] != null && stacks[i].getTypeId() == typeId) {
                n += stacks[i].getQuantity();
            }
        }
        return n;
    }

    static void dropStores(String... names) {
        for (int i = 0; i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
            }
        }
    }
}
