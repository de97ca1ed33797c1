package com.quararex.woa;

// Allows at most one attempt per minute until reset.
public class RateLimiter {
   private static long lastAttemptTime = 0L;

   public static boolean tryAcquire() {
      long now = System.currentTimeMillis();
      // With the initial 0 the first call passes. For example, last 10000 fails at 69999 and
      // passes at 70000.
      if(now - lastAttemptTime >= 60000L) {
         lastAttemptTime = now;
         return true;
      } else {
         return false;
      }
   }

   public static void reset() {
      lastAttemptTime = 0L;
   }
}
