/*
 * Builds a cancelable dialog whose content is an inflated loading layout, with an animation
 * already running on its image.
 */
package com.ixvotec.tile2.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvotec.tiles2.R;

public class LoadingDialog {

	/**
	 * 得到自定义的progressDialog
	 * 
	 * @param context
	 * @return
	 */
	public static Dialog createLoadingDialog(Context context) {

		// Inflating with a null parent leaves the layout params to be supplied by setContentView
		// below.
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_loading,
				null);// 得到加载view
		ImageView imageView = (ImageView) v.findViewById(R.id.img_loading);// 加载动画
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_anim);
		// 使用ImageView显示动画
		imageView.startAnimation(hyperspaceJumpAnimation);

		Dialog loadingDialog = new Dialog(context, R.style.dialog);// 创建自定义样式dialog

		// The back key cancels the dialog.
		loadingDialog.setCancelable(true);// 可以用“返回键”取消
		loadingDialog.setContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
		// The dialog is returned without being shown, so the caller has to call show().
		return loadingDialog;

	}
}
