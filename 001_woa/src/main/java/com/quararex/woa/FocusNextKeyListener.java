/*
 * Key handler for the account field. On Enter it trims the entry, writes the trimmed text back and
 * moves focus to the view with id 3, and it does this only once.
 */
package com.quararex.woa;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

class FocusNextKeyListener implements View.OnKeyListener {
	final ToastRunnable owner;
	final EditText input;
	final TableLayout layout;

	FocusNextKeyListener(ToastRunnable owner, EditText input, TableLayout layout){
		this.owner = owner;
		this.input = input;
		this.layout = layout;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_ENTER){
			String account = input.getText().toString().trim();
			
			// The static flag lets only the first non-blank Enter act. Key listeners also get the
			// key-up event of the same press, and without the flag that event would run this step
			// again.
			if(StringUtils.isBlank(account) || UiDispatcher.accountEntered){
				//nothing to do
			}else{
				input.setText(account);
				UiDispatcher.accountEntered = true;
				View nextView = layout.findViewById(3);
				nextView.requestFocus();
			}
			// Enter is consumed even when nothing is done, so the field never handles it itself.
			return true;
		}else{
			return false;
		}
	}
}
