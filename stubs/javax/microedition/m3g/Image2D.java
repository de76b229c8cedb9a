package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; setters keep their values and nothing is drawn. */
public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;

    /** image is an lcdui Image; null gives an empty 1x1 image. */
    public Image2D(int format, Object image) {
        this.format = format;
        this.width = image == null ? 1 : ((Image) image).getWidth();
        this.height = image == null ? 1 : ((Image) image).getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
