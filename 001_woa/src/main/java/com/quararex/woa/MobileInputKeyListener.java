/*
 * Handles Enter in a field of the phone-login layout, passing focus to view 101, which is the view
 * MobileSubmitListener reads as the mobile number.
 */
package com.quararex.woa;

import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.EditText;
import android.widget.TableLayout;

class MobileInputKeyListener implements OnKeyListener {
   final EditText inputField;
   final TableLayout layout;
   final PhoneLoginDialogTask parent;

   MobileInputKeyListener(PhoneLoginDialogTask parent, EditText inputField, TableLayout layout) {
      this.parent = parent;
      this.inputField = inputField;
      this.layout = layout;
   }

   public boolean onKey(View view, int keyCode, KeyEvent event) {
      if(keyCode == KeyEvent.KEYCODE_ENTER) {
         String text = this.inputField.getText().toString().trim();
         // Non-blank input is trimmed and focus moves to view 101. Blank input leaves text and
         // focus as they are.
         if(!StringUtils.isBlank(text)) {
            this.inputField.setText(text);
            this.layout.findViewById(101).requestFocus();
         }

         // Returning true consumes Enter even when the input is blank, so the key never reaches
         // the field's own handling. Other keys pass through.
         return true;
      } else {
         return false;
      }
   }
}
