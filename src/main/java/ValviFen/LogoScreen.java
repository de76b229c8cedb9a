/*
 * Runs a startup sequence: a two-option choice, then four logo images shown in turn, then a switch
 * to the first game screen. onStart loads the images and resets the state. While stage is 0,
 * onKeyReleased handles the choice. onKey draws the current stage on each call and advances stage
 * by elapsed time. Confirming the choice writes the music and sound flags, the two mode fields and
 * both volumes on Game, and restarts the timer that the logo stages count from.
 */
package ValviFen;

import javax.microedition.lcdui.Image;

/**
 * The logo screens: an initial two-option choice followed by a timed sequence of logo images.
 */
public final class LogoScreen extends Listener {
    private Image hardConditionImage;
    private Image abyssImage;
    private Image fullHdImage;
    private Image s60Image;
    private boolean ready;
    /**
     * Start of the current timing run; it is reset when the choice is confirmed, so the logo
     * thresholds count from that moment.
     */
    private long startTime;
    /**
     * 0 is the choice, 1 to 4 are the logos, and any higher value leaves the sequence.
     */
    private int stage;
    /**
     * 0 for the first option and 1 for the second; onKeyReleased keeps it within that range.
     */
    private int selected;

    public final void onStart() {
        try {
            hardConditionImage = AssetLoader.loadImage("/Resource/interface/HardCondition.HCi", true);
            abyssImage = AssetLoader.loadImage("/Resource/interface/abyss.HCi", true);
            fullHdImage = AssetLoader.loadImage("/Resource/interface/FullHDQ.HCi", true);
            s60Image = AssetLoader.loadImage("/Resource/interface/S60.HCi", true);
        } catch (Exception ex) {
            // A failed load is only printed: the sequence goes on, and any image not loaded stays
            // null.
            ex.printStackTrace();
        }
        startTime = System.currentTimeMillis();
        stage = 0;
        ready = true;
        // The choice starts at the saved music option.
        selected = Game.musicEnabled ? 0 : 1;
        System.gc();
    }

    public final void onStop() {
        hardConditionImage = null;
        abyssImage = null;
        ready = false;
    }

    public final boolean isReady() {
        return ready;
    }

    public final void onKeyReleased(int keyCode) {
        if (stage == 0) {
            // Code 2 moves to the first option and code 64 to the second; presses past either end
            // are ignored.
            if (keyCode == 2 && selected == 1) {
                selected--;
            }
            if (keyCode == 64 && selected == 0) {
                selected++;
            }
            // Either confirm code applies the choice. The first option turns music and sound on
            // and sets both modes to 1; the second turns them off and sets both modes to 3.
            if (keyCode == 256 || keyCode == 16384) {
                Game.musicEnabled = (selected == 0);
                Game.soundEnabled = (selected == 0);
                if (selected == 1) {
                    Game.primaryMode = 3;
                    Game.secondaryMode = 3;
                } else {
                    Game.primaryMode = 1;
                    Game.secondaryMode = 1;
                }
                Game.sound.setMusicVolume(100);
                Game.sound.setSfxVolume(100);
                // Restarting the clock here makes the first logo last about three seconds from the
                // confirm.
                startTime = System.currentTimeMillis();
                stage = 1;
            }
        }
    }

    public final void onKey(int mask) {
        MenuPainter.drawBackground();
        if (stage == 0) {
            Game.graphics.drawImage(SplashScreen.drawVirtualKeys(), Game.screenWidth >> 1, 10, 17);
            MenuPainter.drawButtonText(new StringBuffer()
                    .append(Game.texts.get(6)).append(" ")
                    .append(Game.texts.get(15)).toString(), 0, (Game.screenHeight >> 1), Game.screenWidth, selected == 0);
            MenuPainter.drawButtonText(new StringBuffer()
                    .append(Game.texts.get(6)).append(" ")
                    .append(Game.texts.get(16)).toString(), 0,
                    (Game.screenHeight >> 1) + AssetLoader.getLineHeight(), Game.screenWidth, selected == 1);
            MenuPainter.drawSoftkeys2(Game.texts.get(253), "");
            return;
        }
        if (stage == 1) {
            Game.graphics.drawImage(hardConditionImage, Game.screenWidth / 2, Game.screenHeight / 2, 3);
            AssetLoader.drawString("Hard Condition", 300, 340, 1);
            // The thresholds are cumulative from startTime, which is not reset between logos, so
            // stages end at 3, 6, 9 and 12 seconds in total and each logo stays about three
            // seconds.
            if (System.currentTimeMillis() - startTime > 3000L) {
                stage++;
                return;
            }
        } else if (stage == 2) {
            Game.graphics.drawImage(abyssImage, Game.screenWidth / 2, Game.screenHeight / 2, 3);
            AssetLoader.drawString("ValviFen", 300, 340, 1);
            if (System.currentTimeMillis() - startTime > 6000L) {
                stage++;
                return;
            }
        } else if (stage == 3) {
            Game.graphics.drawImage(fullHdImage, Game.screenWidth / 2, Game.screenHeight / 2, 3);
            AssetLoader.drawString("FullHD \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u043e", 300, 340, 1);
            if (System.currentTimeMillis() - startTime > 9000L) {
                stage++;
                return;
            }
        } else if (stage == 4) {
            Game.graphics.drawImage(s60Image, Game.screenWidth / 2, Game.screenHeight / 2, 3);
            AssetLoader.drawString("\u0414\u043b\u044f Nokia S60", 300, 340, 1);
            if (System.currentTimeMillis() - startTime > 12000L) {
                stage++;
                return;
            }
        } else {
            // Stage 5 is reached after the last logo; from then on every call switches to the
            // first screen in Game.screens.
            Game.screenManager.setScreen(Game.screens[0]);
        }
    }
}
