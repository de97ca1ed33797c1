/*
 * Sends an SMS carrying the app id and account name to a number read from PrefsStore, and times
 * each step as a ReportRecord. doInBackground runs sendRelateSms, which finds the number, builds
 * and sends the message, and sets AppState.resultCode. onPostExecute queues a summary record and
 * the two step records, starts SubmitDataTask and runs the callback last. AppState.startTime must
 * be set before execute, because the summary's duration is measured from it.
 */
package com.quararex.woa;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quararex.woa.android.CallBack;

import java.util.Date;

public class RelateMobileTask extends AsyncTask {
   private String accountName = "";
   private ReportRecord summaryRecord = null;
   private ReportRecord ssnRecord = null;
   private ReportRecord smsRecord = null;
   private CallBack callBack;
   private Activity activity;

   public RelateMobileTask(CallBack callBack, Activity activity, String accountName) {
      this.callBack = callBack;
      this.activity = activity;
      this.accountName = accountName;
   }

   protected String sendRelateSms(String... params) {
      long startTime = System.currentTimeMillis();
      AppState.resultCode = -10801001;
      if(AppState.showProgress) {
         AppState.showProgressMessage(this.activity, "检查通讯网络情况");
      }

      long endTime = 0L;
      int smsResult = 0;
      String ssn = this.resolveSsn();
      endTime = System.currentTimeMillis();
      // The number lookup is always reported with result 0, even if the number came back blank.
      this.ssnRecord = new ReportRecord(this.activity, AppState.operationCode, "110", startTime, 0, endTime - startTime, 0);
      startTime = System.currentTimeMillis();
      if(AppState.showProgress) {
         AppState.showProgressMessage(this.activity, "正在发送短信");
      }

      String message = "";
      // The prefix depends only on whether the default host list equals the test one. With app id
      // "7" and account "abc", the message is "WOUM7-abc", or "TESTWOUM7-abc" against the test
      // hosts.
      if(WoaConstants.defaultHosts.equals(WoaConstants.testHosts)) {
         message = message + "TESTWOUM" + AppState.appId + "-" + this.accountName;
      } else {
         message = message + "WOUM" + AppState.appId + "-" + this.accountName;
      }

      Logger.logInfo("RelateUserMobileTask", "给[" + ssn + "]发送短信: " + message);
      boolean sent = SmsSender.sendSms(this.activity, ssn, message);
      if(!sent) {
         // A verify error already in AppState.resultCode is kept; any other failure becomes
         // -10801006. Either value is copied into the send record.
         if(!AppState.isVerifyError()) {
            AppState.resultCode = -10801006;
         }

         smsResult = AppState.resultCode;
      }

      endTime = System.currentTimeMillis();
      this.smsRecord = new ReportRecord(this.activity, AppState.operationCode, "120", startTime, smsResult, endTime - startTime, 0);
      if(!sent) {
         return null;
      } else {
         // Only a successful send sets 0. Both branches return null, so the return value carries
         // no outcome.
         AppState.resultCode = 0;
         return null;
      }
   }

   protected void onRelateResult(String result) {
      Date now = new Date();
      long elapsed = now.getTime() - AppState.startTime.getTime();
      // The summary spans from AppState.startTime to now, so it includes time before this task
      // started.
      this.summaryRecord = new ReportRecord(this.activity, AppState.operationCode, "0", AppState.startTime.getTime(), AppState.resultCode, elapsed, 0);
      if(AppState.showProgress) {
         AppState.dismissProgress();
         if(AppState.resultCode == 0) {
            Toast.makeText(this.activity, "数字账号关联手机号码的短信发送成功", Toast.LENGTH_SHORT).show();
         }
      }

      if(this.summaryRecord != null) {
         DataCollectionQueue.enqueue(this.activity, this.summaryRecord);
      }

      if(this.ssnRecord != null) {
         DataCollectionQueue.enqueue(this.activity, this.ssnRecord);
      }

      if(this.smsRecord != null) {
         DataCollectionQueue.enqueue(this.activity, this.smsRecord);
      }

      // The records from this run are queued before the submit task is started and before the
      // callback runs.
      SubmitDataTask submitTask = new SubmitDataTask(this.activity);
      submitTask.execute(new String[0]);
      this.callBack.doCallBack();
   }

   /**
    * Returns the stored SSN if it is not blank. Otherwise it calls fetchGuid with "206" and reads
    * it again. That result is not checked for blank here.
    */
   private String resolveSsn() {
      String ssn = PrefsStore.getSmsNumber(this.activity);
      if(StringUtils.isNotBlank(ssn)) {
         Logger.logInfo("RelateUserMobileTask", "ssn=" + ssn);
         return ssn;
      } else {
         GuidService.fetchGuid(this.activity, "206");
         ssn = PrefsStore.getSmsNumber(this.activity);
         return ssn;
      }
   }

   protected void onPostExecute(Object result) {
      this.onRelateResult((String)result);
   }

   protected Object doInBackground(Object[] params) {
      return this.sendRelateSms();
   }
}
