/*
 * Handles the dynamic-password dialog's confirm button. It joins the digit fields into one code
 * and logs in through OpenAPI.eKeyLogin, or shows a prompt when any field is blank.
 */
package com.quararex.woa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TableLayout;

import com.quararex.woa.android.OpenAPI;

class KeyInputListener implements DialogInterface.OnClickListener {

    final DialogRunnable owner;

    final TableLayout layout;

    KeyInputListener(DialogRunnable owner, TableLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    public void onClick(DialogInterface dialog, int which) {
        // with a challenge field 10 holds the whole code, else fields 10.. hold one digit per position
        int count = StringUtils.isNotBlank(owner.challenge) ? 1 : owner.dynamicKey.length();
        String otp = "";
        boolean blank = false;
        for (int i = 0; i < count; i++) {
            // Field ids start at 10 and follow the position order. For example, a three-character
            // dynamicKey reads fields 10, 11 and 12, in that order.
            String digit = ((EditText) layout.findViewById(10 + i)).getText().toString().trim();
            // A single blank field rejects the whole input, though the loop still reads every
            // field.
            blank = blank || StringUtils.isBlank(digit);
            otp += digit;
        }

        if (blank) {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
            builder.setMessage("\u8bf7\u8f93\u5165\u52a8\u6001\u5bc6\u7801");
            // The prompt's button is handed this listener through ConfirmClickListener.
            builder.setPositiveButton("\u786e\u5b9a", new ConfirmClickListener(this));
            builder.show();
        } else {
            OpenAPI.eKeyLogin(owner.callback, otp, owner.activity);
        }
    }
}
