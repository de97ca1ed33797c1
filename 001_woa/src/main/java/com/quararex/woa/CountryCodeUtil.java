/*
 * Maps between country names and dialing codes using the SdkConfig list. It also posts the
 * phone-number and verify-code dialog tasks to AppState.mainHandler, so they run on that handler's
 * thread.
 */
package com.quararex.woa;

import android.app.Activity;
import android.content.Context;

import com.quararex.woa.android.CallBack;

public class CountryCodeUtil {
   /**
    * The array matches the list's size and order. A null entry or a blank name leaves a null slot,
    * so callers that show it must expect nulls.
    */
   public static final String[] getCountryCodes(Context context) {
      String[] names = new String[SdkConfig.getCountryCodes(context).size()];

      for(int i = 0; i < names.length; ++i) {
         CountryCode country = SdkConfig.getCountryCodes(context).get(i);
         if(country != null && StringUtils.isNotBlank(country.getName())) {
            names[i] = country.getName();
         }
      }

      return names;
   }

   public static final String getCountryCode(Context context, String countryName) {
      if(countryName == null) {
         // A null name falls back to "86", while a name not in the list yields an empty string.
         // The first matching entry wins.
         return "86";
      } else {
         int size = SdkConfig.getCountryCodes(context).size();
         for(int i = 0; i < size; ++i) {
            CountryCode country = SdkConfig.getCountryCodes(context).get(i);
            if(country != null && countryName.equals(country.getName())) {
               return country.getCode();
            }
         }

         return "";
      }
   }

   public static void showMobileInputDialog(CallBack callBack, Activity activity) {
      AppState.mainHandler.post(new PhoneLoginDialogTask(activity, callBack));
   }

   public static void showVerifyCodeDialog(CallBack callBack, Activity activity) {
      AppState.mainHandler.post(new VerifyCodeDialogTask(activity, callBack));
   }
}
