/*
 * Runs ObtainConfigService.updateConfig with the stored context on a background thread. The raw
 * AsyncTask hooks forward to doWork and onWorkDone. The result is always null, and the completion
 * hook does nothing.
 */
package com.quararex.woa;

import android.content.Context;
import android.os.AsyncTask;

public class BackgroundInitTask extends AsyncTask {
   private Context context;

   public BackgroundInitTask(Context context) {
      this.context = context;
   }

   protected String doWork(String... params) {
      ObtainConfigService.updateConfig(this.context);
      return null;
   }

   protected void onWorkDone(String result) {}

   protected void onPostExecute(Object result) {
      this.onWorkDone((String)result);
   }

   protected Object doInBackground(Object[] params) {
      return this.doWork();
   }
}
