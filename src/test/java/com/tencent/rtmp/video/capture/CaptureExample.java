package com.tencent.rtmp.video.capture;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ScreenCaptureService;

/** Example: a capture session into an ImageReader over a MediaProjection, ended when the projection stops */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

    @Test
    public void run() {
        MediaProjection projection = new MediaProjection(RuntimeEnvironment.getApplication(), new ScreenCaptureService());
        VirtualDisplayManager manager = new VirtualDisplayManager(projection, new Handler(Looper.getMainLooper()));
        // Two RGBA_8888 buffers, sized to match the width and height later passed to startCapture.
        ImageReader reader = ImageReader.newInstance(720, 1280, PixelFormat.RGBA_8888, 2);
        manager.startCapture(reader.getSurface(), 720, 1280, 320, new VirtualDisplayManager.SessionCallback() {
            @Override
            public void onStartFinish(boolean success, boolean projectionDenied) {
                System.out.println("Capture into the ImageReader started: " + success);
            }

            @Override
            public void onCaptureError() {
                System.out.println("Capture ended: the projection stopped");
            }
        });
        // Drains every task queued on the main looper, which the manager's Handler uses, so
        // callbacks posted there run before the projection is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Stopping the projection");
        projection.stop();
        // Drains the main looper again so that work queued by the stop, including any
        // onCaptureError, runs before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
