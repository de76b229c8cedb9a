/*
 * Builds, loads and draws portraits made of layered parts. randomFaceParts makes a byte array: its
 * first entry is a kind and the rest are random variant numbers. loadFaceImages turns that array
 * into one image per part. The draw methods stack those images in a framed box or cut single
 * frames out of horizontal strips.
 */
package ValviFen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FaceTables {
	public static int iconWidth = 31;
	private static int FACE_HEIGHT_A = 15;
	private static int FACE_WIDTH = 31;
	public static int FACE_HEIGHT = 15;
	public static int BOX_WIDTH = 42;
	public static int BOX_HEIGHT = 52;
	/**
	 * One row per kind; each entry is the variant count for one part and is the bound passed to
	 * nextInt.
	 */
	private static byte[][] partVariantCounts = {
		{11, 11,  9, 11,  4},
		{ 5,  4,  6, 10    },
		{ 5,  5,  5,  5    },
		{ 2,  2,  2,  2    },
		{ 2,  2,  3,  3    },
		{ 0,  0,  0,  0,  0},
		{ 2,  3,  5,  1    },
		{ 2,  2,  2,  2    },
		{ 1,  1,  1,  1    },
		{ 1,  1,  1,  1    },
		{ 4,  4,  4, 14    },
		{ 2,  0,  0,  0    }
	};

	/**
	 * Kind 3 becomes 0 one time in four, else 2. Kind 0 gives an array the size of row 0, and
	 * other kinds one longer. Kind 5 is sized from its own row but then filled as kind 0, so it
	 * yields six bytes starting with 0. Example: kind 10 gives {10, a, b, c, d} with a, b and c
	 * below 4 and d below 14.
	 */
	public static byte[] randomFaceParts(boolean allowZero, int kind) {
		if(kind == 3) {
			kind = Game.random.nextInt(4)==0 ? 0:2;
		}
		if(!allowZero && kind == 0) {
			kind = 10;
		}
		byte[]
			parts;
		if(kind == 0) {
			parts = new byte[partVariantCounts[kind].length];
		}else {
			parts = new byte[partVariantCounts[kind].length + 1];
		}
		if(kind == 5) {
			kind = 0;
		}
		parts[0] = (byte) kind;
		for(int part = 1; part < parts.length; part = part + 1) {
			parts[part] = (byte) Game.random.nextInt(partVariantCounts[kind][part - 1]);
		}
		return parts;
	}
	public static Image[] loadFaceImages(byte[] parts) {
		if(parts == null) {
			return null;
		}
		Image[]
			images = new Image[parts.length - 1];
		byte kind = parts[0];
		// A negative part value leaves its slot null. Every other value loads kind_slot_value.HCi,
		// so {2, 1, 0, 3} loads 2_0_1, 2_1_0 and 2_2_3.
		for(int i = 1; i < parts.length; i = i + 1) {
			if(parts[i] >= 0) {
				int slot = i - 1;
				int variant = i - 1;
				byte value = parts[i];
				images[slot] = AssetLoader.loadImage(new StringBuffer("/Resource/interface/faces/").append(kind).append("_").append(variant).append("_").append(value).append(".HCi").toString(), true);
			}
		}
		return images;
	}
	public static void drawFaceFrame(Image[] images, int x, int y, int anchor) {
		Game.graphics.setColor((MenuPainter.colorFrameInner));
		// drawRect covers one pixel more than its size, so the border spans exactly BOX_WIDTH by
		// BOX_HEIGHT. Parts stack inside it, later entries over earlier ones.
		Game.graphics.drawRect(x, y, BOX_WIDTH - 1, BOX_HEIGHT - 1);
		for(int j = 0; j < images.length; j = j + 1) {
			if(images[j] != null) {
				Game.graphics.drawImage(images[j], x + 1, y + 1, anchor);
			}
		}
	}
	public static void drawFacePart(int index, Image image, int x, int y, int anchor) {
		Game.graphics.drawRegion(image, index * FACE_WIDTH, 0, FACE_WIDTH, FACE_HEIGHT, 0, x, y, anchor);
	}
	public static void drawFacePair(int index, int altIndex, Image base, Image overlay, int x, int y) {
		// The overlay is drawn first so the base frame lands on top of it.
		Game.graphics.drawRegion(overlay, altIndex * iconWidth, 0, iconWidth, FACE_HEIGHT_A, 0, x, y, Graphics.VCENTER|Graphics.LEFT);
		Game.graphics.drawRegion(base, index * FACE_WIDTH, 0, FACE_WIDTH, FACE_HEIGHT, 0, x, y, Graphics.VCENTER|Graphics.LEFT);
	}
	public static void drawFacePairDirected(int index, int direction, Image base, Image overlay, int x, int y) {
		// Direction 0 maps to frame 0, 2 to 1, 8 to 3, and any other value to 2.
		int dirIndex = direction == 0 ? 0:(direction == 2 ? 1:(direction == 8 ? 3:2));
		Game.graphics.drawRegion(overlay, dirIndex * iconWidth, 0, iconWidth, FACE_HEIGHT_A, 0, x, y, Graphics.VCENTER|Graphics.LEFT);
		Game.graphics.drawRegion(base, index * FACE_WIDTH, 0, FACE_WIDTH, FACE_HEIGHT, 0, x, y, Graphics.VCENTER|Graphics.LEFT);
	}
}
