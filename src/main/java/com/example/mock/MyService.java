/*
 * Runs the same replay of recorded positions as mock GPS fixes, but as a started service
 * controlled by the string extra "x" of each start intent. A "start_gps" command reloads the
 * gps.txt asset into a fresh list. It then starts a worker thread that feeds the samples, one per
 * second, to a test GPS provider. "end_gps" clears the static volatile gps_emit flag that the loop
 * checks before each sample.
 */
package com.example.mock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class MyService extends Service {
    /**
     * Holds only the most recently started worker; a second "start_gps" replaces the reference
     * without stopping an earlier thread.
     */
    Thread thread;
    /**
     * Static, so it is shared by every instance of the service, and volatile so the worker sees a
     * clear made on the main thread.
     */
    static volatile boolean gps_emit = true;
    private final int PERMISSION_REQUEST_CODE = 101;
    /**
     * Replaced with an empty list on each "start_gps" before reading, so samples never accumulate
     * across starts.
     */
    private ArrayList<GPS> gps = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Values other than "start_gps" and "end_gps", and the null intent of a sticky restart, do
        // nothing.
        String input = intent == null ? "" : intent.getExtras().get("x").toString();
        if (input.equals("start_gps")) {
            gps = new ArrayList<>();
            // The file is read on the calling thread before the worker starts, so the worker sees
            // a complete list.
            read_file();
            thread = new Thread() {
                public void run() {
                    try {
                        // With no samples parsed, no test provider is added at all.
                        if (gps.size() > 0){
                            start_gps();
                        }
                        gps_emit = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
        if (input.equals("end_gps")) {
            end_gps();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // delivers a null intent, which the check above turns into no action.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void read_file() {
        String state = Environment.getExternalStorageState();
        // Each comma-separated line gives latitude, longitude, bearing, speed and accuracy in that
        // order, and a bad line ends reading with earlier samples kept; errors are only logged,
        // since the service has no console.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            try (InputStream gps_file = getAssets().open("gps.txt");
                 BufferedReader br = new BufferedReader(new InputStreamReader(gps_file))) {
                String data_line;
                while ((data_line = br.readLine()) != null) {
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
            }
        } else {
            Log.d("ExceptionTracker", "No File");
        }
    }

    private void start_gps() {
        gps_emit = true;
        LocationManager gpsManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationRequest request = LocationRequest.create();
        request.setInterval(10000);
        request.setFastestInterval(10000);
        request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        // The test provider lives only for this loop and is removed after it ends, either when the
        // samples run out or when gps_emit is cleared.
        gpsManager.addTestProvider(LocationManager.GPS_PROVIDER,
                false, false, false, false,
                false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_COARSE);
        Iterator<GPS> iterator = gps.iterator();
        // Sends each sample, one per second, until gps_emit is cleared.
        while (iterator.hasNext() && gps_emit == true) {
            GPS gpss = iterator.next();
            Location mockLocation = new Location(LocationManager.GPS_PROVIDER);
            mockLocation.setLongitude(gpss.longitude);
            mockLocation.setLatitude(gpss.latitude);
            mockLocation.setAccuracy(gpss.accuracy);
            mockLocation.setAltitude(0);
            mockLocation.setSpeed(gpss.speed);
            mockLocation.setBearing(gpss.bearing);
            // Times are stamped when each fix is sent, not read from the file; elapsed realtime is
            // set only from API 17.
            mockLocation.setTime(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }
            gpsManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            gpsManager.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
            gpsManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, mockLocation);
            SystemClock.sleep(1000);
        }
        gpsManager.removeTestProvider(LocationManager.GPS_PROVIDER);
    }

    private void end_gps() {
        // The worker stops at its next check, up to a second later, and removes the provider
        // itself.
        gps_emit = false;
    }

    class GPS {
        public double longitude;
        public double latitude;
        public float accuracy;
        public float speed;
        public float bearing;

        private GPS(double latitude, double longitude, float bearing, float speed, float accuracy) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.speed = speed;
            this.bearing = bearing;
        }
    }
}
