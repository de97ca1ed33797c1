package com.quararex.woa;

import android.app.Activity;

import com.quararex.woa.android.CallBack;

/**
 * Posts the login dialogs on AppState.mainHandler, so any thread may ask for them.
 */
public class UiDispatcher {

    // Enter-key guards of the password dialog: Enter in the account field, Enter in the password field
    public static boolean accountEntered = false;

    public static boolean loginSubmitted = false;

    // e-key dialog: the challenge, or the positions of the dynamic key
    public static void showDialog(CallBack callBack, Activity activity, String challenge, String positions, String extra) {
        AppState.mainHandler.post(new DialogRunnable(activity, challenge, positions, callBack, extra));
    }

    // e-card dialog: the positions, and the digits already typed (or null)
    public static void showList(CallBack callBack, Activity activity, String labels[], String values[]) {
        AppState.mainHandler.post(new InputFormConfig(activity, labels, values, callBack));
    }

    // password dialog
    public static void showDialog(CallBack callBack, Activity activity, String extParamIn) {
        accountEntered = false;
        loginSubmitted = false;
        AppState.mainHandler.post(new ToastRunnable(activity, callBack));
    }
}
