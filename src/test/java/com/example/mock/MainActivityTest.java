package com.example.mock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchReadsGpsTxtOnlyWhileStorageIsMounted() throws IOException {
        assertEquals("\nException: No File\ngps samples 0", console(Robolectric.setupActivity(MainActivity.class)));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("\ngps samples " + samples(activity).size(), console(activity));
    }

    @Test
    public void permissionButtonAsksForStorageOnceUntilGranted() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.permission).performClick();
        assertEquals("\nException: No File\ngps samples 0\nCalling for Permissions", console(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.permission).performClick();
        assertEquals("\nException: No File\ngps samples 0\nCalling for Permissions\nPermission Called Earlier", console(activity));
    }

    static String console(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.console)).getText().toString();
    }

    /** The shipped samples, each as latitude, longitude, bearing, speed and accuracy. */
    static List<double[]> samples(Context context) throws IOException {
        List<double[]> samples = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("gps.txt")));
        for (String line; (line = reader.readLine()) != null; ) {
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
