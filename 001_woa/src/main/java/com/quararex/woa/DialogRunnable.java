/*
 * Builds and shows a modal dialog for a one-time code, then hands its layout to KeyInputListener
 * on confirm or runs AbortCallbackListener on cancel. With a non-blank challenge it shows the
 * challenge and one digit-only field. Otherwise it lays out the characters of dynamicKey, each
 * above its own single-digit field. Views and the dialog are created in run, so it has to execute
 * on activity's UI thread.
 */
package com.quararex.woa;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quararex.woa.android.CallBack;

final class DialogRunnable implements Runnable {

    final Activity activity;

    final String challenge;

    final String dynamicKey;

    final CallBack callback;

    final String extraData;

    DialogRunnable(Activity activity, String challenge, String dynamicKey, CallBack callback, String extraData) {
        this.activity = activity;
        this.challenge = challenge;
        this.dynamicKey = dynamicKey;
        this.callback = callback;
        this.extraData = extraData;
    }

    public void run() {
        TableLayout layout = new TableLayout(activity);
        layout.setStretchAllColumns(true);
        layout.setPadding(10, 0, 10, 0);

        // The challenge branch takes precedence: dynamicKey is ignored whenever challenge is
        // non-blank.
        if (StringUtils.isNotBlank(challenge)) {
            TextView label = new TextView(activity);
            label.setText("\u8bf7\u8f93\u5165\u6311\u6218\u7801:" + challenge);
            layout.addView(label);
            label = new TextView(activity);
            label.setText("\u8bf7\u8f93\u5165\u60a8\u7684\u52a8\u6001\u5bc6\u7801:");
            layout.addView(label);
            EditText editText = new EditText(activity);
            editText.setKeyListener(new DigitsKeyListener());
            // No reference to the field is kept, so its id is the only handle on it inside layout;
            // 10 is also the first id used by the other branch.
            editText.setId(10);
            layout.addView(editText);
        } else {
            // Inner grid: row 0 holds one label per dynamicKey character, and row 1 holds one
            // input per character in the same column.
            final TableLayout table = new TableLayout(activity);
            table.setStretchAllColumns(true);
            table.setShrinkAllColumns(true);
            // without a dynamic key no dialog is shown
            if (StringUtils.isBlank(dynamicKey)) {
                return;
            }
            for (int i = 0; i < 2; i++) {
                TableRow row = new TableRow(activity);

                row.setGravity(Gravity.CENTER_HORIZONTAL);

                char chars[] = dynamicKey.toCharArray();

                for (int j = 0; j < chars.length; j++) {
                    if (i == 0) {
                        TextView tv = new TextView(activity);
                        tv.setText(String.valueOf(chars[j]));
                        tv.setGravity(Gravity.CENTER_HORIZONTAL);
                        row.addView(tv);
                    } else {
                        ChangeNotifyEditText editText = new ChangeNotifyEditText(activity);
                        // The watcher gets the inner table rather than layout, whereas
                        // InputFormConfig passes its root layout.
                        editText.setTextChangeListener(new InputFocusWatcher(this, editText, table));
                        // Ids run 10, 11, ... by column, so a four-character key yields fields 10
                        // to 13.
                        editText.setId(10 + j);
                        // One digit per field, enforced by the length filter together with
                        // DigitsKeyListener.
                        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
                        editText.setKeyListener(new DigitsKeyListener());
                        editText.setGravity(Gravity.CENTER_HORIZONTAL);
                        row.addView(editText);
                    }
                }
                table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            }
            layout.addView(table);
            TextView label = new TextView(activity);
            label.setText("\u8bf7\u8f93\u5165\u5bf9\u5e94\u7684\u52a8\u6001\u5bc6\u94a5\u5b8c\u6210\u5bc6\u4fdd\u8ba4\u8bc1");
            layout.addView(label);
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("\u52a8\u6001\u5bc6\u5b9d");
        dialog.setView(layout);
        dialog.setPositiveButton("\u786e\u5b9a", new KeyInputListener(this, layout));
        dialog.setNegativeButton("\u53d6\u6d88", new AbortCallbackListener(this));
        // Not cancelable, so back or an outside tap cannot close it; only the two buttons end the
        // dialog.
        dialog.setCancelable(false);
        dialog.show();
    }
}
