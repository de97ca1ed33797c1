package com.quararex.woa;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quararex.woa.android.CallBack;
import com.quararex.woa.android.OpenAPI;

import java.util.Date;

/**
 * Raw AsyncTask that forwards to typed methods. The outcome travels in AppState.resultCode,
 * because doLogin always returns null.
 */
public class LoginTask extends AsyncTask {
   private PtLoginService loginRequest;
   private ReportRecord summaryRecord;
   private ReportRecord passwordRecord;
   private ReportRecord eKeyRecord;
   private ReportRecord eCardRecord;
   private CallBack callBack;
   private Activity activity;
   // Whether this task holds the limiter; only the holder resets it.
   private boolean acquired = false;

   public LoginTask(CallBack callBack, Activity activity, PtLoginService loginRequest) {
      this.callBack = callBack;
      this.activity = activity;
      this.loginRequest = loginRequest;
   }

   protected void onPreExecute() {
      super.onPreExecute();
      if(AppState.showProgress) {
         AppState.showProgressMessage(this.activity, "检查通讯网络情况");
      }

   }

   protected String doLogin(String... params) {
      // A call less than 60 s after the last acquired one skips the login and sets -10801019.
      // onLoginResult still runs, so this code is reported and passed to the callback.
      acquired = RateLimiter.tryAcquire();
      if(!acquired) {
         AppState.resultCode = -10801019;
         return null;
      } else {
         this.loginRequest.loginWithPassword();
         return null;
      }
   }

   protected void onLoginResult(String result) {
      super.onPostExecute(result);
      // Clears the limiter this login holds once a result arrives, so the next attempt is allowed at
      // once.
      if(acquired) {
         RateLimiter.reset();
      }
      Date now = new Date();
      // Measured from AppState.startTime, not from this task's start. For example, start 1000 ms
      // and now 4500 ms give 3500.
      long elapsed = now.getTime() - AppState.startTime.getTime();
      // Only one login-kind record is created. isEKeyLogin wins over isECardLogin, and with neither
      // set the type is "110".
      if(AppState.isEKeyLogin) {
         this.eKeyRecord = new ReportRecord(this.activity, AppState.operationCode, "130", AppState.startTime.getTime(), AppState.resultCode, elapsed, 0);
      } else if(AppState.isECardLogin) {
         this.eCardRecord = new ReportRecord(this.activity, AppState.operationCode, "120", AppState.startTime.getTime(), AppState.resultCode, elapsed, 0);
      } else {
         this.passwordRecord = new ReportRecord(this.activity, AppState.operationCode, "110", AppState.startTime.getTime(), AppState.resultCode, elapsed, 0);
      }

      // At operation code 15 there is no summary record and no submit below. Instead the login-kind
      // record gets the "01" suffix.
      if(AppState.operationCode != 15) {
         this.summaryRecord = new ReportRecord(this.activity, AppState.operationCode, "0", AppState.startTime.getTime(), AppState.resultCode, elapsed, 0);
      }

      if(this.summaryRecord != null) {
         DataCollectionQueue.enqueue(this.activity, this.summaryRecord);
      }

      if(this.passwordRecord != null) {
         this.markSpecialRecord(this.passwordRecord);
         DataCollectionQueue.enqueue(this.activity, this.passwordRecord);
      }

      if(this.eKeyRecord != null) {
         this.markSpecialRecord(this.eKeyRecord);
         DataCollectionQueue.enqueue(this.activity, this.eKeyRecord);
      }

      if(this.eCardRecord != null) {
         this.markSpecialRecord(this.eCardRecord);
         DataCollectionQueue.enqueue(this.activity, this.eCardRecord);
      }

      // Uses the same condition as the summary record, so records queued at operation code 15 are
      // not submitted here.
      if(AppState.operationCode != 15) {
         new SubmitDataTask(this.activity).execute(new String[0]);
      }

      // An exception from the progress or UI calls replaces the result with -10801002. The
      // feedback task below therefore does not start.
      try {
         if(AppState.showProgress) {
            AppState.dismissProgress();
            if(AppState.resultCode == 0) {
               Toast.makeText(this.activity, "登录成功", Toast.LENGTH_SHORT).show();
            } else if(AppState.resultCode == -10801030) {
               UiDispatcher.showList(this.callBack, this.activity, AppState.eCardPositions, null);
            } else if(AppState.resultCode != -10801020 && AppState.resultCode != -10801010) {
               Toast.makeText(this.activity, OpenAPI.getStatusText(), Toast.LENGTH_SHORT).show();
            } else {
               UiDispatcher.showDialog(this.callBack, this.activity, AppState.eKeyChallenge, AppState.eKeyPositions, null);
            }
         }
      } catch (Exception e) {
         AppState.resultCode = -10801002;
         if(AppState.showProgress) {
            Toast.makeText(this.activity, "登录失败", Toast.LENGTH_SHORT).show();
         }
      }

      // Starts only when the final code is 0.
      if(AppState.resultCode == 0) {
         new LoginFeedBackPopTask(this.activity).execute(new String[0]);
      }

      // Always last, after queueing and UI, including on rate-limit and exception paths.
      this.callBack.doCallBack();
   }

   // When the operation code is 15, the record's type gets the "01" suffix.
   private void markSpecialRecord(ReportRecord record) {
      if(record != null) {
         if(AppState.operationCode == 15) {
            // For example, "110" becomes "11001".
            record.setStep(record.getStep() + "01");
         }

      }
   }

   protected void onPostExecute(Object result) {
      this.onLoginResult((String)result);
   }

   protected Object doInBackground(Object[] params) {
      return this.doLogin();
   }
}
