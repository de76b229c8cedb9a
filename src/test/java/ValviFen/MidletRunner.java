package ValviFen;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class the way MicroEmulator runs the suite: the test and the game classes are loaded through the
 * emulator's MIDlet class loader (so Class.getResourceAsStream reads the suite's resources), on a headless device
 * with record stores in memory.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    private static MIDletClassLoader loader;

    /** The MIDlet that hosts the tests. */
    public static class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    public MidletRunner(Class<?> testClass) throws InitializationError {
        super(load(testClass));
    }

    private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            if (loader == null) {
                System.setProperty("java.awt.headless", "true");
                final NoUiDisplayComponent display = new NoUiDisplayComponent();
                final J2SEInputMethod input = new J2SEInputMethod();
                final J2SEFontManager fonts = new J2SEFontManager();
                EmulatorContext context = new EmulatorContext() {
                    private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                    public DisplayComponent getDisplayComponent() { return display; }
                    public InputMethod getDeviceInputMethod() { return input; }
                    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                    public FontManager getDeviceFontManager() { return fonts; }
                    public InputStream getResourceAsStream(String name) { return MidletRunner.class.getResourceAsStream(name); }
                    public boolean platformRequest(String url) { return false; }
                };
                Common emulator = new Common(context);
                List<String> params = new ArrayList<String>();
                params.add("--rms");
                params.add("memory");
                emulator.initParams(params, new DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
                File tests = new File(testClass.getProtectionDomain().getCodeSource().getLocation().toURI());
                MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
                config.setDelegationType("delegating");
                config.addAppClassPath(new File(tests.getParentFile(), "classes").getPath());
                config.addAppClassPath(tests.getPath());
                loader = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
                    public boolean classLoadByParent(String name) {
                        // only the suite's own classes (and the tests) are MIDlet classes; this runner stays outside
                        return !name.startsWith("ValviFen.") || name.equals(MidletRunner.class.getName());
                    }
                };
                loader.configure(config, true);
                MIDletResourceLoader.classLoader = loader;
                // a current MIDlet from the suite's loader, as on the phone: lcdui reads images (createImage(String)) through it
                MIDletBridge.setCurrentMIDlet((MIDlet) loader.loadClass(Host.class.getName()).newInstance());
            }
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
