/*
 * Click handler that reopens the dialog through UiDispatcher.showDialog, taking callback and
 * activity from the PwdLoginClickListener's owner and the current AppState.extParamIn.
 */
package com.quararex.woa;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {

    final PwdLoginClickListener owner;

    DialogClickListener(PwdLoginClickListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        UiDispatcher.showDialog(owner.owner.callback, owner.owner.activity, AppState.extParamIn);
    }
}
