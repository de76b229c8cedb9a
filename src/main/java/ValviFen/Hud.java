/*
 * Draws the on-screen overlay: a crosshair placed 5 units ahead of a Formation along its forward
 * direction, and virtual-key images cut from one sheet. update must run before draw, since draw
 * reads screenPos, which update sets from the aim point and hands to camera.isOnScreen. cameraPos
 * and screenPos are static and are replaced by every new Hud.
 */
package ValviFen;

import javax.microedition.lcdui.Image;

public final class Hud {
	private Image crosshairImage;
	private int[] crosshairPos;
	public static Vec3 screenPos, cameraPos;
	private Image keysImage;

	public Hud() {
		cameraPos = new Vec3();
		screenPos = new Vec3();
		// A failed load is only printed, and the image stays null.
		try {
			if (crosshairImage == null) {
				crosshairImage = AssetLoader.loadImage("/Resource/interface/hud_crosshair_png24.HCi", true);
				keysImage = AssetLoader.loadImage("/Resource/controls/virtual_keys.png", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		crosshairPos = new int[3];
	}

	public final void update(Formation matrix, Camera2 camera) {
		crosshairPos[0] = matrix.getX() + 5 * matrix.getForwardX();
		crosshairPos[1] = matrix.getY() + 5 * matrix.getForwardY();
		crosshairPos[2] = matrix.getZ() + 5 * matrix.getForwardZ();
		cameraPos.set(crosshairPos[0], crosshairPos[1], crosshairPos[2]);
		screenPos.set(cameraPos);
		camera.isOnScreen(screenPos);
	}

	/**
	 * draw and update both use the fields cleared here, so neither may be called
	 * afterwards.
	 */
	public final void release() {
		crosshairPos = null;
		screenPos = null;
		crosshairImage = null;
	}

	public final void draw() {
		// Anchor 3 is HCENTER | VCENTER, so every image is centred on its point.
		Game.graphics.drawImage(crosshairImage, screenPos.x, screenPos.y, 3);

		// One 39 by 19 arrow region drawn with four Sprite transforms (none, mirror-rotate 180,
		// mirror-rotate 270, rotate 90) gives the four pad directions around x 75, y 265.
		Game.graphics.drawRegion(keysImage, 145, 89, 39, 19, 0, 75, 210, 3);
		Game.graphics.drawRegion(keysImage, 145, 89, 39, 19, 1, 75, 320, 3);
		Game.graphics.drawRegion(keysImage, 145, 89, 39, 19, 4, 15, 265, 3);
		Game.graphics.drawRegion(keysImage, 145, 89, 39, 19, 5, 135, 265, 3);

		Game.graphics.drawRegion(keysImage, 0, 114, 64, 64, 0, 575, 255, 3);
		Game.graphics.drawRegion(keysImage, 92, 54, 27, 25, 0, 17, 342, 3);
		Game.graphics.drawRegion(keysImage, 147, 0, 52, 48, 0, 612, 315, 3);
		
		
		Game.graphics.drawRegion(keysImage, 120, 0, 27, 25, 0, 620, 170, 3);
		Game.graphics.drawRegion(keysImage, 65, 0, 27, 25, 0, 500, 320, 3);
		Game.graphics.drawRegion(keysImage, 92, 0, 27, 24, 0, 210, 320, 3);
		
		Game.graphics.drawRegion(keysImage, 64, 53,27 , 25, 0, 20, 150, 3);
		Game.graphics.drawRegion(keysImage, 140, 48, 39, 39, 0, 544, 200, 3);

		Game.graphics.drawRegion(keysImage, 159, 144, 32, 32, 0, Game.joystickX, Game.joystickY, 3);
	}
}
