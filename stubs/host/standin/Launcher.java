/*
 * The app's start here: Robolectric stands in for the phone. It switches Bluetooth on and pairs
 * the stand-in box, enables GPS and grants the location permission, adds the rotation-vector and
 * gravity sensors, installs a stand-in planetarium app to launch, stores the PushTo.ini values
 * given as -Dremotedev= -Dremoteport= -Dmasterapp= -Dalignenable=, then runs MainActivity for
 * -Dseconds= seconds, idling its main looper every 50 ms. -Daz= -Dalt= point the box (degrees),
 * -Dlat= -Dlon= give a GPS fix. It prints the screen each time it changes (checked each second)
 * and takes a person's actions from standard input, one a line:
 *   click ID | text ID VALUE | pick ID POSITION | menu ID | up | deg N | touch | box AZ ALT
 *   | tilt X Y (the phone's rotation vector) | show
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;
import nl.velvobex.bakkerew.remote_ctrl.MainActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static final String PLANETARIUM = "org.example.planetarium";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What a phone has that the app uses: Bluetooth with the box paired, GPS, sensors, apps. */
    public static PushToBox phone(double az, double alt) {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted outright here; on a real phone since Android 6 the
        // person grants them at a runtime prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        PackageInfo planetarium = new PackageInfo();
        planetarium.packageName = PLANETARIUM;
        planetarium.applicationInfo = new ApplicationInfo();
        planetarium.applicationInfo.packageName = PLANETARIUM;
        planetarium.applicationInfo.nonLocalizedLabel = "Planetarium";
        shadowOf(app.getPackageManager()).installPackage(planetarium);
        ComponentName start = new ComponentName(PLANETARIUM, PLANETARIUM + ".Start");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(start);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(start, launcher);
        return PushToBox.pair(az, alt);
    }

    /** Gives a GPS fix with an accuracy, as the phone's receiver does. */
    public static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(location);
    }

    @Test
    public void run() throws Exception {
        SharedPreferences.Editor ini = RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
        for (String key : new String[] {"remotedev", "masterapp", "remotehost"}) {
            if (System.getProperty(key) != null) {
                ini.putString(key, System.getProperty(key));
            }
        }
        if (System.getProperty("remoteport") != null) {
            ini.putInt("remoteport", Integer.parseInt(System.getProperty("remoteport")));
        }
        if (System.getProperty("alignenable") != null) {
            ini.putBoolean("alignenable", Boolean.parseBoolean(System.getProperty("alignenable")));
        }
        ini.commit();
        PushToBox box = phone(Double.parseDouble(System.getProperty("az", "180")),
                Double.parseDouble(System.getProperty("alt", "45")));
        ConcurrentLinkedQueue<String> actions = new ConcurrentLinkedQueue<String>();
        Thread input = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    actions.add(line.trim());
                }
            } catch (IOException e) {
            }
        });
        input.setDaemon(true);
        input.start();

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        box.start();
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "60"));
        boolean fixed = System.getProperty("lat") == null;
        String shown = "";
        for (int tick = 0; System.currentTimeMillis() < end; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("process ended by the app");
                return;
            }
            if (!fixed && tick >= 20) {
                fix(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon", "0")));
                fixed = true;
            }
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println("started: " + started);
            }
            String action = actions.poll();
            if (action != null) {
                System.out.println("> " + action);
                try {
                    act(activity, box, action.split(" +"));
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
                shown = "";
            }
            if (tick % 20 == 0 && !screen(activity).equals(shown)) {
                shown = screen(activity);
                System.out.println(shown);
            }
        }
    }

    private static void act(Activity activity, PushToBox box, String[] words) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        switch (words[0]) {
            case "click":
                view(activity, words[1]).performClick();
                break;
            case "text":
                ((EditText) view(activity, words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "pick":
                ((Spinner) view(activity, words[1])).setSelection(Integer.parseInt(words[2]));
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(activity, words[1]));
                break;
            case "up":
                if ((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0) {
                    System.out.println("! no Up arrow on this screen");
                    break;
                }
                activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                break;
            case "deg":
                ((NumberPicker) popup.getContentView().findViewById(id(activity, "Deg"))).setValue(Integer.parseInt(words[1]));
                break;
            case "touch":
                // Only an ACTION_DOWN is sent, with no ACTION_UP, unlike a real tap, which sends
                // both.
                popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                break;
            case "tilt":
                SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                // The third component is always 0 here, unlike a phone's rotation-vector sensor,
                // which reports all three.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setTimestamp(SystemClock.elapsedRealtimeNanos())
                        .setValues(new float[] {Float.parseFloat(words[1]), Float.parseFloat(words[2]), 0}).build());
                break;
            case "box":
                box.moveTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                break;
            case "show":
                break;
            default:
                System.out.println("! unknown action");
        }
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static View view(Activity activity, String name) {
        return activity.findViewById(id(activity, name));
    }

    /** The shown screen: each view with an id, its text, tick and visibility; [<-] for Up. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        ActionBar bar = activity.getActionBar();
        if ((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
            out.append("[<-] ");
        }
        View content = activity.findViewById(android.R.id.content);
        if (content.getBackground() instanceof ColorDrawable && ((ColorDrawable) content.getBackground()).getColor() != 0) {
            out.append(String.format("bg=#%08x ", ((ColorDrawable) content.getBackground()).getColor()));
        }
        describe(content, out);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            out.append("| popup: ");
            describe(popup.getContentView(), out);
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                describe(((ViewGroup) view).getChildAt(n), out);
            }
            if (!(view instanceof NumberPicker)) {
                return;
            }
        }
        if (view.getId() == View.NO_ID || view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(view.getResources().getResourceEntryName(view.getId())).append('=');
        if (view instanceof CompoundButton) {
            out.append(((CompoundButton) view).isChecked() ? "[x]" : "[ ]");
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText());
        } else if (view instanceof Spinner) {
            out.append(((Spinner) view).getSelectedItem());
        } else if (view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            out.append(picker.getValue()).append(" (").append(picker.getMinValue()).append('-').append(picker.getMaxValue()).append(')');
        }
        out.append("  ");
    }
}
