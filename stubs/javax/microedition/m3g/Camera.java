package javax.microedition.m3g;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; setters keep their values and nothing is drawn. */
public class Camera extends Node {
    private final float[] perspective = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        perspective[0] = fovy;
        perspective[1] = aspectRatio;
        perspective[2] = near;
        perspective[3] = far;
    }
}
