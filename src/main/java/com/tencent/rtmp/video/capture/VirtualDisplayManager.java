package com.tencent.rtmp.video.capture;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import com.tencent.rtmp.video.BaseBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Runs capture sessions over a MediaProjection, each rendering the screen into its caller's Surface
// through a VirtualDisplay. When the projection stops, every session ends and the manager is released.
public final class VirtualDisplayManager {

   interface Listener {
      void onStopped(Runnable stop);
   }

   public interface SessionCallback {
      // projectionDenied: the projection refused to create the display
      void onStartFinish(boolean success, boolean projectionDenied);

      void onCaptureError();
   }

   static final class DisplaySession {
      final SessionCallback callback;
      // Null until the session has finished starting
      VirtualDisplay virtualDisplay;

      DisplaySession(SessionCallback callback) {
         this.callback = callback;
      }
   }

   private MediaProjection projection;
   private final Handler handler;
   private final ProjectionCallback projectionCallback = new ProjectionCallback(this);
   private final List<VirtualDisplay> displays = new ArrayList<>();
   final Listener listener;
   final Map<Surface, DisplaySession> sessions = new ConcurrentHashMap<>();

   // Callbacks, display creation and the end of the sessions all run on handler's thread.
   public VirtualDisplayManager(MediaProjection projection, Handler handler) {
      this.projection = projection;
      this.handler = handler;
      this.listener = handler::post;
      projection.registerCallback(projectionCallback, handler);
   }

   public void startCapture(Surface surface, int width, int height, int dpi, SessionCallback callback) {
      DisplaySession session = new DisplaySession(callback);
      sessions.put(surface, session);
      handler.post(() -> {
         // A session ended before this ran has already been told
         if (sessions.get(surface) != session) {
            return;
         }
         boolean denied = false;
         try {
            session.virtualDisplay = projection.createVirtualDisplay("ScreenCapture", width, height, dpi,
                  DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, handler);
         } catch (SecurityException e) {
            BaseBridge.printLog("VirtualDisplayManager", "createVirtualDisplay refused: " + e.getMessage());
            denied = true;
         }
         if (session.virtualDisplay == null) {
            sessions.remove(surface);
            callback.onStartFinish(false, denied);
            return;
         }
         displays.add(session.virtualDisplay);
         callback.onStartFinish(true, false);
      });
   }

   void release() {
      for (VirtualDisplay display : displays) {
         display.release();
      }
      displays.clear();
      if (projection != null) {
         projection.unregisterCallback(projectionCallback);
         projection = null;
      }
   }
}
