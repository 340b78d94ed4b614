/*
 * Base for the app's Robolectric tests. start stores the settings, prepares the phone through
 * Launcher.phone, builds MainActivity and can switch the box on; stop undoes this after each test.
 * The app works with the box and with socket clients on other threads. So run and waitFor both
 * advance the main looper and sleep in real time, and text and value read the shown coordinates
 * back as numbers.
 */
package nl.velvobex.bakkerew.remote_ctrl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.Launcher;
import standin.PushToBox;

/** The app started as the launcher starts it: a phone with the box paired, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    ActivityController<MainActivity> controller;
    MainActivity app;
    PushToBox box;
    /**
     * Port that was free when start ran; it is stored as remoteport and LinkTest connects to it.
     */
    int port;

    /** Starts the app with PushTo.ini holding remotedev (none when null); boxOn switches the box on. */
    MainActivity start(String remotedev, boolean boxOn) throws Exception {
        // Binding port 0 picks a free port, and the socket closes at the end of the block so the
        // app can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Written before the activity is built, so setup reads the new values.
        ini().putInt("remoteport", port).commit();
        if (remotedev != null) {
            ini().putString("remotedev", remotedev).commit();
        }
        box = Launcher.phone(180, 45);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        if (boxOn) {
            box.start();
        }
        return app;
    }

    static android.content.SharedPreferences.Editor ini() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
    }

    static void run(long millis) throws InterruptedException {
        // Each step moves the main looper's clock 50 ms and sleeps 50 ms of real time so other
        // threads can run; run(120) takes three steps, 150 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Allows up to 300 rounds of run(50), about 15 s, before failing with the given text; a
        // condition that already holds returns at once without idling.
        for (int n = 0; !done.getAsBoolean(); n++) {
            assertTrue(what, n < 300);
            run(50);
        }
    }

    /** Waits for the box's reports and for its answer to :Iga#, which the display loop acts on. */
    void receiving() throws InterruptedException {
        // The last command must differ from :Iga#, so the app has sent something more after :Iga#.
        waitFor("receiving", () -> "Receiving".equals(text(R.id.textView8)) && box.received.contains(":Iga#")
                && !":Iga#".equals(box.received.get(box.received.size() - 1)));
        run(200);
    }

    String text(int id) {
        TextView view = (TextView) app.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Degrees or hours of a shown -38d00'00.0" or 15h41m32.3s, or of a reply +90*00'00# or 15:41:32#. */
    static double value(String shown) {
        // NaN makes every tolerance check false, so waitFor keeps polling while the view is
        // absent.
        if (shown == null || shown.isEmpty()) {
            return Double.NaN;
        }
        // Splits on every unit mark and separator: -38d00'00.0" gives -38, 00 and 00.0, so 38 + 0
        // + 0, negated to -38. The sign comes from the text so that -00d30'00.0" gives -0.5 rather
        // than +0.5.
        String[] parts = shown.split("[dhm'\"s#*:]");
        double whole = Math.abs(Double.parseDouble(parts[0]));
        double value = whole + Double.parseDouble(parts[1]) / 60 + Double.parseDouble(parts[2]) / 3600;
        return shown.startsWith("-") ? -value : value;
    }

    @After
    public void stop() throws Exception {
        if (box != null) {
            box.interrupt();
        }
        if (app != null) {
            // The display loop flag is private, so reflection clears it; with demo off and the
            // connection closed, run(300) gives the app's threads time to stop.
            Field loop = MainActivity.class.getDeclaredField("disp_loop");
            loop.setAccessible(true);
            loop.set(app, false);
            app.demo = false;
            app.close_connection();
            run(300);
        }
    }
}
