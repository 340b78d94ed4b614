/*
 * Turns azimuth and altitude readings from a paired Bluetooth serial device into right ascension
 * and declination, using the phone's GPS position and the current sidereal time. It shows those
 * values on screen and answers coordinate queries from one TCP client at a time. A display loop
 * started in onCreate posts to the UI thread every 100 ms. It refreshes whichever layout is shown,
 * acts on one-shot flags set by the menu and button handlers, and restarts the Bluetooth connect,
 * the device poll thread (run_intreface) and the TCP server thread (run_starmap) whenever they
 * have stopped. Without a device, the poll thread derives a position from the phone's rotation
 * sensor instead. Angles are kept in arcseconds, with 1296000 for a full circle, and the threads
 * share RA, DE, state and the connection flags through plain fields.
 */
package nl.velvobex.bakkerew.remote_ctrl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * connecting is the one atomic field here; every other field is a plain field that the UI thread
 * and the worker threads started from this class read and write directly.
 */
public class MainActivity extends ActionBarActivity {

    TextView ms_tv;
    LinearLayout ms_la;
    LinearLayout.LayoutParams params;
    PopupWindow msg_loc;

    public String Device_name;
    /**
     * start_connection parses this with java.util.UUID.fromString each time it creates a socket.
     * Inside this class the field's name hides the java.util.UUID class, which is why that call is
     * written fully qualified.
     */
    public String UUID = "00001101-0000-1000-8000-00805F9B34FB"; //generic UUID for serial devices
    private Socket conn;
    private InputStream data;
    private OutputStream cmd;
    private SensorManager mSensorManager;
    private SensorEventListener Sensorlistener;
    private Sensor mSensor;
    private Sensor gSensor;
    NumberPicker Deg;
    public String[] planets = {"sun","mercury", "venus", "mars", "jupiter", "saturn", "neptune", "uranus"};
    // class for planets holding their current RA and Decl
    class planet_data {
        String name;
        double RA;
        double DE;
    }
    public planet_data[] planetlist = new planet_data[8];

    private BluetoothSocket BTSocket;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Last values written to the status views, so the display loop calls setText only when RA, DE
     * or state has changed. setContentView sets these to NaN, which compares unequal to every
     * value, so a freshly inflated layout is filled on the next tick.
     */
    private double prevRA = 0, prevDE = 0, prevST = 0, prevstate = 0;
    private int state = 0; //0=Free, 1=FreeLock, 2=Stop, 3=Track, 4=Point, 5=Move, 6=NoPower, 7=Receiving, 10=DEMO
    private int msg = 0;
    private int param = 0;
    private boolean connection = false;
    /**
     * Set by compareAndSet when a connect attempt starts and cleared when it ends. The display
     * loop calls start_connection every 100 ms while disconnected, and this flag keeps two
     * attempts from running at once.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    private boolean reconnectable = false;
    /**
     * One-shot requests to the display loop. settingsopen makes it fill the settings fields, and
     * settingsclose makes it save the preferences and reconnect; the loop clears each flag after
     * acting on it.
     */
    private boolean settingsopen = false;
    private boolean settingsclose = false;
    /**
     * True while the move or object screens are open. onOptionsItemSelected uses these flags to
     * tell a back press from those screens apart from a back press that leaves the settings.
     */
    private boolean movedisp = false;
    private boolean objectdisp = false;
    private boolean devicedisp = false;
    /**
     * True while the main layout is shown. The display loop updates the status views, and restarts
     * the connection and both worker threads, only while this is set, so opening the settings or
     * the alignment screen pauses those restarts.
     */
    private boolean statusdisp = true;
    /**
     * True while the alignment layout is shown; the display loop then mirrors init_rot into the
     * alignment checkboxes instead of updating the status views.
     */
    private boolean statusalign = false;
    /**
     * Set by the coordinate popup. While cord_display is on, the display loop limits the
     * NumberPicker to 0–89 when cord_Lat is set and to 0–179 when cord_Long is set.
     */
    private boolean cord_display = false;
    private boolean cord_Lat = false;
    private boolean cord_Long = false;
    private boolean sunmsg  = false;
    private boolean hormsg  = false;
    private boolean locmsg  = false;
    private boolean savedscheme;
    private int locparam=0;
    private int sunparam=0;
    /**
     * Latest sky position in arcseconds. The interface thread writes RA and DE; the display loop
     * and the TCP server read them.
     */
    private double DE,RA,ST; //declination, Right Ascension, local Sidereal Time;
    private int speed=3;
    /**
     * Keeps the display thread started in onCreate running. onDestroy clears it, and the thread
     * then unregisters the sensor listener and closes the Bluetooth link on its way out.
     */
    private boolean disp_loop = true;
    private boolean up=false, down=false, left = false, right = false;
    /**
     * Night colors in ARGB: bgcol is the background and butbg the tint given to buttons.
     */
    private int bgcol = 0xffAC000B;
    private int butbg = 0xff99000B;
    /**
     * Background color currently applied. When the settings open, it is compared with defbg to
     * decide whether night view is on.
     */
    private int curbgcol; //current background color
    private int curbgbut;
    private int defbg;
    private int defbut;
    private Drawable def_gb;
    private boolean nightview=false;
    /**
     * Spinner positions of the saved Bluetooth device and the saved launch app, looked up each
     * time the settings lists are built.
     */
    private int devnum = 0;
    private int appnum = 0;
    private int SelectProto=0;
    private boolean stell_ini = false;
    private boolean paused = false;
    protected Context context;
    /**
     * init_state becomes 1 once the alignment screen has been opened; a ':Iga#' reply can also set
     * it. init_rot counts alignment progress: 0 before the first reading, 1 while querying the
     * device, 2 and 3 while checking horizontal and vertical movement, 4 while waiting for a
     * steady position, and 5 when alignment ends. Every do_main call adds one more.
     */
    private int init_state = 0;
    private int init_rot = 0;
    /**
     * Offsets recorded by onBAlign. RA_demo_off and DE_demo_off are added to the position the demo
     * loop derives from the phone's sensors.
     */
    private double RA_offset=0, DE_offset=0;
    private double RA_demo_off=0, DE_demo_off=0;

    /**
     * onCreate replaces this with the loopback address, and leaving the settings replaces it with
     * the host text field. The server in run_starmap binds SERVERPORT on all local addresses
     * whatever this holds.
     */
    public static String SERVERIP = "203.0.113.10";
    /**
     * Default listening port for run_starmap. onCreate replaces it with the saved 'remoteport',
     * and the settings accept only values from 0 to 65535.
     */
    public static int SERVERPORT = 10001;
    public static int SERVERPROTO = 0;
    /**
     * SERVERDEV is the name of the paired Bluetooth device to connect to, matched exactly against
     * getName(). MASTERAPP is the package launched when alignment finishes. Both are saved when
     * the settings close.
     */
    public static String SERVERDEV = "";
    public static String MASTERAPP = "";
    public static int PREVPROTO = 0;

    /**
     * Phone orientation from the rotation-vector sensor, written by MySensorlistener. position[0]
     * and position[1] feed the demo loop, where 1.0 maps to 180 degrees of azimuth and 90 degrees
     * of altitude.
     */
    private float[] position = new float[3];
    private float[] gfac = new float[3];
    private float[] movespeed = new float[3];

    public static String category = ""; // default category

    // object related information (planets + selected object)
    public static String object = ""; // default object
    public static boolean filled = false;
    /**
     * Stays true after the settings spinners are built, so they are filled once per opening.
     * do_settings and a successful Bluetooth enable clear it, which makes the lists rebuild.
     */
    public static boolean devfilled = false;

    /**
     * SharedPreferences file holding the port, device name, launch app, host and alignment switch.
     */
    public static final String PREF_FILE_NAME = "PushTo.ini";  //data file

    /**
     * Receives GPS fixes. The first fix that reports an accuracy sets cords_ok, after which the
     * display loop removes the updates, so cur_loc keeps that one position for the rest of the
     * run. Latitude and longitude arrive in decimal degrees.
     */
    private class MyLocationListener implements LocationListener {
        public void onLocationChanged(Location loc){
            // Fixes without an accuracy value are ignored and leave cords_ok false, so location
            // updates keep coming.
            if (loc.hasAccuracy()) {
                cords_ok = true;
                cur_loc.Latitude = loc.getLatitude();
                cur_loc.Longitude = loc.getLongitude();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }
    protected LocationManager locationManager;       //location manager
    /**
     * Kept in a field so that onDestroy can remove the same listener the display loop registered.
     */
    protected LocationListener locationListener;     //location listener
    /**
     * While true, the display loop asks for GPS updates on every tick. It is cleared once a fix
     * arrives or the request throws.
     */
    private boolean locman_enabled;

    /**
     * Stores the phone's orientation for the demo loop. Gravity events also reach this listener
     * because both sensors are registered with it, but only rotation-vector events change
     * position.
     */
    private class MySensorlistener implements SensorEventListener {

        public final void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        public final void onSensorChanged(SensorEvent event)
        {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // In landscape the first three rotation-vector components are copied as they are,
                // the second with its sign flipped.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    position[0] = event.values[0];  //roll
                    position[1] = -event.values[1];  //pitch
                    position[2] = event.values[2];  //azimuth
                } else {
                    //translate acc to 'landscape' format
                    position[0] = (float) (Math.asin(event.values[1]) / Math.PI);
                    position[1] = (float) (Math.asin(event.values[0]) / Math.PI);
                }
            }

        }

        protected void onResume()
        {
        }

        protected void onPause()
        {
        }
    }

    /**
     * Copies the chosen paired-device name into SERVERDEV. The name reaches the preferences only
     * when the settings are left through the up arrow.
     */
    private class device_spinner implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            SERVERDEV = parent.getItemAtPosition(pos).toString();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Maps the chosen spinner position to a package name through package_list, which the display
     * loop fills in the same order as the app labels.
     */
    private class app_spinner implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            MASTERAPP = package_list.get(pos);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    class location_data {
        double Latitude;
        double Longitude;
    };
    /**
     * Phone location in decimal degrees, set by the GPS listener or the latitude popup. AztoRA and
     * the sidereal time read it, and both fields stay 0 until a value arrives.
     */
    private location_data cur_loc = new location_data();
    private boolean cords_ok = false;

    /////////////////////////////////////////////////////////////////////
    // MAIN
    /////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // acceleration sensors and movement status

        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        gSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        movespeed[0] = 0;
        movespeed[1] = 0;
        movespeed[2] = 0;

        Sensorlistener = new MySensorlistener();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The host is set to loopback at every start rather than read from the preferences.
        SERVERIP = "127.0.0.1";
        // Stored settings with their defaults: port 10001, no device, no launch app, alignment on.
        SERVERPORT = preferences.getInt("remoteport",10001);
        SERVERDEV = preferences.getString("remotedev","");
        MASTERAPP = preferences.getString("masterapp","");
        align_enable = preferences.getBoolean("alignenable",true);




        // curtime is refreshed on every display tick, and warntime when a horizon warning is
        // shown; the message line is cleared 3000 ms after warntime.
        Time curtime = new Time();
        Time warntime = new Time();

        settingsopen = false;



        //locationManager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationListener GPSListener = new MyLocationListener();
        locationListener = GPSListener;
        // Asks for fine location when neither location permission is held. The answer arrives
        // later, so the display loop re-checks the permission on every tick before requesting
        // updates.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // request missing permissions
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},1);
            // re-try
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                boolean GPSstatus = locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
            }
        }
        locman_enabled = true;


        cords_ok = false;

        // get message area ready
        msg_loc = new PopupWindow(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ms_tv = new TextView(this);
        ms_la = new LinearLayout(this);
        ms_la.setOrientation(LinearLayout.VERTICAL);


        // Registration happens before the display thread starts, and that thread unregisters the
        // listener once disp_loop turns false.
        mSensorManager.registerListener(Sensorlistener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(Sensorlistener, gSensor, SensorManager.SENSOR_DELAY_NORMAL);


        cords_ok = false;
        locman_enabled = true;

        // Starts a background connect attempt at once. Until it succeeds, demo stays true and the
        // interface thread feeds the display from the phone's sensors.
        start_connection();
        paused = false;

        // With no saved device name the settings screen opens first, so a paired device can be
        // picked.
        if ("".equals(SERVERDEV)){
            do_settings();
        }

        // Display loop: every 100 ms it posts one update to the UI thread. That update reads the
        // shared fields, refreshes whichever layout is shown, consumes the one-shot flags, and
        // restarts the connection, interface and server threads when they have stopped.
        new Thread(){
            @Override
            public void run() {
                while (disp_loop) {
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // Views are looked up afresh on every tick because setContentView
                            // swaps layouts; views absent from the current layout come back as
                            // null.
                            SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

                            TextView RA_text = (TextView)findViewById(R.id.textView3);
                            TextView DE_text = (TextView)findViewById(R.id.textView4);
                            TextView ST_text = (TextView)findViewById(R.id.textView7);
                            TextView state_text = (TextView)findViewById(R.id.textView8);
                            TextView msg_text = (TextView)findViewById(R.id.textView9);

                            EditText host = (EditText)findViewById(R.id.editText3);
                            EditText port = (EditText)findViewById(R.id.editText4);
                            Button b_col = (Button)findViewById(R.id.button11);
                            Spinner Devices = (Spinner)findViewById(R.id.spinner2);
                            Spinner Apps = (Spinner)findViewById(R.id.spinner3);
                            CheckBox BT_check = (CheckBox)findViewById(R.id.checkBox);
                            CheckBox mv_clw = (CheckBox)findViewById(R.id.checkBox2);
                            CheckBox mv_up = (CheckBox)findViewById(R.id.checkBox3);
                            CheckBox mv_align = (CheckBox)findViewById(R.id.checkBox4);
                            Button b_align = (Button)findViewById(R.id.button2);
                            CheckBox align_en = (CheckBox)findViewById(R.id.checkBox5);
                            CheckBox GPS_state = (CheckBox)findViewById(R.id.checkBox6);



                            curtime.setToNow();

                            // The first reading (init_rot reaching 1) opens the alignment screen.
                            // Setting init_state to 1 keeps it from opening again.
                            if (init_state==0 && init_rot>=1){
                                do_allign();
                                init_state =1;
                            }

                            if (locman_enabled) {
                                // requestLocationUpdates is called again on every tick until a fix
                                // arrives, asking for at most one update per 1000 ms or 500 m. An
                                // exception stops further requests.
                                if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    try {
                                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,500,GPSListener);
                                    }
                                    catch (Exception e1) {
                                        locman_enabled = false;
                                    }
                                }
                                if(!msg_shown  & statusdisp){
                                    msg_shown = true;
                                }
                            }
                            // After the first fix the updates are removed, so cur_loc keeps that
                            // single position.
                            if(cords_ok && locman_enabled){
                                try {locationManager.removeUpdates(GPSListener);} catch (Exception e1){ cords_ok = false;}
                                locman_enabled = false;
                            }

                            // The status views exist only in the main layout, which statusdisp
                            // marks.
                            if (statusdisp) {
                                if (cords_ok){GPS_state.setChecked(true);} else {GPS_state.setChecked(false);}
                                //update of data on screen
                                if (prevRA != RA) {
                                    prevRA = RA;
                                    String RA_string = real_to_hour(RA);
                                    RA_text.setText(RA_string);
                                }
                                if (prevDE != DE) {
                                    prevDE = DE;
                                    String DE_string = real_to_deg(DE);
                                    DE_text.setText(DE_string);
                                }
                                    // Sidereal time changes continuously, so it is redrawn on
                                    // every tick rather than only on change.
                                    String ST_string = real_to_hour(get_local_sidereal());
                                    ST_text.setText(ST_string);
                                // state is an int and prevstate a double; the comparison widens
                                // state, and the NaN left by setContentView forces one redraw.
                                // Codes without a case below keep the old text.
                                if (prevstate != state) {
                                    prevstate = state;
                                    switch (state) {
                                        case 0:
                                            state_text.setText("Free");
                                            break;
                                        case 1:
                                            state_text.setText("FreeLock");
                                            break;
                                        case 2:
                                            state_text.setText("Stop");
                                            break;
                                        case 3:
                                            state_text.setText("Track");
                                            break;
                                        case 4:
                                            state_text.setText("Point");
                                            break;
                                        case 5:
                                            state_text.setText("Move");
                                            break;
                                        case 6:
                                            state_text.setText("NoPower");
                                            break;
                                        case 7:
                                            state_text.setText("Receiving");
                                            break;
                                        case 10:
                                            state_text.setText("DEMO");
                                            break;
                                    }

                                }
                                // Message flags are one-shot: each is cleared after it has updated
                                // the message line.
                                if (sunmsg){
                                    if (sunparam==1) { msg_text.setText("Sun in viewer"); } else {msg_text.setText(""); };
                                    sunmsg = false;
                                }
                                // warntime marks when the horizon warning appeared, which starts
                                // its 3000 ms lifetime.
                                if (hormsg){
                                    msg_text.setText("Below horizon");
                                    warntime.setToNow();
                                    hormsg = false;
                                }
                                if (locmsg){
                                    // locparam 1 marks the coordinates green; any other value
                                    // restores the current background color.
                                    if (locparam==1){
                                       RA_text.setBackgroundColor(Color.GREEN);
                                       DE_text.setBackgroundColor(Color.GREEN);
                                    } else {
                                       RA_text.setBackgroundColor(curbgcol);
                                       DE_text.setBackgroundColor(curbgcol);
                                    }
                                    locmsg = false;
                                }
                                BT_check.setChecked(connection);

                                // While the main layout is shown, every tick retries whatever is
                                // down. start_connection's thread quits at once if a link or an
                                // attempt already exists, and interface_up and map_interface mark
                                // interface and server threads that are already running.
                                if (!connection){
                                    start_connection();
                                }
                                if (!interface_up){
                                    run_intreface();
                                }
                                if (!map_interface){
                                    run_starmap();
                                }


                                // Time.normalize(false) returns milliseconds, so the message line
                                // is cleared 3000 ms after the last horizon warning.
                                if (curtime.normalize(false)>warntime.normalize(false)+3000){
                                    msg_text.setText("");
                                }
                            }

                            if (statusalign){
                                // Each checkbox ticks once init_rot has passed its stage: more
                                // than 2, more than 3, or more than 4.
                                if (mv_clw !=null){mv_clw.setChecked(init_rot>2);}
                                if (mv_up !=null){mv_up.setChecked(init_rot>3);}
                                // With alignment disabled the stages are skipped, and the check
                                // below sees init_rot 5 at once.
                                if (!align_enable){
                                    init_rot = 5;
                                }
                                if (mv_align !=null){mv_align.setChecked(init_rot>4);}
                                if (init_rot>=3 && b_align!=null){b_align.setVisibility(View.VISIBLE);}
                                // At stage 5 the main layout returns and the app chosen as
                                // MASTERAPP is launched. do_main raises init_rot to 6 and clears
                                // statusalign, so this block runs only once.
                                if (init_rot==5){
                                    do_main();
                                    exe_app(findViewById(android.R.id.content));
                                }

                            }

                            // Runs once per opening. It fills the host, port and alignment switch
                            // from the current values and enables the device list; setting
                            // devicedisp then requests that the list be filled.
                            if (settingsopen){
                                Devices.setEnabled(true);
                                devicedisp = true;
                                host.setText(SERVERIP);
                                port.setText(String.valueOf(SERVERPORT));
                                align_en.setChecked(align_enable);
                                // A background other than defbg means night view is on, so the
                                // button offers the day view.
                                if(curbgcol != defbg) {
                                    b_col.setText("Day View");
                                    nightview = true;
                                }
                                settingsopen = false;
                            }
                            // Saves all five settings, then closes and reopens the Bluetooth link
                            // so that a changed device name takes effect.
                            if (settingsclose){
                                settingsclose=false;
                                preferences.edit().putString("remotehost", SERVERIP).apply();
                                preferences.edit().putInt("remoteport", SERVERPORT).apply();
                                preferences.edit().putString("remotedev", SERVERDEV).apply();
                                preferences.edit().putString("masterapp", MASTERAPP).apply();
                                preferences.edit().putBoolean("alignenable", align_enable).apply();
                                close_connection();
                                start_connection();
                            }
                            if (devicedisp && !devfilled){
                                // If Bluetooth is off, the system enable dialog is shown and the
                                // bonded list read below is empty. onActivityResult then clears
                                // devfilled so the lists are rebuilt once Bluetooth is on.
                                if (!mBluetoothAdapter.isEnabled()) {
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBtIntent, 1);  // onActivityResult lists the devices once it is on
                                }
                                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                                List<String> devNames = new ArrayList<String>();
                                int n=0;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice device : pairedDevices) {
                                        String devname = device.getName();
                                        devNames.add(devname);
                                        // devnum records the position of the saved device. With no
                                        // match it keeps its previous value, which is 0 at first.
                                        if (devname.equals(SERVERDEV)){
                                            devnum=n;
                                        }
                                        n++;
                                    }
                                }
                                ArrayAdapter<String> DevAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_spinner_item,devNames);
                                DevAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                //set the spinners adapter to the previously created one.
                                Devices.setAdapter(DevAdapter);
                                Devices.setOnItemSelectedListener(new device_spinner());
                                devfilled = true;

                                Devices.setSelection(devnum);
                                final PackageManager pm = getPackageManager();
                                List<String> appNames = new ArrayList<String>();
                                // Apps are sorted by display label, and package_list is filled in
                                // the same order as appNames, so a spinner position maps to the
                                // right package in app_spinner.
                                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                                package_list.clear();
                                for (ApplicationInfo packageInfo : packages) {
                                    appNames.add(packageInfo.loadLabel(pm).toString());
                                    package_list.add(packageInfo.packageName);
                                }
                                ArrayAdapter<String> AppAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_spinner_item,appNames);
                                AppAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                Apps.setAdapter(AppAdapter);
                                Apps.setOnItemSelectedListener(new app_spinner());
                                // indexOf returns -1 when the saved package is not installed or
                                // none has been saved.
                                appnum = package_list.indexOf(MASTERAPP);

                                Apps.setSelection(appnum);

                            }

                           if (cord_display) {
                               // Deg is null until the coordinate popup has been opened.
                               if (cord_Lat && Deg != null) {
                                   Deg.setMaxValue(89);
                                   Deg.setMinValue(0);
                               }
                               if (cord_Long) {
                                   Deg.setMaxValue(179);
                                   Deg.setMinValue(0);
                               }
                           }
                        }
                    });

                    // This sleep sets the loop's tick of roughly 100 ms; the UI work itself is
                    // only posted, not waited for.
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    }
                // Reached after onDestroy clears disp_loop: the sensors are released and the
                // Bluetooth link is closed from this thread.
                mSensorManager.unregisterListener(Sensorlistener);
                paused = true;
                close_connection();
            }
        }.start();


        // The app-indexing client is built here so that it exists before onStart uses it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }



    @Override
    protected void onDestroy(){
        super.onDestroy();
        disp_loop = false;  // the display loop unregisters the sensors as it ends
        locman_enabled = false;  // a tick still queued asks for no more locations
        // Stops GPS updates in case no fix arrived before the screen was closed.
        locationManager.removeUpdates(locationListener);
        close_connection();
    }

    private int getbgcolor(ColorDrawable def_gb) {
        int bg_col;
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        bg_col = bitmap.getPixel(0, 0);
        bitmap.recycle();
        return bg_col;
    }

    /**
     * Returns local sidereal time in arcseconds, from 0 to 1296000. The day count since 1970 is
     * shifted by 10957.5 days and by the longitude as a fraction of a day (90 degrees east adds
     * 0.25). It is then turned into hours by the linear formula and into arcseconds at 15 × 3600
     * per hour. Example: a shifted count of 0 gives 18.697374558 hours, about 1009658.2
     * arcseconds. The ×10 before the modulo and the ÷10 after cancel, leaving arcseconds.
     */
    private double get_local_sidereal() {
        double epoch_off = 10957.5;
        double epoch = ((double)System.currentTimeMillis())/(1000*60*60*24); //days since 1970
        epoch = epoch - epoch_off + (cur_loc.Longitude/360);
        double ret = (18.697374558+24.06570982441908 * epoch) * 15 * 60 * 60 * 10;
        double retsec = ret % (360 * 60 * 60 * 10);
        return retsec/10;
    }

    private planet_data getobject(String object) {
        boolean stop = false;
        int n = 0;

        while (stop==false) {
            if (planetlist[n].name.equalsIgnoreCase(object))
            {
                stop = true;
            }
            if (n>=7) {stop = true;}
            n++;
        }
        n--;
        return(planetlist[n]);
    }

    /**
     * Writes str as single bytes, followed by a 0 byte, into the caller's array and returns that
     * same array, so wrstr1 and wrstr in the interface thread always refer to one buffer. The
     * array must be longer than str. Bytes after the 0 keep older content: ':Iga#' followed by
     * 'DRQ' leaves 'DRQ', 0, '#'.
     */
    private byte[] fill_buffer(byte[] buffer, String str){
        int n;
        for (n=0; n<str.length();n++) {
            buffer[n] = (byte)str.charAt(n);
        }
        buffer[n] = 0;
        return buffer;
    }

    /**
     * Reads size bytes from pos as decimal digits, skipping spaces, so ' 42' and '042' both give
     * 42. Each digit is its byte value minus 48, the code of '0'.
     */
    private int getval(byte[] buffer, int pos, int size){
        int n, val = 0;

        for (n=pos; n<pos+size;n++){
            if (buffer[n]!=32) {
              val = val*10 + (buffer[n]-48);
            }
        }
        return val;
    }

    /**
     * Each call starts a thread, and the caller never waits for it. The thread tries the saved
     * device only if no link is up and no other attempt is running. While it tries, demo is true
     * and state shows 10. Success sets connection and reconnectable, clears demo (which ends the
     * interface thread's demo loop) and sets state to 0.
     */
    protected void start_connection() {

        Thread tr;
        tr = new Thread() {
            @Override
            public void run() {
                if (connection == false && connecting.compareAndSet(false, true)) {
                    demo = true;
                    state = 10;
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                        for (BluetoothDevice device : pairedDevices) {
                            if (device.getName().equals(SERVERDEV)) {
                                int lpcnt = 0;
                                // Up to three tries per matching device. Each try creates a fresh
                                // RFCOMM socket with the serial UUID and pauses 100 ms before
                                // connecting.
                                while (connection == false && lpcnt < 3) {
                                    try {
                                        BTSocket = device.createRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
                                        lpcnt++;
                                        sleep(100);
                                        BTSocket.connect();
                                        // The streams are assigned before connection is set, and
                                        // the interface thread uses them only while connection is
                                        // true.
                                        data = BTSocket.getInputStream();
                                        cmd = BTSocket.getOutputStream();
                                        connection = true;
                                        reconnectable = true;
                                        demo = false;
                                        state = 0;

                                    } catch (IOException e) {
                                        // A failed socket is closed and dropped, and demo goes
                                        // back to true so the sensor-driven display continues.
                                        try {
                                            BTSocket.close();
                                            BTSocket = null;
                                            demo = true;
                                        } catch (IOException e1) {
                                        }
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        }

                    // Cleared when the attempt ends, whether connected or not, so a later display
                    // tick may try again.
                    connecting.set(false);
                }
            }
        };
        tr.start();

    }

    /**
     * Set while no Bluetooth device is feeding data. The interface thread's demo loop runs as long
     * as it holds, and a successful connect clears it.
     */
    boolean demo = true;
    int disp_rotation = 0;
    /**
     * Set when run_intreface starts its thread and cleared when that thread finishes. Both the set
     * and the check happen on the UI thread, so the display loop starts at most one interface
     * thread.
     */
    boolean interface_up = false;
    /**
     * Starts the thread that talks to the device. While connected, it writes a command every 100
     * ms, parses the reply into Az and Alt, runs the alignment stages through init_rot, and
     * converts the position to RA and DE. Once the link is down it falls into the demo loop, and
     * when that ends the thread exits so the display loop can start a fresh one.
     */
    protected void run_intreface() {

        interface_up = true;
        Thread tr;
        tr = new Thread() {
             @Override
            public void run() {
                double startMillis = System.currentTimeMillis();
                // Movement threshold in arcseconds (1000, about 0.28 degrees) that the summed
                // movement must pass before a direction is reported to the device.
                final int MOVE_PER_LOOP = 1000;
                byte[] buffer = new byte[128];
                byte[] wrstr = new byte[128];

                int received;
                int len = 0;
                boolean End_OK;
                int init_request_count=0;
                double Az,Alt,init_az = 0,init_alt = 0,azmv = 0,altmv = 0,Az_p=0,Alt_p=0;
                boolean swap_acc=false;
                byte[] wrstr1;
                Az = 0;
                Alt = 0;

                // DRQ is the default poll. The command stays in wrstr through the read so the
                // reply can be matched to it, and the next command is chosen only afterward.
                wrstr1 = fill_buffer(wrstr, "DRQ");
                len = 3;
                int count=0;
                // Ends when close_connection clears connection or a stream call throws. If the
                // link never came up, the thread goes straight to the demo loop.
                while (connection == true)  {
                    try {
                        if (connection) {
                            cmd.write(wrstr1, 0, len);
                        }

                        // Reads only when bytes are waiting, so a pass without data still sends
                        // the next command and sleeps.
                        if (data.available()>0){
                            End_OK = false;
                            received =0;
                            if (connection) {
                                // One read call takes whatever has arrived, up to 128 bytes, so a
                                // reply split across reads is seen in pieces.
                                received = data.read(buffer);
                            }
                            /* status format: "RA<10 digits>,DE<10 digits>", values scaled by 2^24 per full circle */
                            if(buffer[0] == 'R' && buffer[1] == 'A' && buffer[12] == ',' && buffer[13] == 'D' && buffer[14] == 'E'){
                                    // The first value goes to Az and the second to Alt, each as a
                                    // fraction of 2^24 per full circle: 8388608 gives 648000
                                    // arcseconds, which is half a turn.
                                    Az=getval(buffer,2,10);
                                    Az = Az/Math.pow(2,24)*1296000;
                                    Alt=getval(buffer,15,10);
                                    Alt = Alt/Math.pow(2, 24)*1296000;
                                    state=7;  //mirror to receiving status
                                    // Altitudes past half a circle are read as negative: 16777215
                                    // gives about 1295999.9, which becomes about -0.08.
                                    if (Alt > 648000) {
                                        Alt = Alt - 1296000;
                                    }

                                 /* check for movement during first few rounds */
                                 if (init_rot==0)
                                    {
                                        // The first reading becomes the movement baseline and
                                        // moves the alignment to stage 1.
                                        Az_p = Az; Alt_p = Alt; init_az = Az; init_alt = Alt;
                                        init_rot++;
                                    }
                                    // azmv and altmv sum the change since the previous raw
                                    // reading, taken before offsets, so the alignment checks see
                                    // net movement.
                                    azmv += Az-Az_p; altmv += Alt-Alt_p;
                                    Az_p = Az; Alt_p = Alt;

                                    if (align_set) { //a single time cycle to correct viewer to device
                                         // The current raw reading is mapped to Az 648000 and Alt
                                         // 0, and later readings are shifted by the same amounts.
                                         Az_offset = 648000-Az;
                                         Alt_offset = 0-Alt;
                                         align_set = false;
                                    }

                                    Az = Az + Az_offset;
                                    // Wraps Az into 0 to 1296000 and Alt into -648000 to 648000
                                    // after the offsets are added.
                                    while (Az > 1296000) {Az = Az - 1296000;}
                                    while (Az < 0) {Az = Az + 1296000;}
                                    Alt = Alt + Alt_offset;
                                    while (Alt > 648000) {Alt = Alt - 1296000;}
                                    while (Alt < -648000) {Alt = Alt + 1296000;}

                                    // Latitude goes in as arcseconds, and the result holds RA and
                                    // DE in arcseconds.
                                    double[] Radec = AztoRA(Az,Alt,(cur_loc.Latitude*60*60));
                                    RA = Radec[0];
                                    DE = Radec[1];
                                }

                            // check what came back from device:
                            if (received>0) { if(buffer[received-1] == '#') { End_OK = true;} }

                            //read responses back
                            if(wrstr1[0] == ':' && End_OK) {
                                // The reply is matched against the command sent on this pass,
                                // still held in wrstr1, and only when the reply ends with '#'.
                                if(wrstr1[1] == 'G' ) {
                                    if(wrstr1[2] == 'Z'){
                                            // A ':GZ' reply is read as degrees at bytes 0–2 and
                                            // minutes at bytes 4–5, plus seconds at bytes 7–8 when
                                            // byte 6 is an apostrophe: "123*45'06#" gives 445506
                                            // arcseconds.
                                            Az = getval(buffer,0,3)*60*60+getval(buffer,4,2)*60;
                                            if(buffer[6] == '\''){ Az = Az + getval(buffer,7,2);}
                                            }
                                }
                                if(wrstr1[1] == 'I' ) {
                                    if(wrstr1[2] == 'g'){
                                            if(wrstr1[3] == 'a'){
                                                    // Reply to ':Iga#'. The first byte's digit sets
                                                    // init_state. A '1' in the third byte jumps straight
                                                    // to stage 4, with the current position as the
                                                    // baseline; otherwise the stage advances by one.
                                                    init_state=Character.digit((char)buffer[0], 10);
                                                    if (buffer[2] == '1') {
                                                        init_rot=4;
                                                        init_az = Az;
                                                        init_alt = Alt;
                                                    }
                                                    else {
                                                        init_rot++;
                                                    }
                                             }
                                            }
                                    // A '#' answer to a ':Ish…#' or ':Isv…#' report advances the
                                    // alignment stage.
                                    if(wrstr1[2] == 's'){
                                            if(wrstr1[3] == 'h' || wrstr1[3] == 'v'){
                                                if (buffer[0] == '#') {
                                                    init_rot++;
                                                }
                                            }
                                            // A '#' answer to ':Iss#' swaps the two movement sums
                                            // once. swap_acc then blocks both further swaps and
                                            // further ':Iss#' requests.
                                            if(wrstr1[3] == 's'){
                                                if (buffer[0] == '#') {
                                                    if (!swap_acc) {
                                                        swap_acc = true;
                                                        double tmpmv = azmv;
                                                        azmv = altmv;
                                                        altmv = tmpmv;
                                                    }
                                                }
                                            }
                                        }
                                 }
                            }
                        }
                            // Same handling for the 'Az…,El…' reply. This block sits outside the
                            // available() check, so every pass re-parses whatever the buffer last
                            // held; because Az_p already equals that reading, the movement sums do
                            // not change.
                            if (buffer[0] == 'A' && buffer[1] == 'z'  && buffer[12] == ',' && buffer[13] == 'E'  && buffer[14] == 'l'){
                                    Az=getval(buffer,2,10);
                                    Az = Az/Math.pow(2,24)*1296000;
                                    Alt=getval(buffer,15,10);
                                    Alt = Alt/Math.pow(2, 24)*1296000;
                                    state=7;  //mirror to receiving status
                                    if (Alt > 648000) {
                                        Alt = Alt - 1296000;
                                    }

                                    /* check for movement during first few rounds */
                                    if (init_rot==0)
                                    {
                                        Az_p = Az; Alt_p = Alt; init_az = Az; init_alt = Alt;
                                        init_rot++;
                                    }
                                    azmv += Az-Az_p; altmv += Alt-Alt_p;
                                    Az_p = Az; Alt_p = Alt;

                                    if (align_set) { //a single time cycle to correct viewer to device
                                        Az_offset = 648000-Az;
                                        Alt_offset = 0-Alt;
                                        align_set = false;
                                    }

                                    Az = Az + Az_offset;
                                    while (Az > 1296000) {Az = Az - 1296000;}
                                    while (Az < 0) {Az = Az + 1296000;}
                                    Alt = Alt + Alt_offset;
                                    while (Alt > 648000) {Alt = Alt - 1296000;}
                                    while (Alt < -648000) {Alt = Alt + 1296000;}

                                    double[] Radec = AztoRA(Az,Alt,(cur_loc.Latitude*60*60));
                                    RA = Radec[0];
                                    DE = Radec[1];

                            }
                            // The default poll is set first; the stage checks below may replace
                            // it.
                            wrstr1 = fill_buffer(wrstr,"DRQ");
                            len = 3;

                            // Stage 1 sends ':Iga#' on up to ten passes. If no reply has moved the
                            // stage by then, it moves to 2 on its own.
                            if (init_rot==1){
                              if (init_request_count<10) {
                                  init_request_count++;
                                  wrstr1 = fill_buffer(wrstr,":Iga#");
                                  len = 5;
                              }
                              else {
                                  init_rot++;
                                }

                            }
                            else
                            {
                              if (init_rot==2){
                                  // Stage 2 reports the sign of the summed azimuth movement once
                                  // it passes the threshold: ':Ish0#' for positive, ':Ish1#' for
                                  // negative. Altitude movement past the threshold sends ':Iss#'
                                  // instead, which wins when both apply because it is set last.
                                  if (Math.abs(azmv)>MOVE_PER_LOOP) {
                                      if (azmv>0){
                                        wrstr1 = fill_buffer(wrstr,":Ish0#");
                                      }
                                      else { wrstr1 = fill_buffer(wrstr,":Ish1#"); }
                                      len = 6;
                                  }
                                  if (Math.abs(altmv)>MOVE_PER_LOOP  && !swap_acc) {
                                      wrstr1 = fill_buffer(wrstr,":Iss#");
                                      len = 5;
                                  }
                              }
                              else
                              {
                                // Stage 3 does the same for altitude with ':Isv0#' or ':Isv1#'. It
                                // also moves the baseline to the current position on every pass,
                                // so stage 4 measures steadiness from the last reading of stage 3.
                                if (init_rot==3){
                                      if (Math.abs(altmv)>MOVE_PER_LOOP) {
                                          if (altmv>0){
                                            wrstr1 = fill_buffer(wrstr,":Isv0#");
                                          }
                                          else {wrstr1 = fill_buffer(wrstr,":Isv1#");}
                                          len=6;
                                      }
                                      init_az = Az;
                                      init_alt = Alt;
                                   }
                                   else {
                                    // Stage 4 counts passes where the position stayed within 100
                                    // arcseconds of the baseline and a GPS fix exists; any other
                                    // pass resets the count.
                                    if (init_rot==4){
                                          //check for stability and current location

                                          if ((Az-init_az)<100 && (Alt-init_alt)<100 && cords_ok) { count++; } else { count=0; };
                                     }
                                }
                              }
                            }
                            // Sets the poll rate: one command per 100 ms plus the time spent
                            // reading and parsing.
                            sleep(100);
                    } catch (IOException e) {
                        // A stream error ends the link, and break leaves the poll loop. The demo
                        // loop then runs only if demo is set; otherwise the thread ends and
                        // interface_up is cleared.
                        close_connection();
                        break;
                    } catch (InterruptedException e) {
                    }
                }
                 // Demo loop: ten times a second, the phone's orientation is converted as if it
                 // were a device reading, and the offsets from onBAlign are added. It stops when a
                 // connect clears demo.
                 while (demo) {
                     double Az_demo, Alt_demo;
                     // position[0] of 0.5 gives 324000 arcseconds (90 degrees) of azimuth;
                     // position[1] of 0.5 gives 162000 arcseconds (45 degrees) of altitude.
                     Az_demo = position[0]*180*60*60;
                     Alt_demo = position[1]*90*60*60;
                     double[] Radec = AztoRA(Az_demo,Alt_demo,(cur_loc.Latitude*60*60));
                     RA = Radec[0]+RA_demo_off;
                     DE = Radec[1]+DE_demo_off;
                     try {
                         sleep(100);
                     } catch (InterruptedException e) {
                     }
                     state = 10;
                 }
                try {sleep(1);} catch (InterruptedException e) {}
                // Lets the display loop start a new interface thread, which polls the device if a
                // connection has come up in the meantime.
                interface_up = false;
            }
        };
        tr.start();


    }

    /**
     * Starts a thread, when none is marked running, that listens on SERVERPORT and serves one TCP
     * client until it disconnects or a write fails. It then closes both sockets and clears
     * map_interface, so the display loop opens a new listener. In each round it reads up to 128
     * bytes, scans them for a binary position request, an ACK byte or colon commands, builds one
     * reply in buffer and writes it.
     */
    protected void run_starmap() {
     if (!map_interface) {
      Thread tr;
      tr = new Thread() {
        @Override
        public void run() {
            map_interface = true;
            byte[] buffer = new byte[128];

            int read_len = 0;
            int write_len = 0;
            int n;
            boolean write_data = false;
            long RAi, DEi;
            ServerSocket serv = null;
            OutputStream stell_data=null;
            InputStream stell_rcv = null;
            try {
                // If the port cannot be bound, serv stays null, the loop below is skipped and
                // map_interface is cleared, so the display loop retries about 100 ms later.
                serv = new ServerSocket(SERVERPORT);
                stell_ini=true;
            }  catch (IOException e) {}
            boolean stell_conn=false;
            Socket stell = null;
            try {
                // accept blocks this thread until a client connects, and each listener serves only
                // that one client.
                if (stell_conn == false && serv!=null) {
                    stell = serv.accept();
                    stell_data = stell.getOutputStream();
                    stell_rcv = stell.getInputStream();
                    stell_conn=true;
                };
            }  catch (IOException e) {}
            int cur_date;

            while (stell_conn) {
                // reply buffer may have been replaced by a shorter one in the previous round
                if (buffer.length < 128) {
                    buffer = new byte[128];
                }
                // extra room so that commands starting near the end of the read are followed by zeros
                byte[] instr = new byte[128 + 16];
                try {
                    // read returns -1 when the client closes, which ends the loop after this
                    // round. That last round scans only zeros and writes nothing new.
                    read_len = stell_rcv.read(instr, 0, 128);
                    if (read_len==-1) { stell_conn=false;}
                } catch (IOException e) {
                    stell_conn=false;
                };

                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The scan looks for a command start at each byte, and setting n to 128 ends it
                // after the first match. Branches that leave n alone keep scanning, so a later
                // command in the same read can replace their reply.
                for (n=0;n<128;n++){

                    // A read starting with byte 0x14 gets the 24-byte binary reply. The test is on
                    // instr[0], not instr[n], so the same reply is rebuilt for every n.
                    if (instr[0] == 0x14) {
                                long full_circle = (long)Math.pow(2,32);
                                // Angles become 32-bit fractions of a circle: RA 324000 (6 hours)
                                // gives 2^30. A negative DE gives a negative long whose low four
                                // bytes are its two's-complement form, so -324000 is sent as the
                                // bytes 00 00 00 C0.
                                RAi = (long)((RA/1296000)*full_circle);
                                DEi = (long)((DE/1296000)*full_circle);
                                buffer[0]=0x18;
                                buffer[1]=0;
                                buffer[2]=0;
                                buffer[3]=0;
                                // RA goes little-endian into bytes 12–15 and DE into bytes 16–19;
                                // bytes 4–11 are not written here.
                                buffer[12]= (byte)(RAi & 255L);
                                buffer[13]= (byte)((RAi>>8) & 255L);
                                buffer[14]= (byte)((RAi>>16) & 255L);
                                buffer[15]= (byte)((RAi>>24) & 255L);
                                buffer[16]= (byte)(DEi & 255L);
                                buffer[17]= (byte)((DEi>>8) & 255L);
                                buffer[18]= (byte)((DEi>>16) & 255L);
                                buffer[19]= (byte)((DEi>>24) & 255L);
                                buffer[20]=0;
                                buffer[21]=0;
                                buffer[22]=0;
                                buffer[23]=0;
                                write_data = true;
                                write_len = 24;
                    }  else {

                        // A 0x06 byte is answered with 'P' and ends the scan.
                        if (instr[n]==6) {
                            n=128;
                            buffer[0] = (byte)'P';
                            write_len = 1;
                            write_data = true;
                        }
                        else
                        {
                            if (instr[n]==':'){
                                if (instr[n + 1] == 'G') {

                                    // ':G?#' queries, where the letter at n+2 chooses the value
                                    // and the '#' at n+3 must be present.
                                    if (instr[n + 3] == '#') {
                                        if (instr[n + 2] == 'R') {
                                            // The helper returns a new 128-byte array that
                                            // replaces buffer. The reply is 'HH:MM:SS#', so RA
                                            // 648000 gives '12:00:00#'.
                                            buffer = real_to_LX_hour(RA);
                                            buffer[8] = (byte) '#';
                                            write_len = 9;
                                            write_data = true;
                                            n = 128;
                                        } else {
                                            if (instr[n + 2] == 'D') {
                                                // Reply 'sDD*MM'SS#' for declination: DE -163800
                                                // gives "-45*30'00#".
                                                buffer = real_to_LX_deg(DE);
                                                buffer[9] = (byte) '#';
                                                write_len = 10;
                                                write_data = true;
                                                n = 128;
                                            } else {
                                                if (instr[n + 2] == 'C') {
                                                    //MM/DD/YY datestamp - True
                                                    cur_date = Calendar.getInstance().get(Calendar.MONTH) + 1;
                                                    // Month, day and two-digit year, each written as two
                                                    // digits by strwritebuf into the existing buffer.
                                                    buffer = strwritebuf(buffer, 0, 2, cur_date);
                                                    buffer[2] = (byte) '/';
                                                    cur_date = Calendar.getInstance().get(Calendar.DATE);
                                                    buffer = strwritebuf(buffer, 3, 2, cur_date);
                                                    buffer[5] = (byte) '/';
                                                    cur_date = Calendar.getInstance().get(Calendar.YEAR) % 100;
                                                    buffer = strwritebuf(buffer, 6, 2, cur_date);
                                                    buffer[8] = (byte) '#';
                                                    write_len = 9;
                                                    write_data = true;
                                                    n = 128;
                                                } else {
                                                    if (instr[n + 2] == 'L') {
                                                        //HH:MM:SS - True
                                                        Date cur_date1 = Calendar.getInstance().getTime();
                                                        // Local hour, minute and second from the phone's
                                                        // clock, two digits each.
                                                        buffer = strwritebuf(buffer, 0, 2, cur_date1.getHours());
                                                        buffer[2] = (byte) ':';
                                                        buffer = strwritebuf(buffer, 3, 2, cur_date1.getMinutes());
                                                        buffer[5] = (byte) ':';
                                                        buffer = strwritebuf(buffer, 6, 2, cur_date1.getSeconds());
                                                        buffer[8] = (byte) '#';
                                                        write_len = 9;
                                                        write_data = true;
                                                        n = 128;
                                                    } else {
                                                        // ':GW#' gets a fixed four-byte reply. The smaller
                                                        // array replaces buffer until the check at the top
                                                        // of the loop restores a 128-byte one.
                                                        if (instr[n + 2] == 'W') {
                                                            //PT1# - True
                                                            byte[] b = new byte[4];
                                                            b[0] = (byte) 'P';
                                                            b[1] = (byte) 'T';
                                                            b[2] = (byte) '1';
                                                            b[3] = (byte) '#';
                                                            buffer = b;
                                                            write_len = 4;
                                                            write_data = true;
                                                        } else {
                                                            if (instr[n + 2] == 'G') {
                                                                //-+0# - negated local time difference in whole hours
                                                                int cur_TZ;
                                                                double cur_TZ2,cur_offs;
                                                                // Both offsets are ints divided in integer
                                                                // arithmetic before widening, so only whole hours
                                                                // count. A +5:30 zone with no DST gives 5, sent
                                                                // negated as '-05#'; a +1 zone with one hour of DST
                                                                // gives '-02#'.
                                                                cur_offs = Calendar.getInstance().get(Calendar.DST_OFFSET) / 3600000;
                                                                cur_TZ2 = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 3600000 + cur_offs;
                                                                cur_TZ = (int) -cur_TZ2;
                                                                buffer[0] = '+';
                                                                if (cur_TZ < 0) { buffer[0] = '-';}
                                                                buffer = strwritebuf(buffer, 1, 2, Math.abs(cur_TZ));
                                                                buffer[3] = '#';
                                                                write_len = 4;
                                                                write_data = true;
                                                            } else {
                                                                // Longitude is sent negated as 'sDDD*MM#': 4.5
                                                                // degrees east becomes -16200 arcseconds and
                                                                // '-004*30#'.
                                                                if (instr[n + 2] == 'g') {
                                                                    //-longitude - True
                                                                    buffer = real_to_LX_deg3(-cur_loc.Longitude * 60 * 60);
                                                                    buffer[7] = (byte) '#';
                                                                    write_len = 8;
                                                                    write_data = true;
                                                                } else {
                                                                    // Latitude is sent as 'sDD*MM#'. The '#' overwrites
                                                                    // the apostrophe the helper placed at index 6, so
                                                                    // 52.25 degrees gives '+52*15#'.
                                                                    if (instr[n + 2] == 't') {
                                                                        //+latitude - True
                                                                        buffer = real_to_LX_deg(cur_loc.Latitude * 60 * 60);
                                                                        buffer[6] = (byte) '#';
                                                                        write_len = 7;
                                                                        write_data = true;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else if (instr[n + 2] == 'V' && instr[n + 4] == '#') {
                                        // ':GVP#' gets a fixed eight-byte name reply.
                                        if (instr[n + 3] == 'P') {
                                            //Telescope Name#
                                            //FreeGo2#
                                            byte[] b = new byte[8];
                                            b[0] = (byte) 'F';
                                            b[1] = (byte) 'r';
                                            b[2] = (byte) 'e';
                                            b[3] = (byte) 'e';
                                            b[4] = (byte) 'G';
                                            b[5] = (byte) 'o';
                                            b[6] = (byte) '2';
                                            b[7] = (byte) '#';
                                            buffer = b;
                                            write_len = 8;
                                            write_data = true;
                                        } else {
                                            // ':GVN#' gets a fixed five-byte reply.
                                            if (instr[n + 3] == 'N') {
                                                byte[] b = new byte[5];
                                                b[0] = (byte) '0';
                                                b[1] = (byte) '1';
                                                b[2] = (byte) '.';
                                                b[3] = (byte) '3';
                                                b[4] = (byte) '#';
                                                buffer = b;
                                                write_len = 5;
                                                write_data = true;
                                            } else {
                                                // ':GVD#' and ':GVT#' each get a fixed twelve-byte
                                                // reply.
                                                if (instr[n + 3] == 'D') {
                                                    //Firmware Date# (build date in MMM DD YYYY format)
                                                    byte[] b = new byte[12];
                                                    b[0] = (byte) 'j';
                                                    b[1] = (byte) 'a';
                                                    b[2] = (byte) 'n';
                                                    b[3] = (byte) ' ';
                                                    b[4] = (byte) '0';
                                                    b[5] = (byte) '1';
                                                    b[6] = (byte) ' ';
                                                    b[7] = (byte) '2';
                                                    b[8] = (byte) '0';
                                                    b[9] = (byte) '2';
                                                    b[10] = (byte) '1';
                                                    b[11] = (byte) '#';
                                                    buffer = b;
                                                    write_len = 12;
                                                    write_data = true;
                                                } else {
                                                    if (instr[n + 3] == 'T') {
                                                        byte[] b = new byte[12];
                                                        b[0] = (byte) 'j';
                                                        b[1] = (byte) 'u';
                                                        b[2] = (byte) 'l';
                                                        b[3] = (byte) ' ';
                                                        b[4] = (byte) '0';
                                                        b[5] = (byte) '1';
                                                        b[6] = (byte) ' ';
                                                        b[7] = (byte) '2';
                                                        b[8] = (byte) '0';
                                                        b[9] = (byte) '2';
                                                        b[10] = (byte) '1';
                                                        b[11] = (byte) '#';
                                                        buffer = b;
                                                        write_len = 12;
                                                        write_data = true;
                                                    }
                                                }
                                            }
                                        }

                                    }
                                } else {
                                    // ':D#' is answered with a single '#'.
                                    if (instr[n + 1] == 'D' && instr[n + 2] == '#') {
                                        buffer[0] = 0x7c;  //char 124 synched
                                        buffer[0] = '#';
                                        write_len = 1;
                                        write_data = true;
                                    } else {
                                        // Set commands are acknowledged with '1' once the closing
                                        // '#' sits at the offset their format needs. The values
                                        // sent are not stored.
                                        if (instr[n + 1] == 'S') {
                                            if (instr[n + 2] == 't') {
                                                if (instr[n + 9] == '#') {
                                                    //Examine latitude:	:St+30*35# -> 1
                                                    buffer[0] = '1';
                                                    write_len = 1;
                                                    write_data = true;
                                                }
                                            }
                                            if (instr[n + 2] == 'g') {
                                                if (instr[n + 9] == '#') {
                                                    // Set site longitude -> 1
                                                    buffer[0] = '1';
                                                    write_len = 1;
                                                    write_data = true;
                                                }
                                            }
                                            if (instr[n + 2] == 'd') {
                                                if (instr[n + 12] == '#') {
                                                    //Set local date :Sdmm/dd/yy# -> 1
                                                    buffer[0] = '1';
                                                    write_len = 1;
                                                    write_data = true;
                                                }
                                            }
                                            if (instr[n + 2] == 'r') {
                                                if (instr[n + 11] == '#') {
                                                    //Set local time :Srhh:mm:ss# -> 1
                                                    buffer[0] = '1';
                                                    write_len = 1;
                                                    write_data = true;
                                                }
                                            }
                                            if (instr[n + 2] == 'G') {
                                                if (instr[n + 8] == '#') {
                                                    //Set GMT :SG sHH# -> 1
                                                    buffer[0] = '1';
                                                    write_len = 1;
                                                    write_data = true;
                                                }
                                            }
                                        } else {
                                            // ':CM#' is acknowledged with '#'.
                                            if (instr[n + 1] == 'C') {
                                                if (instr[n + 2] == 'M' && instr[n + 3] == '#') {
                                                    //Starsync :CM#
                                                    buffer[0] = (byte) '#';
                                                    write_len = 1;
                                                    write_data = true;
                                                }
                                            } else {
                                                // ':MS#' is answered with a single zero byte.
                                                if (instr[n + 1] == 'M' && instr[n + 2] == 'S' && instr[n + 3] == '#') {
                                                    //MS, start move
                                                    buffer[0] = 0;
                                                    write_len = 1;
                                                    write_data = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                         }
                    }
                }
                // At most one reply is written per round. write_data is cleared only after a
                // successful write, and a failed write ends the session.
                if (write_data) {
                    try {
                        stell_data.write(buffer, 0, write_len);
                        write_data = false;
                    } catch (IOException e) {
                        stell_conn = false;
                    };
                }
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            // The listener is closed as well, so the next client reaches a new listener that the
            // display loop starts on the same port.
            try {
             if (stell!=null) { stell.close(); }
             if (stell_ini && serv!=null) { serv.close(); }
             stell_ini = false;
            }
            catch (IOException e){
              e.printStackTrace();
            }

            map_interface = false;
        }
      };
      tr.start();
    }
    }


    private byte[] str_to_ar(String str){
        int n;
        byte[] buf = new byte[128];
        for (n=0;n<8;n++)
        {
          buf[n] = (byte)str.charAt(n);
            if (n==2||n==4) {buf[n] = (byte)':'; };
        }
        return buf;
    }

    /**
     * Package names in the same order as the app spinner's labels, cleared and refilled each time
     * the settings lists are built.
     */
    public static List<String> package_list = new ArrayList<String>();

    /** Called when the user clicks the app Button */
    public void exe_app(View view) {
        // MASTERAPP is empty when no app has been chosen.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(MASTERAPP);
        if (launchIntent != null) {
            startActivity(launchIntent);//null pointer check in case package name was not found
        }
    }

    /**
     * Converts an azimuth and altitude in arcseconds, at a latitude also in arcseconds, into {RA,
     * DE} in arcseconds for the current sidereal time. The local DE hides the field, so the field
     * is not changed here. Example: Az 0 and Alt 324000 (straight up) at latitude 0 give DE 0 and,
     * after the clamp below, an hour angle near 0, so RA comes out close to the sidereal time.
     */
    double[]  AztoRA(double Az, double Alt,double lat){
        /****
         Conversion represents the AZ Alt from current location to RA Dec for current time
         ****/
        double retvals[] = new double[2];
        double inputrange = 1296000;
        double DE;
        double LST;
        LST = get_local_sidereal();
        // Converts arcseconds to radians, with 1296000 mapping to 2π.
        Alt = Alt/inputrange*Math.PI*2;
        Az = Az/inputrange*Math.PI*2;
        lat = lat/inputrange*Math.PI*2;

        //Decl in radians
        DE = Math.asin(Math.sin(lat)*Math.sin(Alt)+Math.cos(lat)*Math.cos(Alt)*Math.cos(Az));
        // DE stays in radians for the hour-angle formula; the stored copy is back in arcseconds,
        // within ±324000.
        retvals[1] = DE/Math.PI*(inputrange/2);

        //compute hour angle
        double cosh = (Math.sin(Alt) - (Math.sin(lat)*Math.sin(DE)))/(Math.cos(lat)*Math.cos(DE));
        // acos range is -1 to +1 - reduce range if exceeded
        if (cosh>=1) { cosh = 0.99999999; }
        // Rounding can push cosh just past ±1, where acos would return NaN; both clamps keep the
        // result finite.
        if (cosh<=-1) { cosh = -0.99999999; }

        // Hour angle in arcseconds, from 0 to 648000.
        retvals[0] = Math.acos(cosh)/(2*Math.PI)*inputrange;   // into seconds
        // Azimuths past half a circle give the hour angle a negative sign. After the negation
        // below, RA is the sidereal time plus the hour angle for Az up to 648000, and minus it
        // beyond that.
        if (Az > Math.PI) {retvals[0] = - retvals[0]; }

        // convert into RA
        retvals[0] = - retvals[0];
        retvals[0] = LST - retvals[0];
        // Wraps RA into 0 to 1296000; the DE loops step by half a circle.
        while (retvals[0] > inputrange) { retvals[0] = retvals[0] - inputrange; }
        while (retvals[0] < 0) { retvals[0] = retvals[0] + inputrange; }
        while (retvals[1] > inputrange/2) { retvals[1] = retvals[1] - (inputrange/2); }
        while (retvals[1] < -(inputrange/2)) { retvals[1] = retvals[1] + (inputrange/2); }
        return(retvals);
    }

    /**
     * Clears connection before closing, so the interface loop and the connection checks around
     * writes stop using the streams. The 100 ms pause runs on the calling thread.
     */
    protected void close_connection() {
        try {
            if(connection == true) {
                connection = false;
                SystemClock.sleep(100);  //let current reads/writes complete
                BTSocket.close();
            }
        } catch (IOException e) {
        }
    }

    private long readbuf(byte[] buf,int base,int len) {
        long i = Math.abs(buf[base]); //do not treat sign atm
        int n;
        for (n=1; n < len;n++) {
            long v = (buf[base + n]&0xff);
            i = i+v*((long)Math.pow(256,n));
        }
        return(i);
    }

    /**
     * Writes len decimal digits of val into buff starting at base, most significant first, and
     * returns buff. It is called with len 2, where div starts at 10: val 7 gives '0','7', and val
     * 123 gives '2','3', keeping only the last two digits.
     */
    private byte[] strwritebuf(byte[] buff,int base,int len,int val) {
        int c;
        int div=10*(len-1);
        for (c=0;c<len;c++) {
            buff[base+c] = (byte) (((val / div) % 10) + 48);
            div = div / 10;
        }
        return buff;
    }

    /**
     * Formats an RA in arcseconds as hours, minutes, seconds and tenths; dividing arcseconds by 15
     * gives seconds of time. Negative input is first raised by a full circle. Example: 324015
     * becomes 21601 seconds, printed '6h00m01.0s'.
     */
    private String real_to_hour(double RA){

        int hour,min,sec,ps;
        double RA2;
        String sign = "";
        if (RA<0.0){ RA = RA+1296000;}
        RA2 = RA;
        if (RA2>1296000.0){RA2 = RA2-1296000;}
        RA2 = Math.abs(RA2)/360.0*24;
        hour = (int)(RA2/3600);
        min = (int)((RA2-hour*60*60)/60);
        sec = (int)(RA2-hour*60*60-min*60);
        ps  = (int)(10*(RA2-hour*60*60-min*60-sec));
        String retval = String.format("%s%dh%02dm%02d.%ds",sign,hour,min,sec,ps);
        return retval;
    }


    /**
     * Same conversion as real_to_hour, but written as 8 ASCII bytes 'HH:MM:SS' in a new 128-byte
     * array, with seconds truncated; the caller adds the '#'.
     */
    private byte[] real_to_LX_hour(double RA){

        int hour,min,sec;
        double RA2;
        byte[] buf = new byte[128];

        if (RA<0.0){ RA = RA+1296000;}
        RA2 = RA;
        if (RA2>1296000.0){RA2 = RA2-1296000;}
        RA2 = Math.abs(RA2)/360.0*24;
        hour = (int)(RA2/3600);
        min = (int)((RA2-hour*60*60)/60);
        sec = (int)(RA2-hour*60*60-min*60);
        buf[0] = (byte) ((hour / 10) + 48);  //'0'
        buf[1] = (byte) ((hour % 10) + 48);
        buf[2] = (byte) (':');
        buf[3] = (byte) ((min / 10) + 48);
        buf[4] = (byte) ((min % 10) + 48);
        buf[5] = (byte) (':');
        buf[6] = (byte) ((sec / 10) + 48);
        buf[7] = (byte) ((sec % 10) + 48);
        return buf;
    }


    /**
     * Formats a declination in arcseconds as signed degrees, minutes, seconds and tenths, after
     * wrapping it into ±648000. Example: -163815 prints as -45d30'15.0".
     */
    private String real_to_deg(double DE){

        int deg,min,sec,ps;
        double DE2;
        String sign = "";

        if (DE<-648000.0){ DE = DE+1296000;}
        if (DE>648000.0){ DE = DE-1296000;}
        if (DE<0) { sign = "-";}
        DE2 = Math.abs(DE);
        deg = (int)(Math.floor(DE2/3600));
        min = (int)(Math.floor((DE2-deg*60*60)/60));
        sec = (int)(DE2-deg*60*60-min*60);
        ps  = (int)(10*(DE2-deg*60*60-min*60-sec));
        String retval = String.format("%s%dd%02d'%02d.%d\"",sign,deg,min,sec,ps);
        return retval;
    }


    /**
     * Writes 'sDD*MM'SS' as ASCII bytes into a new 128-byte array. The input is first wrapped by
     * half a circle into ±324000, the range of a declination or a latitude.
     */
    private byte[] real_to_LX_deg(double DE){

        int deg,min,sec;
        byte sign = '+';
        byte[] buf = new byte[128];

        if (DE<-324000.0){ DE = DE+648000;}
        if (DE>324000.0){ DE = DE-648000;}
        if (DE<0) { sign = '-';}
        DE = Math.abs(DE);
        deg = (int)(Math.floor(DE/3600));
        min = (int)(Math.floor((DE-deg*60*60)/60));
        sec = (int)(DE-deg*60*60-min*60);
        buf[0] = sign;
        buf[1] = (byte) ((deg / 10) + 48);
        buf[2] = (byte) ((deg % 10) + 48);
        buf[3] = '*';
        buf[4] = (byte) ((min / 10) + 48);
        buf[5] = (byte) ((min % 10) + 48);
        buf[6] = '\'';
        buf[7] = (byte) ((sec / 10) + 48);
        buf[8] = (byte) ((sec % 10) + 48);

        return buf;
    }


    /**
     * Like real_to_LX_deg, but with three degree digits and no seconds ('sDDD*MM'), after wrapping
     * into ±648000; the server uses it for longitude.
     */
    private byte[] real_to_LX_deg3(double DE){

        int deg,min,sec;
        byte sign = '+';
        byte[] buf = new byte[128];

        if (DE<-648000.0){ DE = DE+1296000;}
        if (DE>648000.0){ DE = DE-1296000;}
        if (DE<0) { sign = '-';}
        DE = Math.abs(DE);
        deg = (int)(Math.floor(DE/3600));
        min = (int)(Math.floor((DE-deg*60*60)/60));
        sec = (int)(DE-deg*60*60-min*60);
        buf[0] = sign;
        buf[1] = (byte) ((deg / 100) + 48);
        buf[2] = (byte) (((deg / 10)%10) + 48);
        buf[3] = (byte) ((deg % 10) + 48);
        buf[4] = '*';
        buf[5] = (byte) ((min / 10) + 48);
        buf[6] = (byte) ((min % 10) + 48);

        return buf;
    }


    private float hour_to_real(String RA){
        int hsep = RA.indexOf('h');
        int msep = RA.indexOf('m');
        int ssep = RA.indexOf('s');
        float retval;
        retval = Float.parseFloat(RA.substring(0,hsep))*60*60;
        retval = retval + Float.parseFloat(RA.substring(hsep+1,msep))*60;
        retval = retval + Float.parseFloat(RA.substring(msep+1,ssep));
        return retval;
    }

    private float deg_to_real(String DE){
        int hsep = DE.indexOf('d');
        int msep = DE.indexOf('\'');
        int ssep = DE.indexOf('\"');
        float retval;
        retval = Float.parseFloat(DE.substring(0,hsep))*60*60;
        retval = retval + Float.parseFloat(DE.substring(hsep+1,msep))*60;
        retval = retval + Float.parseFloat(DE.substring(msep+1,ssep));
        return retval;
    }

    private GoogleApiClient client;
    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Request code 1 matches the Bluetooth enable request made by the display loop.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            devfilled = false;  // Bluetooth is on: the settings list the paired devices again
        }
    }

    /**
     * Reports the app-indexing view action through the client built in onCreate; onStop ends it.
     */
    @Override
    public void onStart() {
        super.onStart();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Shows the settings layout with an up arrow. settingsopen lets the display loop fill the
     * fields, clearing devfilled rebuilds the spinners, and clearing statusdisp pauses status
     * updates and restarts until the up arrow returns to the main layout.
     */
    private void do_settings(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        settingsopen = true;
        statusdisp = false;
        devfilled = false;
        setContentView(R.layout.settings_view);

    }

    /**
     * Shows the alignment layout; the display loop then follows the stages through statusalign
     * instead of the status views.
     */
    private void do_allign () {
        statusdisp = false;
        statusalign = true;
        setContentView(R.layout.allign);
    }

    /**
     * Align button handler. In demo mode the offsets apply at once to the sensor-derived position.
     * With a device connected, align_set asks the interface thread to rezero on its next reading.
     * In both cases do_main advances init_rot and returns to the main layout.
     */
    public void onBAlign(View view) {
        if(demo){
            RA_demo_off = RA - get_local_sidereal();
            // The offset is the latitude minus DE's distance from 90 degrees: at latitude 52
            // degrees (187200) with DE 10 degrees (36000) it is 187200 − 288000 = −100800.
            DE_demo_off = cur_loc.Latitude*60*60 - (324000-DE);
            do_main();
        } else {
            RA_offset = RA - get_local_sidereal();
            DE_offset = cur_loc.Latitude*60*60 - (324000-DE);
            align_set = true;
            do_main();
        }
    }


   /**
    * This increment moves stage 5 to 6 when the display loop ends the alignment, so the app launch
    * there happens only once.
    */
   private void do_main(){
       init_rot++;
       statusalign = false;
       statusdisp = true;
       getSupportActionBar().setDisplayHomeAsUpEnabled(false);
       setContentView(R.layout.activity_main);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        super.onOptionsItemSelected(item);

        // Settings opens the settings layout. Align restarts at stage 4, so the alignment layout
        // shows the align button at once (it appears from stage 3) with only the last checkbox
        // still open.
        if (id == R.id.action_settings) {
            do_settings();
        }

        if (id == R.id.action_align) {
            init_rot=4;
            do_allign();
        }

        if(id == android.R.id.home){ // add back button to the action bar
            // Leaving the settings reads the host, port and alignment switch into the shared
            // fields and sets settingsclose, so the display loop saves them and reconnects.
            // Leaving the move or object screens only clears their flags.
            if(objectdisp == false  && !movedisp) {
                settingsclose=true;
                EditText host = (EditText)findViewById(R.id.editText3);
                EditText port = (EditText)findViewById(R.id.editText4);
                SERVERIP = host.getText().toString();
                try {
                    int newport = Integer.valueOf(port.getText().toString());
                    // Non-numeric input and ports outside 0–65535 keep the previous value.
                    if (newport >= 0 && newport <= 65535) { SERVERPORT = newport; }
                } catch (NumberFormatException e) {
                    // keep the previous port on invalid input
                }
                CheckBox align_en = (CheckBox)findViewById(R.id.checkBox5);
                align_enable = align_en.isChecked();
            }
            else {
                movedisp = false;
                objectdisp = false;
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            setContentView(R.layout.activity_main);
            statusdisp = true;
        }

        //noinspection SimplifiableIfStatement
        return super.onOptionsItemSelected(item);

    }

    /**
     * Sends a fixed 20-byte command beginning with 0x14 to the Bluetooth device when connected;
     * bytes 8 to 19 are zero.
     */
    public void Button_onClick(View view) {
        byte[] buffer = new byte[128];
        buffer[0]=0x14;
        buffer[1]=0;
        buffer[2]=0x2;
        buffer[3]=0;
        buffer[4]=0x4;
        buffer[5]=0;
        buffer[6]=0;
        buffer[7]=0;
        try {
            if (connection) { cmd.write(buffer, 0, 20);  }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Kills the app's own process immediately, so onDestroy and the display loop's cleanup do not
     * run.
     */
    public void Button_close_onClick(View view) {
       int pid = android.os.Process.myPid();
       android.os.Process.killProcess (pid);
    }

    /**
     * Toggles night view, repaints the root background and re-tints every button. The button's
     * label names the mode it will switch to next.
     */
    public void Button_col_onClick(View view) {
        nightview = !nightview;
        if (nightview) {
            curbgcol = bgcol;
            ((Button)view).setText("Day View");
        } else {
            curbgcol = defbg;
            ((Button)view).setText("Night View");
        }
        findViewById(android.R.id.content).setBackgroundColor(curbgcol);
        set_colors(findViewById(android.R.id.content));
    }

    /**
     * Every layout change passes through here, so the new views get the current night or day
     * colors and are refilled by the display loop.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        prevRA = prevDE = prevstate = Double.NaN; // new views: the display loop fills them again
        set_colors(findViewById(android.R.id.content));
    }

    // night view: buttons take butbg, day view: the theme's own
    private void set_colors(View view) {
        // Walks the whole view tree below view. Buttons get the night tint, or in day view a null
        // tint that returns them to the theme's own.
        if (view instanceof Button) {
            view.setBackgroundTintList(nightview ? ColorStateList.valueOf(butbg) : null);
        }
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup)view).getChildCount(); n++) {
                set_colors(((ViewGroup)view).getChildAt(n));
            }
        }
    }

    public void RadioButton_onClick(View view) {
        settingsopen=true;
    }

    public void RadioButton2_onClick(View view) {
        settingsopen=true;
    }

    /**
     * Opens the latitude popup. Deg is looked up after the touch listener is attached, but the
     * listener reads it only when touched, by which time it is set. cord_display and cord_Lat make
     * the display loop limit it to 0–89.
     */
    public void onButtonShowPopupWindowClick(View view) {

        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.enter_cord, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

        // dismiss the popup window when touched
        popupView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                // The picked whole number of degrees becomes the latitude, and do_main returns to
                // the main layout, which also advances init_rot.
                cur_loc.Latitude = Deg.getValue();
                do_main();
                return true;
            }
        });
        settingsopen = false;
        cord_display = true;
        cord_Lat = true;
        Deg = (NumberPicker)popupView.findViewById(R.id.Deg);
    }

    private double mod2pi(double val)
    {
        double b = Math.floor(val/(Math.PI*2))*Math.PI*2;
        double res = val - b;

        if(res < 0.0)
            res += Math.PI*2;

        while (res < 0.0) { res += Math.PI*2; }
        while (res > Math.PI*2) { res -= Math.PI*2; }

        return res;
    }

    /**
     * Set by the server thread when it starts and cleared when it ends; the display loop starts a
     * new server while this is false.
     */
    boolean map_interface = false;

    /**
     * Raised by onBAlign and cleared by the interface thread once it has stored Az_offset and
     * Alt_offset, both in arcseconds.
     */
    boolean align_set = false;
    double Az_offset = 0;
    double Alt_offset = 0;
    /**
     * Loaded from and saved to the 'alignenable' preference; when it is false, the alignment
     * screen jumps straight to stage 5.
     */
    boolean align_enable = true;

    Boolean msg_shown = false;
    double[] mercury = new double[] {0.38709893, 0.20563069, 7.00487, 252.25084, 77.45645, 48.33167, 0.00000066, 0.00002527, -23.51, 538101628.29, 573.57, -446.30};
    double[] venus   = new double[] {0.72333199, 0.00677323, 3.39471, 181.97973, 131.53298, 76.68069, 0.00000092, -0.00004938,-2.86, 210664136.06,-108.80,-996.89};
    double[] earth   = new double[] {1.00000011, 0.01671022, 0.00005, 100.46435, 102.94719,-11.26064,-0.00000005,-0.00003804,-46.94, 129597740.63,1198.28,-18228.25};
    double[] mars    = new double[] {1.52366231, 0.09341233, 1.85061, 355.45332, 336.04084, 49.57854,-0.00007221, 0.00011902,-25.47, 68905103.78, 1560.78, -1020.19};
    double[] jupiter = new double[] {5.20336301, 0.04839266, 1.30530, 34.40438,  14.75385,100.55615, 0.00060737,-0.00012880,-4.15,   10925078.35,  839.93,  1217.17};
    double[] saturn  = new double[] {9.53707032, 0.05415060, 2.48446, 49.94432,  92.43194,113.71504,-0.00301530,-0.00036762, 6.11,  4401052.95, -1948.89,-1591.05};
    double[] uranus  = new double[] {19.19126393, 0.04716771, 0.76986, 313.23218, 170.96424, 74.22988,0.00152025, -0.00019150, -2.09,  1542547.79,  1312.56,  -1681.40};
    double[] neptune = new double[] {30.06896348, 0.00858587, 1.76917, 304.88003, 44.97135,131.72169,-0.00125196, 0.00002510, -3.64,  786449.21, -844.43, -151.25};

    /**
     * Builds the view action passed to AppIndexApi in onStart and onStop.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }
}
