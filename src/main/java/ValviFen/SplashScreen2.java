package ValviFen;

import javax.microedition.lcdui.Image;

/**
 * Splash screen: an initial two-option choice followed by a timed sequence of logo images.
 */
public final class SplashScreen2 extends Listener {
    private Image hardConditionImage;
    private Image abyssImage;
    private Image fullHdImage;
    private Image s60Image;
    private boolean ready;
    private long startTime;
    private int stage;
    private int selected;

    /**
     * A load failure is only printed, which leaves that stage's image null.
     */
    public final void onStart() {
        try {
            hardConditionImage = AssetLoader.loadImage("/Resource/interface/HardCondition.HCi", true);
            abyssImage = AssetLoader.loadImage("/Resource/interface/abyss.HCi", true);
            fullHdImage = AssetLoader.loadImage("/Resource/interface/FullHDQ.HCi", true);
            s60Image = AssetLoader.loadImage("/Resource/interface/S60.HCi", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        startTime = System.currentTimeMillis();
        stage = 0;
        ready = true;
        selected = 0;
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

    /**
     * Stage 0 is a two-entry choice. Codes 2 and 64 move the selection and stop at either end.
     */
    public final void onKeyReleased(int keyCode) {
        if (stage == 0) {
            if (keyCode == 2 && selected == 1) {
                selected--;
            }
            if (keyCode == 64 && selected == 0) {
                selected++;
            }
            // Entry 0 enables both options in mode 1, and entry 1 disables them in mode 3. The
            // levels are set the same either way, and the stage timer restarts now.
            if (keyCode == 256 || keyCode == 16384) {
                Config.primaryEnabled = (selected == 0);
                Config.secondaryEnabled = (selected == 0);
                if (selected == 1) {
                    Config.primaryMode = 3;
                    Config.secondaryMode = 3;
                } else {
                    Config.primaryMode = 1;
                    Config.secondaryMode = 1;
                }
                Config.levelSettings.setPrimaryLevel(100);
                Config.levelSettings.setSecondaryLevel(100);
                Config.levelSettings.setTertiaryLevel(0);
                startTime = System.currentTimeMillis();
                stage = 1;
            }
        }
    }

    /**
     * Paints one frame. Stages 1 to 4 each show one image and advance once the time since the
     * choice passes 3, 6, 9 and 12 seconds. These limits are cumulative, so each image lasts about
     * 3 seconds. Afterwards the screen switches to screens[0].
     */
    public final void onKey(int mask) {
        Theme.drawBackground();
        if (stage == 0) {
            Config.graphics.drawImage(SplashScreen.drawVirtualKeys(), Config.screenWidth >> 1, 10, 17);
            Theme.drawButtonText(new StringBuffer()
                    .append(Config.texts.get(6)).append(" ")
                    .append(Config.texts.get(15)).toString(), 0, (Config.screenHeight >> 1), Config.screenWidth, selected == 0);
            Theme.drawButtonText(new StringBuffer()
                    .append(Config.texts.get(6)).append(" ")
                    .append(Config.texts.get(16)).toString(), 0,
                    (Config.screenHeight >> 1) + AssetLoader.fontHeight(), Config.screenWidth, selected == 1);
            Theme.drawSoftkeys2(Config.texts.get(253), "");
            return;
        }
        if (stage == 1) {
            // Anchor 3 centres the image on the screen midpoint.
            Config.graphics.drawImage(hardConditionImage, Config.screenWidth / 2, Config.screenHeight / 2, 3);
            AssetLoader.drawText("Hard Condition", 300, 340, 1);
            if (System.currentTimeMillis() - startTime > 3000L) {
                stage++;
                return;
            }
        } else if (stage == 2) {
            Config.graphics.drawImage(abyssImage, Config.screenWidth / 2, Config.screenHeight / 2, 3);
            AssetLoader.drawText("ValviFen", 300, 340, 1);
            if (System.currentTimeMillis() - startTime > 6000L) {
                stage++;
                return;
            }
        } else if (stage == 3) {
            Config.graphics.drawImage(fullHdImage, Config.screenWidth / 2, Config.screenHeight / 2, 3);
            AssetLoader.drawText("FullHD \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u043e", 300, 340, 1);
            if (System.currentTimeMillis() - startTime > 9000L) {
                stage++;
                return;
            }
        } else if (stage == 4) {
            Config.graphics.drawImage(s60Image, Config.screenWidth / 2, Config.screenHeight / 2, 3);
            AssetLoader.drawText("\u0414\u043b\u044f Nokia S60", 300, 340, 1);
            if (System.currentTimeMillis() - startTime > 12000L) {
                stage++;
                return;
            }
        } else {
            Config.screenManager.setScreen(Config.screens[0]);
        }
    }
}
