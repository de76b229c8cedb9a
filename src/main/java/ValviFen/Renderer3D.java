package ValviFen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;

/**
 * Widget around the shared M3G Graphics3D instance. paint binds the target, update clears it, init
 * releases it.
 */
public final class Renderer3D extends Widget {
    public static Graphics3D graphics3D;

    private static Background background;

    public Renderer3D() {
        // Initialize the 3D graphics context
        graphics3D = Graphics3D.getInstance();

        // Create directional light source
        Light light1;
        (light1 = new Light()).setIntensity(1.0f);
        // Modes 129 and 128 are M3G DIRECTIONAL and AMBIENT. Both use identity transforms.
        light1.setMode(129); // Directional mode

        // Create ambient light source
        Light light2;
        (light2 = new Light()).setIntensity(2.0f);
        light2.setMode(128); // Ambient mode

        // Set up transforms for the lighting sources
        Transform transform1 = new Transform();
        Transform transform2 = new Transform();
        // Each construction adds two more lights to the shared Graphics3D.
        graphics3D.addLight(light1, transform1);
        graphics3D.addLight(light2, transform2);
        
        // Setup background if it has not yet been created
        if (background == null) {
            (background = new Background()).setColorClearEnable(false);
            background.setDepthClearEnable(true);
        }
    }

    /**
     * Paint method which binds the 3D graphics to the target Graphics object.
     * @param graphics The target Graphics object.
     */
    public final void paint(Graphics graphics) {
        try {
            // Bind the 3D graphics target to the Graphics
            graphics3D.bindTarget(graphics);
        } catch (Exception e) {
            // A failed bind is released so the next paint can bind again.
            graphics3D.releaseTarget();
        }
    }

    /**
     * Update method which clears the 3D graphics buffer via the background.
     */
    public final void update() {
        try {
            // Clear the graphics buffer using the configured background
            graphics3D.clear(background);
        } catch (Exception e) {
        }
    }

    /**
     * Releases the bound 3D graphics target.
     */
    public final void init() {
        try {
            graphics3D.releaseTarget();
        } catch (Exception e) {
        }
    }
}
