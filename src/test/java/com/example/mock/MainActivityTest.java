/*
 * Robolectric tests that launch MainActivity, click its buttons and check two things: the text in
 * its console view and the locations that reach the GPS provider. samples parses the gps.txt asset
 * into the expected values. listen registers a collecting listener whose two latches let a test
 * pause the replay thread after the first delivery. assertSent compares the two lists field by
 * field. Tests that start a replay call Start.awaitReplays before asserting, since locations are
 * delivered off the test thread. MyServiceTest reuses listen, assertSent and samples.
 */
package com.example.mock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchReadsGpsTxtOnlyWhileStorageIsMounted() throws IOException {
        // Before storage is set to mounted, a launch is expected to report the missing file and
        // zero samples.
        assertEquals("\nException: No File\ngps samples 0", console(Robolectric.setupActivity(MainActivity.class)));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Once storage is mounted, the console shows only the sample count, which must equal the
        // number of lines samples parses from the asset.
        assertEquals("\ngps samples " + samples(activity).size(), console(activity));
    }

    @Test
    public void permissionButtonAsksForStorageOnceUntilGranted() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.permission).performClick();
        // Storage is not mounted here, so the click's message is appended after the launch's
        // failure text.
        assertEquals("\nException: No File\ngps samples 0\nCalling for Permissions", console(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // After the grant, a second click appends a different message instead of the request
        // message.
        activity.findViewById(R.id.permission).performClick();
        assertEquals("\nException: No File\ngps samples 0\nCalling for Permissions\nPermission Called Earlier", console(activity));
    }

    @Test
    public void startButtonSendsEverySampleInOrder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A hold latch of zero means the listener never blocks, so the whole file replays without
        // pausing.
        List<Location> sent = listen(activity, new CountDownLatch(1), new CountDownLatch(0));
        activity.findViewById(R.id.start_gps).performClick();
        Start.awaitReplays();
        assertSent(samples(activity), sent);
    }

    @Test
    public void endButtonStopsARunningReplay() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch hold = new CountDownLatch(1);
        List<Location> sent = listen(activity, first, hold);
        activity.findViewById(R.id.start_gps).performClick();
        // The replay thread is now parked inside the listener after its first location, so the end
        // click lands mid-replay; hold is released only after that click.
        assertTrue(first.await(10, TimeUnit.SECONDS));
        activity.findViewById(R.id.end_gps).performClick();
        hold.countDown();
        Start.awaitReplays();
        assertTrue(console(activity).endsWith("\nmock location stoped"));
        // Exactly one location means the replay stopped right after the held delivery instead of
        // sending the rest.
        assertEquals(1, sent.size());
    }

    /**
     * Collects what reaches the GPS provider. The listener runs on the replay thread: it counts
     * first down and holds the replay until hold is counted down.
     */
    static List<Location> listen(Context context, CountDownLatch first, CountDownLatch hold) {
        List<Location> sent = new CopyOnWriteArrayList<>();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Runnable::run, location -> {
            sent.add(location);
            first.countDown();
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Rethrowing as an error makes an interrupted wait fail the run instead of quietly
                // letting the replay continue.
                throw new AssertionError(e);
            }
        });
        return sent;
    }

    static void assertSent(List<double[]> samples, List<Location> sent) {
        // Sizes are compared first, so a missing or extra location fails before any index lookup.
        assertEquals(samples.size(), sent.size());
        for (int i = 0; i < samples.size(); i++) {
            Location location = sent.get(i);
            // Location keeps bearing, speed and accuracy as floats, so the 1e-5 tolerance absorbs
            // rounding: a speed of 1.1 reads back as 1.100000023841858 and still passes.
            assertArrayEquals(samples.get(i), new double[]{location.getLatitude(), location.getLongitude(),
                    location.getBearing(), location.getSpeed(), location.getAccuracy()}, 1e-5);
        }
    }

    static String console(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.console)).getText().toString();
    }

    /** The shipped samples, each as latitude, longitude, bearing, speed and accuracy. */
    static List<double[]> samples(Context context) throws IOException {
        List<double[]> samples = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("gps.txt")));
        for (String line; (line = reader.readLine()) != null; ) {
            // Only the first five comma-separated fields are used. A line with fewer fields, or
            // with a non-numeric field, throws and fails the calling test.
            String[] fields = line.split(",");
            double[] sample = new double[5];
            for (int i = 0; i < 5; i++) {
                sample[i] = Double.parseDouble(fields[i]);
            }
            samples.add(sample);
        }
        reader.close();
        return samples;
    }
}
