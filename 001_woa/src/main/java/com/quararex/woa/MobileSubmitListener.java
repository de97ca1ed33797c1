/*
 * Handles the phone dialog's submit button. It reads the trimmed number from view 101 and, when
 * AppState.showCountrySpinner is set, the country chosen in spinner 102. A blank number shows a
 * prompt; otherwise it starts OpenAPI.customMobileLogin with "code-number".
 */
package com.quararex.woa;

import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.quararex.woa.android.OpenAPI;

class MobileSubmitListener implements OnClickListener {
   final TableLayout layout;
   final PhoneLoginDialogTask parent;

   MobileSubmitListener(PhoneLoginDialogTask parent, TableLayout layout) {
      this.parent = parent;
      this.layout = layout;
   }

   public void onClick(DialogInterface dialog, int which) {
      EditText mobileField = (EditText)this.layout.findViewById(101);
      String mobile = mobileField.getText().toString().trim();
      // Used when the spinner is off or reading it throws. A selected name missing from the list
      // yields an empty code instead.
      String countryCode = "86";
      if(AppState.showCountrySpinner) {
         try {
            Spinner countrySpinner = (Spinner)this.layout.findViewById(102);
            String selectedCountry = (String)countrySpinner.getSelectedItem();
            countryCode = CountryCodeUtil.getCountryCode(this.parent.activity, selectedCountry);
         } catch (Exception e) {
            Logger.logWarnWithError("MobileLoginUI", "获取国家代码出错: ", e);
         }
      }

      if(StringUtils.isBlank(mobile)) {
         Builder builder = new Builder(this.parent.activity);
         builder.setMessage("请输入手机号码");
         builder.setPositiveButton("确定", new PrimaryClickListener(this));
         builder.show();
      } else {
         Logger.logInfo("MobileLoginUI", "提交手机号码: " + countryCode + "-" + mobile);
         // With code "86" and number "12345", the account string is "86-12345".
         OpenAPI.customMobileLogin(this.parent.callback, AppState.appId, countryCode + "-" + mobile, true, this.parent.activity, AppState.extParamIn);
      }

   }
}
