/*
 * Builds a centred, themed dialog whose image spins without end while work runs, such as a server
 * request. build makes and returns a second instance with the content and animation set up, so
 * callers use the returned dialog. That instance keeps the image, so its dismiss can stop the
 * spin.
 */
package com.zaltedex.sdpmerchantpaysdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public final class LoadingDialog extends Dialog {

	private Context context;

	/** 进度框 WITH ANIMATION */
	private ImageView progressImage;

	/** standard loading dialog */
	public LoadingDialog(Context context) {
		super(context);
		this.context = context;
	}

	/** customize loading dialog */
	private LoadingDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * Callers must show the dialog this returns, not the one it was called on, which has no
	 * content.
	 */
	public final LoadingDialog build() {
		Resources resources = context.getResources();
		int themeId = resources.getIdentifier("SDPLoadingDialogTheme", "style",
				context.getPackageName());
		LoadingDialog dialog = new LoadingDialog(context, themeId);

		int dialogId = getResourceId(context, "sdp_dialog_loading", "layout");
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(dialogId, null);
		dialog.setContentView(dialogView);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;

		// 进度图存在返回的对话框上，它的 dismiss 才能停止旋转
		dialog.progressImage = (ImageView) dialogView.findViewById(getResourceId(
				context, "zaltedex_dialog_loading_progressbar", "id"));

		// Turns the image a full 360 degrees around its own centre.
		Animation rotateAnimation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f); // 创建动画并设置参数
		// One turn takes 800 ms at a constant speed because of the linear interpolator.
		rotateAnimation.setDuration(800); // 设置旋转时间
		rotateAnimation.setInterpolator(new LinearInterpolator());
		// The spin continues until the animation is cleared.
		rotateAnimation.setRepeatCount(Animation.INFINITE); // 设置动画循环播放
		// setAnimation attaches the animation to the image, and it runs when the dialog draws the
		// image.
		dialog.progressImage.setAnimation(rotateAnimation); // 通过ImageView设置动画播放
		return dialog;
	}

	/**
	 * Looks up a resource by name in the host app's package; an unknown name gives 0.
	 */
	private static int getResourceId(Context context, String name, String defType) {
		return context.getResources().getIdentifier(name, defType,
				context.getPackageName());
	}

	/**
	 * On the builder instance progressImage is null, so only the built dialog stops an animation
	 * here.
	 */
	public final void dismiss() {
		super.dismiss();
		if (progressImage != null) {
			progressImage.clearAnimation();
		}
	}
}
