package javax.microedition.m3g;

/* Stand-in for the JSR-184 (M3G) class of this name: no package serves M3G. Only the members the
 * game calls; a setter keeps its value only where a getter returns it, and nothing is drawn. */
public class Graphics3D {
    private static Graphics3D instance;

    private Light[] lights = new Light[0];

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
    }

    public void releaseTarget() {
    }

    public int addLight(Light light, Transform transform) {
        Light[] grown = new Light[lights.length + 1];
        System.arraycopy(lights, 0, grown, 0, lights.length);
        grown[lights.length] = light;
        lights = grown;
        return lights.length - 1;
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    /** Draws nothing. */
    public void clear(Background background) {
    }

    /** Draws nothing. */
    public void render(Node node, Transform transform) {
    }
}
