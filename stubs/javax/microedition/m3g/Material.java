package javax.microedition.m3g;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; a setter keeps its value only where a getter returns it, and nothing is drawn. */
public class Material extends Object3D {
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    private int emissive;
    private int specular;

    public void setColor(int target, int argb) {
        if ((target & EMISSIVE) != 0) emissive = argb & 0xFFFFFF;
        if ((target & SPECULAR) != 0) specular = argb & 0xFFFFFF;
    }

    public int getColor(int target) {
        switch (target) {
            case EMISSIVE: return emissive;
            case SPECULAR: return specular;
            default: throw new IllegalArgumentException();
        }
    }

    public void setShininess(float shininess) {
    }
}
