/*
 * Stand-in for the push-to telescope box, a device that these machines lack. It is paired with
 * Robolectric's Bluetooth adapter under the name "PushTo", holds an alt-az position that can be
 * moved while it runs, as a telescope is turned by hand, and answers on the app's RFCOMM socket:
 * DRQ with the status line Az<10 digits>,El<10 digits> (2^24 counts a turn), :Iga# with its
 * initialisation state (third byte 1 once the handshake has set both directions), and the
 * handshake's :Ish0# :Ish1# :Iss# :Isv0# :Isv1# with #. Every command it gets is kept in received.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class PushToBox extends Thread {

    public static final String NAME = "PushTo";
    static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final int TURN = 1 << 24;

    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final BluetoothDevice device;
    private volatile double az, alt;
    private boolean initialised = false;

    /** Switches the adapter on and pairs the box with it; start() switches the box on. */
    public static PushToBox pair(double az, double alt) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        PushToBox box = new PushToBox(device);
        box.moveTo(az, alt);
        box.setDaemon(true);
        return box;
    }

    private PushToBox(BluetoothDevice device) {
        super("PushTo box");
        this.device = device;
    }

    /** Points the telescope at azimuth az and altitude alt, in degrees. */
    public void moveTo(double az, double alt) {
        this.az = az;
        this.alt = alt;
    }

    @Override
    public void run() {
        BluetoothSocket socket = null;
        boolean connected = false;
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] chunk = new byte[128];
        while (true) {
            try {
                // the app and the box are handed the same socket; a closed one is dropped so
                // that the app's next connection gets a new socket
                BluetoothSocket current = device.createRfcommSocketToServiceRecord(SERIAL);
                if (current != socket) {
                    socket = current;
                    connected = false;
                    pending.reset();
                }
                if (socket.isConnected()) {
                    connected = true;
                    InputStream commands = shadowOf(socket).getOutputStreamSink();
                    if (commands.available() > 0) {
                        pending.write(chunk, 0, commands.read(chunk));
                        serve(pending, shadowOf(socket).getInputStreamFeeder());
                    }
                } else if (connected) {
                    ShadowBluetoothDevice.reset();
                }
                Thread.sleep(5);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private void serve(ByteArrayOutputStream pending, OutputStream replies) throws IOException {
        byte[] in = pending.toByteArray();
        int start = 0;
        while (start < in.length) {
            int end;
            if (in[start] == 0x14) {
                end = start + 20;
            } else if (in[start] == ':') {
                end = indexOf(in, start, '#') + 1;
            } else if (in[start] == 'D') {
                end = start + 3;
            } else {
                start++;
                continue;
            }
            if (end <= start || end > in.length) {
                break;
            }
            String command = new String(in, start, end - start, StandardCharsets.ISO_8859_1);
            received.add(command);
            String reply = answer(command);
            if (reply != null) {
                replies.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                replies.flush();
            }
            start = end;
        }
        pending.reset();
        pending.write(in, start, in.length - start);
    }

    private String answer(String command) {
        if (command.equals("DRQ")) {
            return String.format("Az%010d,El%010d", counts(az), counts(alt));
        }
        if (command.equals(":Iga#")) {
            return initialised ? "1,1#" : "0,0#";
        }
        if (command.startsWith(":Isv")) {
            initialised = true;
        }
        if (command.startsWith(":Ish") || command.equals(":Iss#") || command.startsWith(":Isv")) {
            return "#";
        }
        return null;
    }

    private static long counts(double degrees) {
        double turns = degrees / 360;
        return Math.round((turns - Math.floor(turns)) * TURN) % TURN;
    }

    private static int indexOf(byte[] in, int from, char c) {
        for (int n = from; n < in.length; n++) {
            if (in[n] == c) {
                return n;
            }
        }
        return -1;
    }
}
