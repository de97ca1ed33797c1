/*
 * Wraps SdoAnalyzeAgent. info and error go to its header provider, and start records one event
 * between onResume and onPause. start flushes after the first event only, so later events need an
 * explicit flush call.
 */
package com.quararex.woa;

import android.content.Context;

public class LogFacade {
   /**
    * Static, so the first-call flush happens once per process rather than once per context.
    */
   private static boolean initialized = true;

   private LogFacade() {}

   public static void info(String message) {
      SdoAnalyzeAgent.getHeaderProvider().info(message);
   }

   public static void error(String message) {
      SdoAnalyzeAgent.getHeaderProvider().error(message);
   }

   public static void start(Context context, String eventName, String eventValue) {
      // Each event is wrapped in its own onResume/onPause pair.
      SdoAnalyzeAgent.onResume(context);
      SdoAnalyzeAgent.logEvent(context, eventName, eventValue);
      SdoAnalyzeAgent.onPause(context);
      // flush only on the first call
      if(initialized) {
         initialized = false;
         SdoAnalyzeAgent.flush(context);
      }

   }

   public static void flush(Context context) {
      SdoAnalyzeAgent.flush(context);
   }
}
