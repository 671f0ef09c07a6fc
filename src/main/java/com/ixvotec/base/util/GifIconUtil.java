/*
 * Shows one floating icon over an Activity. showAt adds a GifImageView to the FrameLayout that is
 * the first child of android.R.id.content and positions it there. It then resolves iconUrl through
 * ParseUrlUtils, downloads the result with ImageDownloadManager, and shows the file as an animated
 * GIF or, if that decode fails, as a plain bitmap. The view, drawable and bitmap live in static
 * fields, so only one icon exists at a time, and showAt first calls hide to remove and recycle the
 * previous one. Both show methods post to the UI thread and attach a click handler after showAt.
 */
package com.ixvotec.base.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvotec.base.util.gif.GifDrawable;
import com.ixvotec.base.util.gif.GifIOException;
import com.ixvotec.base.util.gif.GifImageView;
import com.ixvotec.base.util.imageDownload.BitmapListener;
import com.ixvotec.base.util.imageDownload.ImageDownloadManager;

import java.lang.reflect.Method;

public class GifIconUtil {

	private static Bitmap gifBitmap;
	private static GifDrawable gifDrawable;
	static GifImageView gifView;
	/**
	 * Calls Display.getRealMetrics through reflection to get the full screen height. If that call
	 * fails, dm was never filled and its heightPixels is returned unchanged.
	 */
	private static int getRealHeight(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		int i =0 ;
		Class c;
		try {
			c = Class.forName("android.view.Display");
			Method method = c.getMethod("getRealMetrics",
					DisplayMetrics.class);
			method.invoke(display, dm);
			i = dm.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
			i = dm.heightPixels;
		}
		return i;
	}
	public static void show(final Activity activity, final int x, final int y,
			final int width, final int height, final String iconUrl,
			final String clickUrl) {
		// ShowTask runs showAt on the UI thread and then makes a tap open clickUrl.
		activity.runOnUiThread(new ShowTask(activity, x, y, width, height,
				iconUrl, clickUrl));
	}

	static void showAt(final Activity activity, int x, int y, int width, int height,
			String iconUrl) {
		hide(activity);
		ViewGroup rv = (ViewGroup) activity
				.findViewById(android.R.id.content);
		FrameLayout fl = (FrameLayout) rv.getChildAt(0);
		// hide has just set gifView to null, so a fresh view is created on every call. It stays
		// GONE until an image arrives.
		if (gifView == null) {
			gifView = new GifImageView(activity);
			fl.addView(gifView);
			gifView.setVisibility(View.GONE);
		}
		// FrameLayout assigned FrameLayout.LayoutParams when the view was added without explicit
		// params, which is why this cast holds.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) gifView.getLayoutParams();
		// (x, y) is the icon's centre, with y measured up from the bottom of the screen. On a
		// 1920-pixel-tall screen, x=100, y=200 and width=height=80 give leftMargin 60 and
		// topMargin 1920-200-40 = 1680.
		lp.leftMargin = x - width / 2;
		lp.topMargin = getRealHeight(activity) - y - height / 2;
		lp.width = width;
		lp.height = height;
		gifView.setLayoutParams(lp);
		final ParseUrlUtils parseUrlUtils = new ParseUrlUtils(activity);
		parseUrlUtils.setRegisterListener(new ParseUrlUtils.onParsedUrlFinished() {

			@Override
			public void GetGooglePlayUrlFinished(String url) {
				ImageDownloadManager.getInstance(activity).downloadImage(url,
						new BitmapListener() {

							@Override
							public void onSuccessed(Bitmap bitmap, String key,
									String destPath) {
								// Without a file path there is nothing to decode, so the icon
								// stays hidden.
								if(TextUtils.isEmpty(destPath)) {
									return;
								}
								try {
									// gifDrawable and gifView are the static fields as they stand
									// when the download finishes, not as they were when showAt
									// ran.
									gifDrawable = new GifDrawable(destPath);
									gifDrawable.reset();
									gifDrawable.start();
									gifView.setImageDrawable(gifDrawable);
									gifView.setVisibility(View.VISIBLE);
								} catch (GifIOException e) {
									// 不是GIF时按普通图片显示
									gifBitmap = BitmapFactory.decodeFile(destPath);
                                    if (null != gifBitmap && null != gifView) {
                                        gifView.setImageBitmap(gifBitmap);
                                        gifView.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
							}

							// A failed download leaves the view GONE.
							@Override
							public void onFailed(String url, String error) {

							}
						});
			}

		});
		parseUrlUtils.AsyncGetGooglePlayUrl(iconUrl);
	}

	/**
	 * Removing the view changes the view hierarchy, so this belongs on the UI thread like showAt.
	 * Recycling frees the previous image's pixels before the fields are cleared.
	 */
	public static void hide(Activity activity) {
		if (gifView != null) {
			ViewGroup rv = (ViewGroup) activity
					.findViewById(android.R.id.content);
			FrameLayout fl = (FrameLayout) rv.getChildAt(0);
			fl.removeView(gifView);
			gifView = null;
		}
		if (gifDrawable != null && !gifDrawable.isRecycled()) {
			gifDrawable.recycle();
			gifDrawable = null;
		}
		if (gifBitmap != null && !gifBitmap.isRecycled()) {
			gifBitmap.recycle();
			gifBitmap = null;
		}
	}

	public static void show(final Activity activity, final int x, final int y,
			final int width, final int height, final String iconUrl,
			final GifIconInterface listener) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showAt(activity, x, y, width, height, iconUrl);
				// Set after showAt so that it attaches to the newly created view.
				gifView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.OnClick();
					}
				});
			}
		});
	}
}
