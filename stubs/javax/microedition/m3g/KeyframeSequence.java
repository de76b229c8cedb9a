package javax.microedition.m3g;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; a setter keeps its value only where a getter returns it, and nothing is drawn. */
public class KeyframeSequence extends Object3D {
    public static final int LINEAR = 176;

    private int duration;

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
