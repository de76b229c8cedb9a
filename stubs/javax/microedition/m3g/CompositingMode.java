package javax.microedition.m3g;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; a setter keeps its value only where a getter returns it, and nothing is drawn. */
public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int REPLACE = 68;

    public void setBlending(int mode) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
