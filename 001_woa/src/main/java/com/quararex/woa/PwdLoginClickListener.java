package com.quararex.woa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TableLayout;

import com.quararex.woa.android.OpenAPI;

/**
 * Login button handler. It reads the account from the view with id 1 and the password from the
 * view with id 3, both trimmed. It shows a prompt if either is blank, and otherwise starts a
 * password login with the shared AppState settings.
 */
class PwdLoginClickListener implements DialogInterface.OnClickListener{
	final ToastRunnable owner;
	final TableLayout layout;
	
	PwdLoginClickListener(ToastRunnable owner, TableLayout layout){
		this.owner = owner;
		this.layout = layout;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		EditText account = (EditText)layout.findViewById(1);
		EditText password = (EditText)layout.findViewById(3);
		String accountStr = account.getText().toString().trim();
		String passwordStr = password.getText().toString().trim();
		
		// Both fields are required. The login call is made only when both are non-blank.
		if(StringUtils.isBlank(accountStr) || StringUtils.isBlank(passwordStr)){
			AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
			builder.setMessage("请输入盛大账号和密码");
			builder.setPositiveButton("确定", new DialogClickListener(this));
			builder.show();
		}else{
			OpenAPI.pwdLogin(owner.callback, AppState.appId, accountStr, passwordStr, AppState.autoLogin, AppState.showProgress, owner.activity, AppState.extParamIn);
		}
	}
}
