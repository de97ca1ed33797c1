/*
 * Cancel handler for the phone-number dialog. It cancels the dialog, sets AppState.resultCode to
 * -10801017, then runs the parent's callback, which therefore sees that code.
 */
package com.quararex.woa;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class MobileDialogCancelListener implements OnClickListener {
   final PhoneLoginDialogTask parent;

   MobileDialogCancelListener(PhoneLoginDialogTask parent) {
      this.parent = parent;
   }

   public void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
      AppState.resultCode = -10801017;
      this.parent.callback.doCallBack();
   }
}
