package javax.microedition.m3g;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; setters keep their values and nothing is drawn. */
public class Background extends Object3D {
    private boolean colorClear = true;
    private boolean depthClear = true;

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }
}
