package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; a setter keeps its value only where a getter returns it, and nothing is drawn. */
public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int width;

    /** image is an lcdui Image; null gives an empty 1x1 image. */
    public Image2D(int format, Object image) {
        this.width = image == null ? 1 : ((Image) image).getWidth();
    }

    public int getWidth() {
        return width;
    }
}
