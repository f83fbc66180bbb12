/*
 * Relays the end of a MediaProjection session to the manager's listener, and fails every tracked
 * display session before releasing the manager.
 */
package com.tencent.rtmp.video.capture;

import android.media.projection.MediaProjection;
import android.view.Surface;

import com.tencent.rtmp.video.BaseBridge;

import java.util.HashMap;
import java.util.Map;

final class ProjectionCallback extends MediaProjection.Callback {
   final VirtualDisplayManager manager;

   ProjectionCallback(VirtualDisplayManager manager) {
      this.manager = manager;
   }

   @Override
   public final void onStop() {
      BaseBridge.printLog("VirtualDisplayManager", "MediaProjection session is no longer valid");
      this.manager.listener.onStopped(VirtualDisplayHelper.createStopInfo(this.manager));
   }

   // Notifies every pending or running session that capture ended, then releases the manager.
   static void abortAllSessions(VirtualDisplayManager manager) {
      // Iterating a copy and clearing the live map first means callbacks see no sessions and can
      // change the map without disturbing this loop.
      Map<Surface, VirtualDisplayManager.DisplaySession> map = new HashMap<>(manager.sessions);
      manager.sessions.clear();
      for (VirtualDisplayManager.DisplaySession session : map.values()) {
         if (session.callback != null) {
            // A session with a virtual display is treated as running and gets a capture error; one
            // without only gets a failed start result.
            if (session.virtualDisplay != null) {
               session.callback.onCaptureError();
               continue;
            }
            session.callback.onStartFinish(false, false);
         }
      }
      manager.release();
   }
}
