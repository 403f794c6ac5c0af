/*
 * Robolectric tests that drive MyService directly through a ServiceController. Each start
 * command's intent carries the command name in the extra "x". Before each test, storage is set to
 * mounted and the service is created. command then reads the service's thread field, so a test can
 * join the replay it started. Locations are collected and checked with the helpers from
 * MainActivityTest.
 */
package com.example.mock;

import static com.example.mock.MainActivityTest.assertSent;
import static com.example.mock.MainActivityTest.listen;
import static com.example.mock.MainActivityTest.samples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private ServiceController<MyService> controller;

    @Before
    public void create() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildService(MyService.class).create();
    }

    @Test
    public void startGpsSendsTheFileOncePerCommand() throws Exception {
        List<Location> sent = listen(controller.get(), new CountDownLatch(1), new CountDownLatch(0));
        // Joining the returned thread waits for the whole replay to finish before the comparison.
        command("start_gps").join();
        List<double[]> samples = samples(controller.get());
        assertSent(samples, sent);

        // A second start_gps replays the file again, so sent must hold the samples twice in a row.
        command("start_gps").join();
        List<double[]> twice = new ArrayList<>(samples);
        twice.addAll(samples);
        assertSent(twice, sent);
    }

    @Test
    public void endGpsStopsARunningReplay() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch hold = new CountDownLatch(1);
        List<Location> sent = listen(controller.get(), first, hold);
        Thread replay = command("start_gps");
        assertTrue(first.await(10, TimeUnit.SECONDS));
        // end_gps arrives while the replay is held after its first location; the thread it returns
        // is not needed.
        command("end_gps");
        hold.countDown();
        replay.join();
        assertEquals(1, sent.size());
    }

    @Test
    public void stickyRestartWithNoIntentStartsNothing() {
        // A null intent, as on a sticky restart, must still return START_STICKY and leave thread
        // unset.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        assertNull(controller.get().thread);
    }

    private Thread command(String x) {
        controller.withIntent(new Intent(controller.get(), MyService.class).putExtra("x", x)).startCommand(0, 1);
        // Returns whatever thread the command left in the field, which may be an earlier one or
        // null.
        return controller.get().thread;
    }
}
