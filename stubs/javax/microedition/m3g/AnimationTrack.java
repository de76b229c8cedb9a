package javax.microedition.m3g;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; a setter keeps its value only where a getter returns it, and nothing is drawn. */
public class AnimationTrack extends Object3D {
    public static final int TRANSLATION = 275;

    private final KeyframeSequence sequence;

    public AnimationTrack(KeyframeSequence sequence, int property) {
        this.sequence = sequence;
    }

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }
}
