/*
 * Writes a message to the Android log at info level under the given tag.
 */
package com.tencent.rtmp.video;

import android.util.Log;

public class BaseBridge {

   public static void printLog(String tag, String message) {
      Log.i(tag, message);
   }
}
