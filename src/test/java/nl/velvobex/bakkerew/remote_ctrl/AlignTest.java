/*
 * Robolectric tests of the alignment screen and of the main screen's launch, request and close
 * buttons, built on AppRun's start, run and waitFor helpers. Each test starts MainActivity with a
 * box name stored or not, then moves the box, clicks views or feeds a GPS fix. It then polls views
 * by id, the box's received commands or the started intents until the expected tick, text or
 * launch appears. The box starts pointing at azimuth 180, altitude 45.
 */
package nl.velvobex.bakkerew.remote_ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import standin.Launcher;
import standin.PushToBox;

/** Alignment, launching the chosen app, the request and close buttons. */
public class AlignTest extends AppRun {

    /**
     * Gives false while no view with that id is shown, so waitFor lambdas can poll before the
     * align screen appears.
     */
    private boolean checked(int id) {
        CheckBox box = (CheckBox) app.findViewById(id);
        return box != null && box.isChecked();
    }

    @Test
    public void turningTheBoxTakesTheStepsAndAlignSetsTheReference() throws Exception {
        start(PushToBox.NAME, true);
        run(500);
        // The fix at 52 N, 5 E comes after half a second of main-looper time, and the Dec checked
        // at the end depends on that latitude.
        Launcher.fix(52, 5);
        waitFor("allign screen opened by the first report", () -> app.findViewById(R.id.checkBox2) != null);
        // Azimuth going from 180 to 190 is the clockwise turn the first tick expects; the next
        // move raises the altitude from 45 to 55.
        box.moveTo(190, 45);
        waitFor("turned clockwise", () -> checked(R.id.checkBox2));
        assertEquals(View.VISIBLE, app.findViewById(R.id.button2).getVisibility());
        box.moveTo(190, 55);
        waitFor("moved up", () -> checked(R.id.checkBox3));
        app.findViewById(R.id.button2).performClick();
        assertNotNull(app.findViewById(R.id.textView3));
        // the current pointing becomes due south on the horizon: Dec -38 at 52 N
        waitFor("offsets applied", () -> Math.abs(value(text(R.id.textView4)) + 38) < 0.01);
        assertEquals("Receiving", text(R.id.textView8));
    }

    @Test
    public void uninitialisedBoxOpensTheAllignScreenWhenTheScreenWasBusyDuringItsFirstReports() throws Exception {
        start(PushToBox.NAME, true);
        // The first loop idles the main looper only until the box has received a command. The
        // second loop and the sleep leave the looper untouched, so the box's first reports arrive
        // while the screen does no work.
        while (box.received.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // no display tick until the box has answered :Iga# with 0,0#
        while (!box.received.contains(":Iga#")) {
            Thread.sleep(5);
        }
        Thread.sleep(500);
        waitFor("allign screen", () -> app.findViewById(R.id.checkBox2) != null);
    }

    @Test
    public void alignFromSettingsReturnsWithoutTheUpArrow() throws Exception {
        // The test expects that, without a reachable box, the align screen opened from the menu
        // starts with its second tick already set.
        start("no such box", false);
        shadowOf(app).clickMenuItem(R.id.action_settings);
        run(300);
        shadowOf(app).clickMenuItem(R.id.action_align);
        run(200);
        assertTrue(checked(R.id.checkBox3));
        app.findViewById(R.id.button2).performClick();
        assertNotNull(app.findViewById(R.id.textView3));
        // Leaving the align screen by its button must bring back the main screen with the Up arrow
        // off.
        assertEquals(0, app.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void withAlignAtStartOffTheChosenAppIsLaunched() throws Exception {
        // Alignment is off at start and a chosen app is stored, so start should launch it;
        // Launcher.phone installs that package with a launcher entry.
        ini().putBoolean("alignenable", false).putString("masterapp", Launcher.PLANETARIUM).commit();
        start(PushToBox.NAME, true);
        // Each getNextStartedActivity call removes one started intent, so the polling discards any
        // other intents until the planetarium's appears.
        waitFor("planetarium launched", () -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && Launcher.PLANETARIUM.equals(started.getPackage());
        });
        assertNotNull(app.findViewById(R.id.textView3));
    }

    @Test
    public void launchButtonStartsTheChosenAppOnlyWhenThereIsOne() throws Exception {
        start("no such box", false);
        app.findViewById(R.id.button3).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Sets the static chosen app directly instead of through the settings screen.
        MainActivity.MASTERAPP = Launcher.PLANETARIUM;
        app.findViewById(R.id.button3).performClick();
        assertEquals(Launcher.PLANETARIUM, shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void requestButtonWritesTheRequestToTheBox() throws Exception {
        ini().putBoolean("alignenable", false).commit();
        start(PushToBox.NAME, true);
        receiving();
        app.findViewById(R.id.button).performClick();
        // A command of 20 chars whose first char is 0x14, which is also 20, the same shape as the
        // query LinkTest sends to the star-map server.
        waitFor("20-byte request", () -> box.received.stream().anyMatch(c -> c.length() == 20 && c.charAt(0) == 0x14));
    }

    @Test
    public void closeButtonEndsTheProcess() throws Exception {
        start("no such box", false);
        app.findViewById(R.id.button4).performClick();
        // ShadowProcess records the kill instead of ending the JVM running the tests.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
