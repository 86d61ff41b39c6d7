package unnamed;

import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class as MicroEmulator runs the game: loaded, with the game's classes, by its MIDlet
 * class loader, which hands the resources to the code that asks for them.
 */
public final class PhoneRunner extends BlockJUnit4ClassRunner {

    /**
     * One loader for all test classes, so the game's classes and their statics load once and are
     * shared.
     */
    private static MIDletClassLoader loader;

    public PhoneRunner(Class test) throws InitializationError {
        super(reload(test));
    }

    private static synchronized Class reload(Class test) throws InitializationError {
        try {
            if (loader == null) {
                loader = new MIDletClassLoader(PhoneRunner.class.getClassLoader()) {
                    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                        // JUnit, MicroEmulator, the JDK's HTTP server and the stub server stay
                        // with the parent; loaded a second time they would be different classes
                        // the runner could not match.
                        if (name.startsWith("org.") || name.startsWith("com.sun.") || name.startsWith("server.")) {
                            return getParent().loadClass(name);
                        }
                        return super.loadClass(name, resolve);
                    }
                };
                // Paths relative to the working directory, so tests run from the project root.
                loader.addURL(new File("target/classes").toURI().toURL());
                loader.addURL(new File("target/test-classes").toURI().toURL());
                // Resources MicroEmulator loads for the MIDlet come through this loader too.
                MIDletResourceLoader.classLoader = loader;
            }
            return loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
