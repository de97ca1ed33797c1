/*
 * Handles the verify-code dialog's submit button. A blank trimmed code shows a prompt whose button
 * uses SecondaryClickListener. Otherwise the code goes to OpenAPI.validateCodeLogin with the
 * parent's callback and activity.
 */
package com.quararex.woa;

import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.EditText;

import com.quararex.woa.android.OpenAPI;

class VerifyCodeSubmitListener implements OnClickListener {
   final EditText inputField;
   final VerifyCodeDialogTask parent;

   VerifyCodeSubmitListener(VerifyCodeDialogTask parent, EditText inputField) {
      this.parent = parent;
      this.inputField = inputField;
   }

   public void onClick(DialogInterface dialog, int which) {
      String verifyCode = this.inputField.getText().toString().trim();
      if(StringUtils.isBlank(verifyCode)) {
         Builder builder = new Builder(this.parent.activity);
         builder.setMessage("请输入验证码");
         builder.setPositiveButton("确定", new SecondaryClickListener(this));
         builder.show();
      } else {
         // Only the fact of submission is logged, not the code itself.
         Logger.logInfo("MobileLoginUI", "提交验证码");
         OpenAPI.validateCodeLogin(this.parent.callback, verifyCode, this.parent.activity);
      }

   }
}
