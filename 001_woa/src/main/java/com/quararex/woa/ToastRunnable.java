/*
 * Shows a modal dialog with an account field and a masked password field, each under a prompt
 * label. On confirm it passes layout to PwdLoginClickListener, and on cancel it runs
 * CancelCallBackListener. The account field is pre-filled from the stored "pt" value unless that
 * equals the stored "locMobile" value; the password always starts empty.
 */
package com.quararex.woa;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quararex.woa.android.CallBack;

final class ToastRunnable implements Runnable {

    final Activity activity;

    final CallBack callback;

    ToastRunnable(Activity activity, CallBack callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void run() {
        TableLayout layout = new TableLayout(activity);
        layout.setStretchAllColumns(true);
        layout.setPadding(10, 0, 10, 0);

        // Even entries are labels, and odd entries are the initial text of the field in the next
        // row.
        String texts[] = { "请输入盛大账号", "", "请输入密码", "" };
        // Skipped when "pt" is absent or equal to "locMobile", which leaves the account field
        // empty.
        if (PrefsStore.getString(activity, "pt") != null && !PrefsStore.getString(activity, "pt").equals(PrefsStore.getString(activity, "locMobile"))) {
            texts[1] = PrefsStore.getString(activity, "pt");
        }
        for (int i = 0; i < texts.length; i++) {
            TableRow row = new TableRow(activity);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            if (i == 0 || i == 2) {
                TextView tv = new TextView(activity);
                tv.setText(texts[i]);
                row.addView(tv);
            } else if (i == 1) {
                ChangeNotifyEditText editText = new ChangeNotifyEditText(activity);
                editText.setText(texts[i]);
                editText.setOnKeyListener(new FocusNextKeyListener(this, editText, layout));
                // Ids are the row index: 1 for the account field and 3 for the password field.
                editText.setId(i);
                row.addView(editText);
            } else {
                ChangeNotifyEditText editText = new ChangeNotifyEditText(activity);
                editText.setText(texts[i]);
                // Key events on the password field go to PwdLoginKeyListener, while the account
                // field uses FocusNextKeyListener.
                editText.setOnKeyListener(new PwdLoginKeyListener(this, editText, layout));
                editText.setId(i);
                editText.setTransformationMethod(new PasswordTransformationMethod());
                row.addView(editText);
            }
            layout.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("请输入盛大账号和密码");
        dialog.setView(layout);
        dialog.setPositiveButton("\u767b\u5f55", new PwdLoginClickListener(this, layout));
        dialog.setNegativeButton("\u53d6\u6d88", new CancelCallBackListener(this));
        // Not cancelable, so only the buttons close the dialog.
        dialog.setCancelable(false);
        dialog.show();
    }
}
