package javax.microedition.m3g;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; a setter keeps its value only where a getter returns it, and nothing is drawn. */
public abstract class Transformable extends Object3D {
    private final Transform transform = new Transform();
    private final float[] translation = new float[3];
    private final float[] orientation = new float[4];
    private final float[] scale = {1, 1, 1};

    public void getTransform(Transform out) {
        out.set(transform);
    }

    public void setTransform(Transform in) {
        if (in == null) {
            transform.setIdentity();
        } else {
            transform.set(in);
        }
    }

    public void setTranslation(float x, float y, float z) {
        translation[0] = x;
        translation[1] = y;
        translation[2] = z;
    }

    public void translate(float x, float y, float z) {
        setTranslation(translation[0] + x, translation[1] + y, translation[2] + z);
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation[0] = angle;
        orientation[1] = ax;
        orientation[2] = ay;
        orientation[3] = az;
    }

    public void setScale(float x, float y, float z) {
        scale[0] = x;
        scale[1] = y;
        scale[2] = z;
    }

    void copyTo(Transformable other) {
        other.transform.set(transform);
        System.arraycopy(translation, 0, other.translation, 0, 3);
        System.arraycopy(orientation, 0, other.orientation, 0, 4);
        System.arraycopy(scale, 0, other.scale, 0, 3);
    }
}
