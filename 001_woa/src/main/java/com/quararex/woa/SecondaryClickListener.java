/*
 * Dialog click handler that ignores the pressed button and calls
 * CountryCodeUtil.showVerifyCodeDialog with the held listener's parent callback and activity.
 */
package com.quararex.woa;

import android.content.DialogInterface;

class SecondaryClickListener implements DialogInterface.OnClickListener{
	final VerifyCodeSubmitListener holder;

	SecondaryClickListener(VerifyCodeSubmitListener listener){
		this.holder = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Parent is read when the click happens, not at construction, so it must be non-null by
		// then.
		CountryCodeUtil.showVerifyCodeDialog(holder.parent.callback, holder.parent.activity);
	}	
}
