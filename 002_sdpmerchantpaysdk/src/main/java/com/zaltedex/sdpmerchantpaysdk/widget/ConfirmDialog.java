/*
 * A two-button confirmation dialog, configured through chained setters and built when shown. The
 * setters only store the title, the message, the button labels and the listeners, with default
 * texts for each. show() inflates the dialog layout by resource name and copies the stored values
 * into its views. It attaches the click handlers and then displays the dialog. Each button calls
 * its listener, if one was set, with this dialog and the matching DialogInterface button constant,
 * then dismisses.
 */
package com.zaltedex.sdpmerchantpaysdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class ConfirmDialog extends Dialog {

    private Context context;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private TextView titleView;
    private TextView messageView;

    /**
     * Defaults used when a setter is never called; the message starts empty.
     */
    private String title = "温馨提示", negativeText = "取消", positiveText = "确定", message = "";

    private Button positiveButton;
    private Button negativeButton;

    public ConfirmDialog(@NonNull Context context) {
        // The theme is found by name in the app's package, so a style named SDPDialogTheme must be
        // defined there.
        this(context, context.getResources().getIdentifier("SDPDialogTheme", "style", context.getPackageName()));
        this.context = context;
    }

    private ConfirmDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    /**
     * Setters return this so calls can be chained and end in show(); nothing on screen changes
     * until show() runs again.
     */
    public final ConfirmDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    public final ConfirmDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public final ConfirmDialog setNegativeButton(String negativeText, DialogInterface.OnClickListener onNegativeListener) {
        this.negativeText = negativeText;
        this.negativeListener = onNegativeListener;
        return this;
    }

    public final ConfirmDialog setPositiveButton(String positiveText, DialogInterface.OnClickListener onPositiveListener) {
        this.positiveText = positiveText;
        this.positiveListener = onPositiveListener;
        return this;
    }

    @Override
    public final void show() {

        Resources resources = this.context.getResources();

        int layoutId = resources.getIdentifier("sdp_dialog_normal", "layout", this.context.getPackageName());
        // A fresh view is inflated on every show(), so values set between two shows appear on the
        // second one, replacing the earlier views.
        View view = LayoutInflater.from(this.getContext()).inflate(layoutId, null);

        int positiveButtonId = resources.getIdentifier("normal_positive_btn", "id", this.context.getPackageName());
        this.positiveButton = (Button) view.findViewById(positiveButtonId);
        this.positiveButton.setText(this.positiveText);
        this.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the button then only dismisses the dialog.
                if (ConfirmDialog.this.positiveListener != null) {
                    ConfirmDialog.this.positiveListener.onClick(ConfirmDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                // Dismissal comes after the listener, so the listener runs while the dialog is
                // still showing.
                ConfirmDialog.this.dismiss();
            }
        });

        int negativeButtonId = resources.getIdentifier("normal_negative_btn", "id", this.context.getPackageName());
        this.negativeButton = (Button) view.findViewById(negativeButtonId);
        this.negativeButton.setText(this.negativeText);
        this.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConfirmDialog.this.negativeListener != null) {
                    ConfirmDialog.this.negativeListener.onClick(ConfirmDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                ConfirmDialog.this.dismiss();
            }
        });

        int titleViewId = resources.getIdentifier("normal_title_tv", "id", this.context.getPackageName());
        this.titleView = (TextView) view.findViewById(titleViewId);
        this.titleView.setText(this.title);

        int messageViewId = resources.getIdentifier("normal_content_tv", "id", this.context.getPackageName());
        this.messageView = (TextView) view.findViewById(messageViewId);
        this.messageView.setText(this.message);

        // The content is set before super.show() so the dialog appears with the filled layout.
        setContentView(view);

        super.show();
    }
}
