package ValviFen;

import java.util.Random;

/**
 * The game's canvas: sets up the shared values and the screens at start, then turns key and touch
 * events into the key bits the screens read.
 */
public final class BaseCanvas extends ValviFen.input.BaseCanvas
{
    private GF2FullHD midlet;
    /** Bits of the keys held now. */
    private int heldKeys;
    /** Releases not yet handed on, one bit each. */
    private int[] releases = new int[16];
    /** The releases update hands on, copied out of releases so neither array is made anew. */
    private final int[] released = new int[16];
    private int releaseCount;
    /** The shortest frame, in ms, and when the last one was shown. */
    private static final int FRAME_TIME = 30;
    private long lastFrame;

    public BaseCanvas(GF2FullHD midlet) {
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);

        Game.canvas = this;
        Game.graphics = getGraphics();
        Game.screenWidth = getWidth();
        Game.screenHeight = getHeight();
        Game.random = new Random();
        Game.sound = new SoundManager();
        Game.musicIndex = -1;
        // The sound, music and vibration options saved last time
        new SaveManager().loadOptions();

        Game.texts = new TextTable();
        Game.texts.load(Game.language);
        new StringTable().load(Game.language);

        AssetLoader.setGraphics(Game.graphics);
        // One font per style 0..6; the name is the colour.
        AssetLoader.addFont("FFFFFF", 0);
        AssetLoader.addFont("B4C8E6", 0);
        AssetLoader.addFont("FFD040", 0);
        AssetLoader.addFont("80E0FF", 0);
        AssetLoader.addFont("60FF60", 0);
        AssetLoader.addFont("FF7060", 0);
        AssetLoader.addFont("60FF60", 0);
        MenuPainter.loadResources();

        loadAssets();
        Game.assetsReady = true;

        SplashScreen splash = new SplashScreen();
        splash.setListener(this);
        Game.screenManager = new AssetLoader(midlet, splash);
        Game.screens = new Listener[] {new GameTimer(), new GameScreen(), new GameplayScreen(), new LogoScreen()};
        Game.screenManager.setScreen(Game.screens[3]);
    }

    /**
     * The 3D renderer and its scene, then the tables and meshes the screens read.
     */
    static void loadAssets() {
        Game.renderer = new Renderer3D();
        Game.scene = new LayerStack(Game.renderer);
        // Objects go to the layer of their kind, 0 to 2.
        Game.scene.addLayer();
        Game.scene.addLayer();
        AssetLoader.initStageCodes();
        AssetCatalog.loadTables();
        AssetCatalog.loadMeshes();
    }

    /**
     * Hands the held keys to the screen every tick, then each release as one bit.
     */
    public final void update() {
        int held;
        int count;
        synchronized (this) {
            held = heldKeys;
            count = releaseCount;
            System.arraycopy(releases, 0, released, 0, count);
            releaseCount = 0;
        }
        Game.screenManager.keyPressed(held);
        for (int i = 0; i < count; i++) {
            Game.screenManager.keyReleased(released[i]);
        }
        MenuPainter.decrementCountdown();
    }

    /**
     * Shows the frame. A frame lasts at least FRAME_TIME ms, as on a phone: the screens move things
     * by frame delta / n in whole pixels, which stay 0 at the emulator's 2 ms ticks.
     */
    public final void render() {
        flushGraphics();
        long wait = lastFrame + FRAME_TIME - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        lastFrame = System.currentTimeMillis();
    }

    public final void pause() {
        Game.sound.pauseAll();
        if (Game.screenManager.getCurrent() == Game.screens[2]) {
            ((GameplayScreen) Game.screens[2]).pause();
        }
    }

    /**
     * Called every paused tick; once startApp has run again and the canvas is shown, the game resumes.
     */
    public final void resume() {
        if (Game.pendingResume && isShown()) {
            midlet.requestResume();
        }
    }

    public final void destroy() {
        Game.exitRequested = true;
        Game.sound.stopMusic();
    }

    /**
     * The key bit of a key code: digits, star and pound, the soft keys, then the arrows and fire.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
        case KEY_NUM0: return 131072;
        case KEY_NUM1: return 32768;
        case KEY_NUM2: return 2;
        case KEY_NUM3: return 65536;
        case KEY_NUM4: return 4;
        case KEY_NUM5: return 256;
        case KEY_NUM6: return 32;
        case KEY_NUM7: return 512;
        case KEY_NUM8: return 64;
        case KEY_NUM9: return 1024;
        case KEY_STAR: return 2048;
        case KEY_POUND: return 4096;
        case -6: return 16384;
        case -7: return 8192;
        }
        try {
            switch (getGameAction(keyCode)) {
            case UP: return 2;
            case DOWN: return 64;
            case LEFT: return 4;
            case RIGHT: return 32;
            case FIRE: return 256;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    protected final synchronized void onActionPressed(int keyCode) {
        int bit = keyBit(keyCode);
        heldKeys |= bit;
        // A soft key lights its label for a few frames.
        if (bit == 16384 || bit == 8192) {
            MenuPainter.setLeftSoftkeyHighlight(bit == 16384);
        }
    }

    protected final synchronized void onActionReleased(int keyCode) {
        int bit = keyBit(keyCode);
        heldKeys &= ~bit;
        if (bit != 0 && releaseCount < releases.length) {
            releases[releaseCount++] = bit;
        }
    }
}
