/*
 * Checks how a VirtualDisplayManager over a MediaProjection behaves when the projection stops,
 * both after a session has started and before a queued start has run. JUnit builds a new instance
 * for each test, so every test gets its own projection, manager and event list from the fields.
 * start() records each callback as "name started success denied" or "name error". After draining
 * the main looper, on which the manager's Handler runs, the tests compare that list and the
 * DisplayManager's display count.
 */
package com.tencent.rtmp.video.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ScreenCaptureService;

@RunWith(RobolectricTestRunner.class)
public class VirtualDisplayManagerTest {

    private final List<String> events = new ArrayList<>();
    private final MediaProjection projection = new MediaProjection(RuntimeEnvironment.getApplication(), new ScreenCaptureService());
    private final VirtualDisplayManager manager = new VirtualDisplayManager(projection, new Handler(Looper.getMainLooper()));
    private final DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);

    private void start(String name) {
        Surface surface = ImageReader.newInstance(320, 240, PixelFormat.RGBA_8888, 2).getSurface();
        manager.startCapture(surface, 320, 240, 160, new VirtualDisplayManager.SessionCallback() {
            @Override
            public void onStartFinish(boolean success, boolean projectionDenied) {
                events.add(name + " started " + success + " " + projectionDenied);
            }

            @Override
            public void onCaptureError() {
                events.add(name + " error");
            }
        });
    }

    @Test
    public void stoppingTheProjectionEndsRunningSessionsWithAnError() {
        start("running");
        shadowOf(Looper.getMainLooper()).idle();
        // Two displays: the main display plus the virtual display created for the session.
        assertEquals(2, displays.getDisplays().length);

        projection.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("running started true false", "running error"), events);
        // The count is back to only the main display, so the virtual display is gone, and no
        // session is left in the manager's map.
        assertEquals(1, displays.getDisplays().length);
        assertTrue(manager.sessions.isEmpty());
    }

    @Test
    public void aSessionNotYetStartedWhenTheProjectionStopsFailsToStart() {
        projection.stop();
        // The stop reaches ProjectionCallback; the sessions end in a task of their own, after this start
        shadowOf(Looper.getMainLooper()).runOneTask();
        start("pending");
        shadowOf(Looper.getMainLooper()).idle();
        // Only this event is expected: the start fails without projectionDenied, and no
        // onCaptureError follows for a session that never started.
        assertEquals(Arrays.asList("pending started false false"), events);
        assertEquals(1, displays.getDisplays().length);
    }
}
