package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start (start.sh): runs {@link StartScreen} under Robolectric, outside surefire, on the
 * audio folder or file named by the first argument or the start.target property (default
 * start/samples).
 */
public class Start {
    private static final Logger tagLogger = Logger.getLogger("org.jaudiotagger");

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("start.target",
                new File(args.length > 0 ? args[0]
                : System.getProperty("start.target", "start/samples")).getAbsolutePath());
        System.setProperty("start.screenshot", new File("target/start/screen.png").getAbsolutePath());
        tagLogger.setLevel(Level.OFF);
        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
