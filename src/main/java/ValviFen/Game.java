package ValviFen;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Values shared by the whole game. The main canvas sets the platform values at start; the
 * others are options, progress flags and one-shot hints.
 */
public final class Game
{
    // Platform
    public static MIDlet midlet;
    public static Display display;
    public static BaseCanvas canvas;
    public static Graphics graphics;
    public static int screenWidth = 640;
    public static int screenHeight = 360;
    public static Random random;
    public static boolean exitRequested;
    public static boolean pendingResume;
    public static boolean busyFlag;
    public static boolean repaintNeeded;

    // Screens: the screen manager is the AssetLoader instance
    public static AssetLoader screenManager;
    public static Listener[] screens;

    // 3D: the layer stack and its owner, the renderer
    public static LayerStack scene;
    public static Renderer3D renderer;
    public static int materialSize = 512;
    public static int planetSize = 256;
    public static int smallPlanetSize = 64;
    public static int fogSize = 256;

    // Texts
    public static TextTable texts;
    public static int language = 6;

    // Sound and vibration
    public static SoundManager sound;
    public static int musicIndex = -1;
    public static boolean musicRetry;
    public static boolean musicEnabled = true;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static int musicVolume = 100;
    public static int soundVolume = 100;
    public static int primaryMode;
    public static int secondaryMode;
    public static int[] sfxIds = {4, 2, 11};

    // Licence gates (record store GF2_C5)
    public static boolean fullVersion;
    public static boolean bonusRewards;
    public static boolean adEnabled;
    public static boolean gameStarted;
    public static int playerCode;

    // Start-up
    public static boolean initialized;
    public static boolean assetsReady;
    public static boolean tutorialEnabled = true;

    // Options saved with the game
    public static boolean hudVisible;
    public static boolean radarVisible;
    public static boolean helpShown;
    public static boolean autoTarget;
    public static boolean invertLook;
    public static boolean mirrorLook;
    public static boolean showNames;
    public static boolean showBars;
    public static boolean showMarkers;
    public static boolean showTrails;
    public static boolean shadowsEnabled;
    public static boolean lowDetail;
    public static boolean fullscreen;
    public static boolean smoothing;
    public static boolean trackShip;
    public static boolean trackEnemies;
    public static boolean trackCargo;
    public static boolean trackStations;
    public static boolean trackMissions;
    public static boolean trackWaypoints;
    public static boolean trackPlayers;
    public static boolean trackSectors;
    public static boolean trackNav;
    public static boolean trackEvents;

    // Touch: InputCanvas sets each flag while its region is held; the screens draw the key
    // pressed at the same point.
    public static boolean keyUpPressed;
    public static boolean keyDownPressed;
    public static boolean keyLeftPressed;
    public static boolean keyRightPressed;
    public static boolean keyFirePressed;
    public static boolean keySelectPressed;
    public static boolean exitTouched;
    public static boolean saveTouched;
    public static boolean deleteTouched;
    public static boolean infoTouched;
    public static boolean optionTouched;
    public static int joystickX = 75;
    public static int joystickY = 265;
    public static boolean joystickDragged;
    public static int selectedAction;
    public static int largeScreenAction;
    public static int selectedItemType;

    // Flight and mining
    public static long boostTime;
    public static int oreMined;
    public static int rareFinds;
    public static int asteroidsLeft;
    public static boolean[] oreFound = new boolean[11];
    public static boolean[] rareFound = new boolean[11];

    // One-shot hints, not saved
    public static boolean flag309;
    public static boolean flag310;
    public static boolean flag311;
    public static boolean flag312;
    public static boolean flag313;
    public static boolean flag314;
    public static boolean flag315;
    public static boolean flag316;
    public static boolean flag318;
    public static boolean flag322;
    public static boolean flag323;
    public static boolean flag325;
    public static boolean flag326;
    public static boolean attackHintShown;
    public static boolean attackHint2Shown;
    public static boolean hudMenuHintShown;
    public static boolean messageHintShown;
    public static boolean noTargetHintShown;
    public static boolean pendingTargetHintShown;
    public static boolean popupHintShown;
    public static boolean recordAHintShown;
    public static boolean recordBHintShown;
    public static boolean recordCHintShown;
    public static boolean emptySlotHintShown;
    public static boolean equipHintShown;
    public static boolean selectHintShown;

    /** Profile flag of the intro flight. */
    public static final int FLAG_INTRO = 1;

    /**
     * The player's ship.
     */
    public static ItemInstance getInstance()
    {
        return GameState.getShip();
    }

    /**
     * Vibrates for the given milliseconds when the vibration option is on.
     */
    public static void vibrate(int duration)
    {
        if (vibrationEnabled && display != null)
        {
            display.vibrate(duration);
        }
    }
}
