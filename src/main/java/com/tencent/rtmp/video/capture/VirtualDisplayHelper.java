package com.tencent.rtmp.video.capture;

final class VirtualDisplayHelper {

   // What the manager's listener is handed when the projection stops: running it ends every session.
   static Runnable createStopInfo(VirtualDisplayManager manager) {
      return () -> ProjectionCallback.abortAllSessions(manager);
   }
}
