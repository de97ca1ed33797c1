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
			String mobile = input.getText().toString().trim();
			
			if(StringUtils.isBlank(mobile) || UiDispatcher.progressShown){
				//nothing to do
			}else{
				input.setText(mobile);
				UiDispatcher.progressShown = true;
				View nextView = layout.findViewById(3);
				nextView.requestFocus();
			}
			return true;
		}else{
			return false;
		}
	}
}
