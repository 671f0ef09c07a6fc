/*
 * Shows a short reward notice, a diamond or music-note icon with a count, started through
 * showTipsGetSuccedDialog with the count and type as extras. It closes on any key, on a touch
 * inside or outside, and by itself after 3 seconds.
 */
package com.ixvotec.tile2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixvotec.tiles2.R;

public class TipsGetGiftSuccedDialog extends Activity {
	
	public static final String SONG_NAME = "song_name";
	public static final String COUNT_REWARDES = "count_rewardes";
	public static final String TYPE_REWARDES = "type_rewardes";

	private static final int TYPE_REWARDS_DIAMOND = 1;
	private static final int TYPE_REWARDS_NOTE = 2;
	
	private TextView titleView;
	private TextView rewardView;
	
	/**
	 * Starts nothing unless type is 1 (diamond) or 2 (note) and the count is at least 1; a
	 * non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
	 */
	public static void showTipsGetSuccedDialog(Context context, int rewardTypeSum, int type) {
		if((type == TYPE_REWARDS_DIAMOND || type == TYPE_REWARDS_NOTE)
			&& rewardTypeSum >= 1) {
			Intent intent = new Intent();
			intent.setClass(context, TipsGetGiftSuccedDialog.class);
			intent.putExtra(COUNT_REWARDES, rewardTypeSum);
			intent.putExtra(TYPE_REWARDES, type);
			if(!(context instanceof Activity)){
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}

	/**
	 * Any key event, down or up, closes the notice before normal dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent paramKeyEvent)
    {
      finish();
      return super.dispatchKeyEvent(paramKeyEvent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"fonts/SofiaSansExtraCondensed.ttf");
		getIntent().getStringExtra(SONG_NAME);
		setContentView(R.layout.tipsgetgift_dialog);
		titleView = (TextView) findViewById(R.id.tipsgetgift_dialog_tvtop);
		rewardView = (TextView) findViewById(R.id.tipsgetgift_dialog_tvbottom);
		titleView.setText(getResources().getString(R.string.installsuccess));
		int type = getIntent().getIntExtra(TYPE_REWARDES, -1);
		int typeCount = getIntent().getIntExtra(COUNT_REWARDES, -1);
		// Type 1 gets the diamond icon and any other value the note; a count of 3 shows " x 3".
		if(type == TYPE_REWARDS_DIAMOND) {
			rewardView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.diamond), null, null, null);
		} else {
			rewardView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.musicnote), null, null, null);
		}
		rewardView.setText(" x " + typeCount);
	
		if (null != typeface) {
			rewardView.setTypeface(typeface);
			titleView.setTypeface(typeface);
		}
		setFinishOnTouchOutside(true);
		// Posted on the main thread; if a key or touch already closed the notice, the check skips
		// a second finish.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (TipsGetGiftSuccedDialog.this.isFinishing())
					return;
				TipsGetGiftSuccedDialog.this.finish();
			}
		}, 3000L);
	}
	
	public boolean onTouchEvent(MotionEvent paramMotionEvent)  {
	      finish();
	      return super.onTouchEvent(paramMotionEvent);
	}
}
