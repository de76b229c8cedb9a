package ValviFen;

import ValviFen.input.BaseCanvas;

import java.util.Random;

import javax.microedition.lcdui.Image;

public final class SplashScreen implements Runnable {
    private static Image frameImage;
    private static Image keysImage;
    private static Random random;
    private static int previewIndex;
    private static Image previewImage;
    private static String statusText;
    private volatile boolean running;
    private Thread thread;
    private BaseCanvas listener;
    private long startTime;
    private long lastFrameTime;
    private String[] lines;
    private String title;

    public SplashScreen() {
        this.running = false;
        // Both images are static, so every new instance reloads them for all users of
        // drawVirtualKeys.
        frameImage = AssetLoader.loadImage("/Resource/interface/GF2FullHD.HCi", true);
        keysImage = AssetLoader.loadImage("/Resource/controls/virtual_keys.png", false);
    }

    public static Image drawVirtualKeys() {
        if (!Game.keyUpPressed) {
            // Released sprites are drawn while keys are up and pressed sprites while they are
            // down. Transform 1 is the Sprite mirror-rotate-180, which flips the up arrow to draw
            // the down arrow. Anchor 3 centres each region on its point.
            Game.graphics.drawRegion(keysImage, 0, 5, 39, 19, 0, 75, 210, 3);
        }

        if (!Game.keyDownPressed) {
            Game.graphics.drawRegion(keysImage, 0, 5, 39, 19, 1, 75, 320, 3);
        }

        if (!Game.keyFirePressed) {
            Game.graphics.drawRegion(keysImage, 0, 24, 64, 64, 0, 575, 255, 3);
        }

        if (Game.keyUpPressed) {
            Game.graphics.drawRegion(keysImage, 335, 139, 50, 38, 0, 75, 210, 3);
        }

        if (Game.keyDownPressed) {
            Game.graphics.drawRegion(keysImage, 335, 139, 50, 38, 1, 75, 320, 3);
        }

        if (Game.keyFirePressed) {
            Game.graphics.drawRegion(keysImage, 386, 114, 72, 72, 0, 575, 255, 3);
        }

        return frameImage;
    }

    public final void setListener(BaseCanvas listener) {
        this.listener = listener;
    }

    public final void run() {
        // The remainder lies in -5..5, so the absolute value picks preview 0 to 5.
        previewIndex = Math.abs(random.nextInt() % 6);
        previewImage = AssetLoader.loadImage("/Resource/interface/previews/preview_" + previewIndex + ".HCi", true);

        while (this.running && !Game.exitRequested) {

            MenuPainter.drawBackground();
            int centerX = Game.screenWidth / 2;
            String currentTitle = this.title;
            AssetLoader.drawString(this.title, centerX - AssetLoader.measureTextAt(this.title, 0) / 2, Game.screenHeight / 2 - AssetLoader.getLineHeight() / 2 - 10, 0);
            AssetLoader.drawString(statusText, Game.screenWidth / 2 - AssetLoader.measureTextAt(statusText, 0) / 2, Game.screenHeight / 2 - (AssetLoader.getLineHeight() << 1) - 10, 0);
            Game.graphics.drawImage(frameImage, Game.screenWidth >> 1, 10, 17);
            Game.graphics.drawImage(previewImage, 320, 180, 3);
            AssetLoader.drawString("Galaxy Force 2", 5, 5, 1);
            AssetLoader.drawString("build 5.3", 89, 5, 4);
            AssetLoader.drawString("(", 86, 5, 1);
            AssetLoader.drawString(")", 128, 5, 1);
            // The hint is drawn only when a current screen exists and it is not screens[3].
            if (Game.screenManager != null && Game.screenManager.getCurrent() != null && Game.screenManager.getCurrent() != Game.screens[3]) {
                this.drawHint();
            }

            this.lastFrameTime = System.currentTimeMillis();
            // Adds the wall time of each frame to the total loading time.
            GameState.loadingTime += this.lastFrameTime - this.startTime;
            this.startTime = this.lastFrameTime;
            if (this.listener != null) {
                this.listener.flushGraphics();
            }

            try {
                // About 10 ms between frames. An interrupt ends the loop.
                Thread.sleep(10L);
            } catch (Exception e) {
                this.running = false;
            }
        }

    }

    public final void drawHint() {
        // The box grows by 10 pixels per tip line. Uses the lines set in start, so start must run
        // first.
        MenuPainter.fillPatternRegion(Game.screenHeight - 10 * this.lines.length - 32, Game.screenWidth - 20, 10 * this.lines.length + 20);
        MenuPainter.drawPanel(Game.texts.get(277), 10, Game.screenHeight - 10 * this.lines.length - 34, Game.screenWidth - 20, 10 * this.lines.length + 24, false);
        AssetLoader.drawLines(this.lines, 17, Game.screenHeight - 10 * this.lines.length - 18, 1);
    }

    /**
     * Waits for the last frame to end, so that it never draws into Game.graphics beside the next
     * screen's first frame.
     */
    public final void stop() {
        this.running = false;
        if (this.thread != null && this.thread != Thread.currentThread()) {
            try {
                this.thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Every call starts a new thread on this instance, after stopping a running one.
     */
    public final void start(boolean isStart) {
        this.stop();
        this.startTime = System.currentTimeMillis();
        GameState.loadCount = GameState.loadCount + 1L;
        this.title = Game.texts.get(isStart ? 214 : 215);
        int index = Game.random.nextInt(LevelNames.tipTextIds.length);
        // A random tip, wrapped to the screen width minus 34.
        this.lines = AssetLoader.wrapText(Game.texts.get(LevelNames.tipTextIds[index]), Game.screenWidth - 34);
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    static {
        random = new Random();
        previewIndex = 0;
        previewImage = null;
        statusText = "";
    }
}
