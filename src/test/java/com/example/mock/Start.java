package com.example.mock;

import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a phone would, with external storage mounted: MainActivity, then a tap on
 * each button whose id the property "taps" lists, then each command that "commands" lists sent
 * to MyService. Each replay runs out before the next step. Prints the console and every location
 * that reached the GPS provider. Run by name, as the README says; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LocationManager gpsManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = location -> System.out.println("GPS provider: latitude "
                + location.getLatitude() + ", longitude " + location.getLongitude()
                + ", bearing " + location.getBearing() + ", speed " + location.getSpeed()
                + ", accuracy " + location.getAccuracy());
        gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Runnable::run, listener);

        for (String tap : list("taps")) {
            System.out.println("tap " + tap);
            activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName())).performClick();
            awaitReplays();
        }
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        for (String command : list("commands")) {
            System.out.println("MyService " + command);
            service.withIntent(new Intent(activity, MyService.class).putExtra("x", command)).startCommand(0, 1);
            awaitReplays();
        }
        System.out.println("console:" + ((TextView) activity.findViewById(R.id.console)).getText());
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    /** Waits for every replay thread that the app has started to end. */
    static void awaitReplays() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.example.mock.")) {
                thread.join();
            }
        }
    }
}
