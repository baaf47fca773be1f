/*
 * The start (stubs/, not a test; CI does not run it): runs the app under Robolectric against the
 * SDK server stand-in and carries out the lines read from standard input (see README). Started by
 * stubs/start.sh through main().
 */
package standin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land") // the game and its SDK pages are landscape
public class AppConsole {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void console() throws Exception {
        SdkServerStandIn server = new SdkServerStandIn();
        System.out.println("SDK server stand-in on " + server.url());
        AppDriver app = new AppDriver(server, System.out);
        app.installBrowser();
        app.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                app.run(line);
            } catch (Exception e) {
                System.out.println("could not do that: " + e);
            }
        }
        server.stop();
    }
}
