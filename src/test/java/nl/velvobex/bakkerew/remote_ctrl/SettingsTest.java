/*
 * Robolectric tests of the settings screen and what it changes. They check that Up stores the
 * fields and connects, that Bluetooth is requested without blocking the screen and that the
 * latitude popup changes the shown Dec. They also check that the radio buttons reload the fields
 * and that the night colours last until switched back. Tests drive the screen by menu clicks, view
 * clicks and up, then poll the stored preferences or the shown text with waitFor.
 */
package nl.velvobex.bakkerew.remote_ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Spinner;
import java.util.Collections;
import java.util.Set;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import standin.Launcher;
import standin.PushToBox;

/** Settings, the latitude popup, the radio buttons, night and day view. */
public class SettingsTest extends AppRun {

    /**
     * Calls the Up handler directly, whether or not the action bar shows the arrow, unlike
     * Launcher's up action, which checks first.
     */
    private void up() {
        app.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    }

    @Test
    public void upStoresTheSettingsAndConnectsTheChosenBox() throws Exception {
        // No box is stored, so the settings screen comes first; the box is on so that the chosen
        // box can be reached after Up.
        start(null, true);
        Spinner devices = (Spinner) app.findViewById(R.id.spinner2);
        Spinner apps = (Spinner) app.findViewById(R.id.spinner3);
        waitFor("paired box listed", () -> PushToBox.NAME.equals(devices.getSelectedItem()));
        // The first entry is expected to be the planetarium installed by Launcher.phone, as the
        // masterapp check below shows.
        apps.setSelection(0);
        ((EditText) app.findViewById(R.id.editText4)).setText("no number");
        ((CheckBox) app.findViewById(R.id.checkBox5)).setChecked(false);
        run(200);
        // The unparsable port should leave the port stored by start in place, and the cleared
        // checkbox should store alignenable as false.
        up();
        SharedPreferences ini = app.getSharedPreferences(MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE);
        waitFor("stored", () -> PushToBox.NAME.equals(ini.getString("remotedev", "")));
        assertEquals(port, ini.getInt("remoteport", 0));
        assertEquals(Launcher.PLANETARIUM, ini.getString("masterapp", ""));
        assertFalse(ini.getBoolean("alignenable", true));
        assertEquals("127.0.0.1", ini.getString("remotehost", ""));
        // Shows that Up also connected to the chosen box.
        receiving();

        shadowOf(app).clickMenuItem(R.id.action_settings);
        run(300);
        ((EditText) app.findViewById(R.id.editText4)).setText("10123");
        up();
        waitFor("new port stored", () -> ini.getInt("remoteport", 0) == 10123);

        shadowOf(app).clickMenuItem(R.id.action_settings);
        run(300);
        ((EditText) app.findViewById(R.id.editText4)).setText("70000");
        // 70000 is above 65535, the largest TCP port, so it must not replace 10123.
        up();
        run(300);
        assertEquals("no such port: the previous one stays", 10123, ini.getInt("remoteport", 0));
    }

    @Test
    public void settingsAskForBluetoothWithoutWaitingAndListTheBoxOnceItIsOn() throws Exception {
        start("no such box", false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        // Bluetooth is off with no paired devices; the earlier set is kept in paired to restore
        // later.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        // If the settings screen blocked until Bluetooth was on, it could only fill after this
        // thread switched it on after 5 s, and the isEnabled check would fail.
        Thread later = new Thread(() -> { // frees a screen that waits for Bluetooth
            try {
                Thread.sleep(5000);
                shadowOf(adapter).setEnabled(true);
            } catch (InterruptedException stopped) {
            }
        });
        later.start();
        shadowOf(app).clickMenuItem(R.id.action_settings);
        waitFor("settings filled", () -> String.valueOf(port).equals(text(R.id.editText4)));
        // Ends the thread's 5 s wait early.
        later.interrupt();
        assertFalse("the screen waited for Bluetooth", adapter.isEnabled());
        // The enable request is started for a result instead of being awaited.
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(paired);
        // With Bluetooth on and the pairing restored, RESULT_OK should make the screen list the
        // box.
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, null);
        Spinner devices = (Spinner) app.findViewById(R.id.spinner2);
        waitFor("paired box listed", () -> PushToBox.NAME.equals(devices.getSelectedItem()));
    }

    @Test
    public void latitudePopupSetsTheLatitudeInUse() throws Exception {
        ini().putBoolean("alignenable", false).commit();
        start(PushToBox.NAME, true);
        receiving();
        shadowOf(app).clickMenuItem(R.id.action_settings);
        run(300);
        app.findViewById(R.id.button5).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        NumberPicker degrees = (NumberPicker) popup.getContentView().findViewById(R.id.Deg);
        waitFor("0 to 89", () -> degrees.getMaxValue() == 89 && degrees.getMinValue() == 0);
        // For a due-south pointing, Dec is latitude + altitude − 90: 40 + 45 − 90 = −5, against 52
        // + 45 − 90 = 7 in LinkTest.
        degrees.setValue(40);
        // A touch on the popup's content is expected to close it and apply the chosen degrees.
        popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(popup.isShowing());
        // the box points due south at 45 degrees: from 40 N that is Dec -5
        waitFor("main screen with the new latitude",
                () -> text(R.id.textView4) != null && Math.abs(value(text(R.id.textView4)) + 5) < 0.01);
    }

    @Test
    public void radioButtonsRefreshTheSettingsFields() throws Exception {
        start(null, false);
        waitFor("settings filled", () -> String.valueOf(port).equals(text(R.id.editText4)));
        // Each radio click should replace the typed 1 with the stored port.
        for (int radio : new int[] {R.id.radioButton, R.id.radioButton2}) {
            ((EditText) app.findViewById(R.id.editText4)).setText("1");
            app.findViewById(radio).performClick();
            waitFor("refreshed", () -> String.valueOf(port).equals(text(R.id.editText4)));
        }
    }

    @Test
    public void nightViewColoursStayAcrossScreensUntilDayView() throws Exception {
        start(null, false);
        waitFor("settings filled", () -> "127.0.0.1".equals(text(R.id.editText3)));
        // The click switches on the night colours and relabels the button.
        app.findViewById(R.id.button11).performClick();
        assertEquals("Day View", text(R.id.button11));
        up();
        // The night colours must survive leaving settings for the main screen.
        assertEquals(0xffAC000B, ((ColorDrawable) app.findViewById(android.R.id.content).getBackground()).getColor());
        assertEquals(0xff99000B, app.findViewById(R.id.button).getBackgroundTintList().getDefaultColor());

        shadowOf(app).clickMenuItem(R.id.action_settings);
        // On returning, the label still says the view is night.
        waitFor("the label logic", () -> "Day View".equals(text(R.id.button11)));
        app.findViewById(R.id.button11).performClick();
        assertEquals("Night View", text(R.id.button11));
        // Day view sets the background colour to 0 and removes the button tint.
        assertEquals(0, ((ColorDrawable) app.findViewById(android.R.id.content).getBackground()).getColor());
        assertNull(app.findViewById(R.id.button11).getBackgroundTintList());
    }
}
