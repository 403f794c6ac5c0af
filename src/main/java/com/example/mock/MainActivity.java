/*
 * Replays a list of recorded positions as mock fixes on the GPS provider, driven by three buttons.
 * onCreate loads the samples from the gps.txt asset into the gps list. It then wires one button to
 * request storage read permission, one to start replay on a new background thread, and one to stop
 * it. The replay loop and the stop button share only the volatile gps_emit flag: start_gps sets
 * it, end_gps clears it, and the loop checks it before each sample. Status messages go to the
 * console TextView through print.
 */
package com.example.mock;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.LocationRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class MainActivity extends AppCompatActivity {
    private final int PERMISSION_REQUEST_CODE=101;
    /**
     * Filled once in onCreate by read_file and afterwards only read by start_gps; each element
     * comes from one line of the asset.
     */
    private ArrayList<GPS> gps=new ArrayList<>();
    /**
     * Volatile so that a clear made by end_gps on the UI thread is seen by the replay loop on its
     * worker thread without other locking.
     */
    volatile boolean gps_emit=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        View permission = findViewById(R.id.permission);
        View start_gps = findViewById(R.id.start_gps);
        View end_gps = findViewById(R.id.end_gps);
        // Samples load before any button can be pressed, so start_gps iterates a list that is
        // already complete.
        read_file();

        permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permission();
            }
        });

        start_gps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The replay sleeps a second per sample, so it runs off the UI thread to keep the
                // activity responsive; any exception, such as addTestProvider being refused, is
                // only printed as a stack trace.
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            start_gps();
                            gps_emit=true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }
        });

        end_gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                end_gps();
            }
        });
    }

    private void permission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API levels below 23 nothing is requested or printed, because storage read
                // permission is granted at install time there.
                if (!(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    Log.d("Info","Calling for Permissions");
                    print("Calling for Permissions");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                } else {
                    Log.d("Info","Permission Called Earlier");
                    print("Permission Called Earlier");
                }
            }
        } catch (Exception e) {
            Log.d("ExceptionTracker",e.toString());
            print("Exception: " + e.toString());
        }
    }

    private void read_file() {
        String state = Environment.getExternalStorageState();
        // The asset is read only when external storage reports MEDIA_MOUNTED; otherwise the list
        // stays empty and "No File" is shown.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            try (InputStream gps_file = getAssets().open("gps.txt");
                 BufferedReader br = new BufferedReader(new InputStreamReader(gps_file))) {
                String data_line;
                while ((data_line = br.readLine()) != null) {
                    // Each line is split on commas into latitude, longitude, bearing, speed and
                    // accuracy, matching the GPS constructor order; for example
                    // "12.5,77.6,90,3.2,5" gives latitude 12.5, longitude 77.6, bearing 90, speed
                    // 3.2 and accuracy 5. A short or non-numeric line throws, which ends reading
                    // but keeps the samples already added.
                    gps.add(new GPS(
                            Double.valueOf(data_line.split(",")[0]),
                            Double.valueOf(data_line.split(",")[1]),
                            Float.valueOf(data_line.split(",")[2]),
                            Float.valueOf(data_line.split(",")[3]),
                            Float.valueOf(data_line.split(",")[4]))
                    );
                }
            } catch (Exception e) {
                Log.d("ExceptionTracker", e.toString());
                print("Exception: " + e.toString());
            }
        } else {
            Log.d("ExceptionTracker", "No File");
            print("Exception: No File");
        }
        // Shown even after an error, so the count tells how many lines parsed before reading
        // stopped.
        print("gps samples "+gps.size());
    }

    private void start_gps() {
        gps_emit=true;
        LocationManager gpsManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationRequest request = LocationRequest.create();
        request.setInterval(10000);
        request.setFastestInterval(10000);
        request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        // Registers a test provider under the GPS provider name; it is removed again after the
        // loop, whether the list ran out or gps_emit was cleared.
        gpsManager.addTestProvider(LocationManager.GPS_PROVIDER,
                false, false, false, false,
                false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_COARSE);
        Iterator<GPS> iterator= gps.iterator();
        // Each pass sends the next sample, in the file's order, until gps_emit is cleared.
        while(iterator.hasNext()&& gps_emit==true){
            GPS gpss=iterator.next();
            Location mockLocation = new Location(LocationManager.GPS_PROVIDER);
            mockLocation.setLongitude(gpss.longitude);
            mockLocation.setLatitude(gpss.latitude);
            mockLocation.setAccuracy(gpss.accuracy);
            mockLocation.setAltitude(0);
            mockLocation.setSpeed(gpss.speed);
            mockLocation.setBearing(gpss.bearing);
            // Wall-clock time and, from API 17, elapsed realtime are stamped at send time rather
            // than taken from the file, so each fix looks current; setTestProviderLocation rejects
            // a location without these fields on newer API levels.
            mockLocation.setTime(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }
            // Enable and status are set again before every fix, then the location is pushed and
            // the thread sleeps one second, so a 60-sample file replays in about a minute.
            gpsManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            gpsManager.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
            gpsManager.setTestProviderLocation(LocationManager.GPS_PROVIDER,mockLocation);
            SystemClock.sleep(1000);
        }
        gpsManager.removeTestProvider(LocationManager.GPS_PROVIDER);
    }

    private void end_gps() {
        // Only clears the flag; the loop notices at its next check, up to one second later, and
        // then removes the test provider itself.
        gps_emit=false;
        print("mock location stoped");
    }

    class GPS {
        public double longitude;
        public double latitude;
        public float accuracy;
        public float speed;
        public float bearing;

        /**
         * Parameters arrive in latitude, longitude, bearing, speed, accuracy order, which differs
         * from the field order, so callers must pass them positionally as read_file does.
         */
        private GPS(double latitude, double longitude, float bearing, float speed, float accuracy) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.speed = speed;
            this.bearing = bearing;
        }
    }

    /**
     * Appends the message on a new line to the console text; it touches a view, so it must run on
     * the UI thread, as every shown caller does.
     */
    private void print(String input){
        TextView console=findViewById(R.id.console);
        String data=console.getText().toString().concat("\n").concat(input);
        console.setText(data);
    }

}
