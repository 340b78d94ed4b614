package nl.velvobex.bakkerew.remote_ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.widget.CheckBox;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import standin.Launcher;
import standin.PushToBox;

/** The first screen, box link, demo mode, GPS and the star-map server. */
public class LinkTest extends AppRun {

    @Test
    public void firstStartShowsSettingsThenStoredBoxShowsMainScreen() throws Exception {
        start(null, false);
        waitFor("settings filled", () -> "127.0.0.1".equals(text(R.id.editText3)));
        assertEquals(String.valueOf(port), text(R.id.editText4));
        stop();
        start(PushToBox.NAME, false);
        waitFor("main screen", () -> text(R.id.textView8) != null && !text(R.id.textView8).isEmpty());
        assertTrue(text(R.id.textView7).matches("\\d+h\\d\\dm\\d\\d\\.\\ds"));
    }

    @Test
    public void boxLinkShowsItsAltAzAsRaDec() throws Exception {
        ini().putBoolean("alignenable", false).commit();
        start(PushToBox.NAME, true);
        run(500);
        Launcher.fix(52, 5);
        receiving();
        // due south at 45 degrees from 52 N: Dec 7, RA the sidereal time
        waitFor("Dec from the box", () -> Math.abs(value(text(R.id.textView4)) - 7) < 0.01);
        assertEquals(value(text(R.id.textView7)), value(text(R.id.textView3)), 5 / 3600.0);
        assertTrue(((CheckBox) app.findViewById(R.id.checkBox)).isChecked());
        assertTrue(box.received.contains(":Iga#"));
    }

    @Test
    public void demoModeFollowsTheRotationSensor() throws Exception {
        start("no such box", false);
        waitFor("demo", () -> "DEMO".equals(text(R.id.textView8)));
        waitFor("pointing north at the horizon from the equator", () -> text(R.id.textView4).equals("90d00'00.0\""));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[] {0.5f, 0, 0}).setTimestamp(1).build());
        waitFor("raised 15 degrees", () -> Math.abs(value(text(R.id.textView4)) - 75) < 0.01);
    }

    @Test
    public void destroyEndsTheDisplayLoopAndReleasesTheSensorsAndGps() throws Exception {
        start("no such box", false);
        waitFor("demo", () -> "DEMO".equals(text(R.id.textView8)));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        run(500);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsFixSetsTheLatitudeAndStopsUpdates() throws Exception {
        start("no such box", false);
        run(500);
        Launcher.fix(30, 5);
        waitFor("GPS ticked", () -> ((CheckBox) app.findViewById(R.id.checkBox6)).isChecked());
        waitFor("Dec of the northern horizon at 30 N", () -> Math.abs(value(text(R.id.textView4)) - 60) < 0.01);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void starMapServerAnswersLx200AndStellarium() throws Exception {
        start("no such box", false);
        waitFor("demo position shown", () -> "90d00'00.0\"".equals(text(R.id.textView4)));
        try (Socket client = connect()) {
            assertEquals("P", ask(client, "\u0006", 1));
            String ra = ask(client, ":GR#", 9);
            assertEquals(value(text(R.id.textView3)), value(ra), 5 / 3600.0);
            assertEquals("+90*00'00#", ask(client, ":GD#", 10));
            String position = ask(client, "\u0014" + new String(new char[19]), 24);
            assertEquals(0x18, position.charAt(0));
            assertEquals(0x40000000, position.charAt(16) | position.charAt(17) << 8 | position.charAt(18) << 16 | position.charAt(19) << 24);
        }
        // the next client, once the server listens again
        for (int n = 0; ; n++) {
            try (Socket next = connect()) {
                assertEquals("1", ask(next, ":St+52*00#", 1));
                break;
            } catch (IOException notYet) {
                assertTrue(n < 50);
                run(200);
            }
        }
    }

    private Socket connect() throws Exception {
        for (int n = 0; ; n++) {
            try {
                Socket client = new Socket("127.0.0.1", port);
                client.setSoTimeout(5000);
                return client;
            } catch (IOException refused) {
                if (n > 100) {
                    throw refused;
                }
                run(100);
            }
        }
    }

    private static String ask(Socket client, String request, int length) throws IOException {
        client.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
        byte[] reply = new byte[length];
        InputStream in = client.getInputStream();
        for (int got = 0; got < length; ) {
            int n = in.read(reply, got, length - got);
            if (n < 0) {
                throw new IOException("closed after " + got);
            }
            got += n;
        }
        return new String(reply, StandardCharsets.ISO_8859_1);
    }
}
