/*
 * Shows a modal dialog that asks for numbers at the positions given in labels, with one two-digit
 * field per label, optionally pre-filled from values. Confirm passes layout to
 * ECardLoginClickListener, and cancel goes to DismissCallbackListener. labels must be non-null,
 * while values may be null or shorter than labels.
 */
package com.quararex.woa;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quararex.woa.android.CallBack;

final class InputFormConfig implements Runnable {

    final Activity activity;

    final String labels[];

    final String values[];
    
    final CallBack callback;
    
    InputFormConfig(Activity activity, String labels[], String values[], CallBack callback) {
        this.activity = activity;
        this.labels = labels;
        this.values = values;
        this.callback = callback; 
    }

    public void run() {
        TableLayout layout = new TableLayout(activity);
        layout.setStretchAllColumns(true);
        layout.setPadding(10, 0, 10, 0);

        // Row 0 carries the labels and row 1 the inputs, so column j pairs labels[j] with the
        // field whose id is 10 + j.
        for (int i = 0; i < 2; i++) {
            TableRow row = new TableRow(activity);
            row.setGravity(Gravity.CENTER_HORIZONTAL);

            for (int j = 0; j < labels.length; j++) {
                if (i == 0) {
                    TextView tv = new TextView(activity);
                    tv.setText(labels[j]);
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    row.addView(tv);
                } else {
                    ChangeNotifyEditText editText = new ChangeNotifyEditText(activity);
                    // Here the focus watcher gets the root layout, which directly holds the rows
                    // of fields.
                    editText.setTextChangeListener(new InputFocusWatcher(this, editText, layout));
                    editText.setId(10 + j);
                    // Pre-fills only when values has a non-blank entry for this column; a values
                    // array of length 1 with three labels fills just field 10.
                    if (values != null && values.length > j && StringUtils.isNotBlank(values[j])) {
                        editText.getText().append(values[j]);
                    }
                    // At most two characters, and digits only.
                    editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
                    editText.setKeyListener(new DigitsKeyListener());
                    editText.setGravity(Gravity.CENTER_HORIZONTAL);
                    row.addView(editText);
                }
            }
            layout.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("\u8bf7\u8f93\u5165\u5b89\u5168\u5361\u4ee5\u4e0b\u4f4d\u7f6e\u6570\u5b57");
        dialog.setView(layout);
        dialog.setPositiveButton("\u786e\u5b9a", new ECardLoginClickListener(this, layout));
        dialog.setNegativeButton("\u53d6\u6d88", new DismissCallbackListener(this));
        // Not cancelable: only the two buttons close it.
        dialog.setCancelable(false);
        dialog.show();
    }
}
