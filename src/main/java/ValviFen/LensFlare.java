/*
 * Draws a lens flare from a projected light position: four images, and a quarter-size copy of
 * lens1, sit at fixed fractions of the vector from screen center to the light, some toward the
 * light and some mirrored past center. Each pair appears only once the light is far enough from
 * center.
 */
package ValviFen;

import javax.microedition.lcdui.Image;

public final class LensFlare {
    private Image[] lensImages;
    private Image smallFlare;

    public LensFlare() {
        int i = 0;
        this.lensImages = new Image[4];
        for (i = 0; i < lensImages.length; i++) {
            this.lensImages[i] = AssetLoader.loadImage(new StringBuffer("/Resource/interface/lens").append(i).append(".HCi").toString(), true);
        }
        // lens1 is loaded once to read its size and again to be shrunk to a quarter of each side,
        // so 64x48 becomes 16x12.
        Image source = AssetLoader.loadImage("/Resource/interface/lens1.HCi", true);
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int targetWidth = sourceWidth / 4;
        int targetHeight = sourceHeight / 4;
        this.smallFlare = AssetLoader.scaleImage(AssetLoader.loadImage("/Resource/interface/lens1.HCi", true), targetWidth, targetHeight);
    }

    /**
     * Draw the lens flare effect at specified screen projection coordinates.
     * @param screenPos The screen-space projection vector.
     */
    public final void draw(Vec3 screenPos) {
        int screenX = screenPos.x;
        int screenY = screenPos.y;
        
        // Clip the flare if it is not visible on screen or behind the camera
        if (screenPos.z < 0 && screenX > -Game.screenWidth && screenX < Game.screenWidth << 1 && screenY > -Game.screenHeight && screenY < Game.screenHeight << 1) {
            int centerX = Game.screenWidth >> 1;
            int centerY = Game.screenHeight >> 1;
            
            int deltaX = centerX - screenX;
            int deltaY = centerY - screenY;
            int distance = MathUtil.sqrt((long) (deltaX * deltaX + deltaY * deltaY));
            
            // Unit direction: MathUtil.sqrt is 12-bit fixed point, so distance is 64 a pixel (32000
            // for deltaX -300 and deltaY -400) and dirX is 38 (64 = 1.0). At distance 0 both stay 0.
            int dirX = -deltaX << 12;
            int dirY = -deltaY << 12;
            
            if (distance > 0) {
                dirX /= distance;
                dirY /= distance;
            }
            
            if (this.lensImages != null) {
                for (int j = 0; j < this.lensImages.length; j++) {
                    switch (j) {
                        case 0:
                            // The thresholds 2000, 3000, 4000 and 5000 are about 31, 47, 62 and 78
                            // pixels, so outer elements appear only as the light moves away from
                            // center.
                            if (distance > 2000) {
                                // dirX * distance >> 12 gives back about the full offset from
                                // center to light, so halving it places this image halfway: 38 *
                                // 32000 / 2 >> 12 is 148 of 300 pixels. Anchor 3 is HCENTER with
                                // VCENTER.
                                Game.graphics.drawImage(this.lensImages[j], centerX + (dirX * distance / 2 >> 12), centerY + (dirY * distance / 2 >> 12), 3);
                                if (this.smallFlare != null) {
                                    Game.graphics.drawImage(this.smallFlare, centerX + (dirX * distance / 3 >> 12), centerY + (dirY * distance / 3 >> 12), 3);
                                }
                            }
                            break;
                        case 1:
                            if (distance > 3000) {
                                Game.graphics.drawImage(this.lensImages[j], centerX + (dirX * distance / 8 >> 12), centerY + (dirY * distance / 8 >> 12), 3);
                                if (this.smallFlare != null) {
                                    // Subtracting puts the element on the far side of center, here
                                    // half the offset away.
                                    Game.graphics.drawImage(this.smallFlare, centerX - (dirX * distance / 2 >> 12), centerY - (dirY * distance / 2 >> 12), 3);
                                }
                            }
                            break;
                        case 2:
                            if (distance > 4000) {
                                Game.graphics.drawImage(this.lensImages[j], centerX - (dirX * distance / 4 >> 12), centerY - (dirY * distance / 4 >> 12), 3);
                                if (this.smallFlare != null) {
                                    Game.graphics.drawImage(this.smallFlare, centerX - (dirX * distance / 6 >> 12), centerY - (dirY * distance / 6 >> 12), 3);
                                }
                            }
                            break;
                        case 3:
                            if (distance > 5000) {
                                Game.graphics.drawImage(this.lensImages[j], centerX - (dirX * distance / 7 >> 12), centerY - (dirY * distance / 7 >> 12), 3);
                                if (this.smallFlare != null) {
                                    Game.graphics.drawImage(this.smallFlare, centerX - (dirX * distance / 10 >> 12), centerY - (dirY * distance / 10 >> 12), 3);
                                }
                            }
                            break;
                    }
                }
            }
        }
    }
}
