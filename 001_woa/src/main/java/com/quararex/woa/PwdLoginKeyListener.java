package com.quararex.woa;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import com.quararex.woa.android.OpenAPI;

/**
 * Key handler for the password field. On Enter it clears the field and starts a password login,
 * using the account text from the view with id 1.
 */
class PwdLoginKeyListener implements View.OnKeyListener{
	final ToastRunnable owner;
	final EditText input;
	final TableLayout layout;
	
	PwdLoginKeyListener(ToastRunnable owner, EditText input, TableLayout layout){
		this.owner = owner;
		this.input = input;
		this.layout = layout;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_ENTER){
			String password = input.getText().toString().trim();
			
			// The static flag makes only the first non-blank Enter submit, because the key-up
			// event of the same press reaches this listener too.
			if(StringUtils.isBlank(password) || UiDispatcher.loginSubmitted){
				//nothing to do
			}else{
				// The field is cleared before the login call, while the password is already held
				// in a local variable.
				input.setText("");
				UiDispatcher.loginSubmitted = true;
				EditText accountField = (EditText)layout.findViewById(1);
				// The account is not checked for blank here, unlike in the login button handler.
				String account = accountField.getText().toString().trim();
				OpenAPI.pwdLogin(owner.callback, AppState.appId, account, password, AppState.autoLogin, AppState.showProgress, owner.activity, AppState.extParamIn);
			}
			
			return true;
		}else{
			return false;
		}
	}
}
