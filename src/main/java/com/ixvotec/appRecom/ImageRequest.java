/*
 * Downloads images on a fixed-size thread pool and hands each result to a Handler. requestImage
 * queues a task on the executor; the task calls downloadBitmap, and the Bitmap is posted to the
 * handler's thread, where the ICallback receives it. Requests beyond the pool size wait in the
 * executor's queue until a thread is free, and the shared instance uses a single thread.
 */
package com.ixvotec.appRecom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求，保证同时只有一定数量的线程能够下载数据，超出的会等到前一个下载任务完成后再下载
 */
public class ImageRequest {
	private ExecutorService executor; // 线程池
	private Handler handler; // 消息队列

	public static final int TIME_OUT = 10000;
	private static ImageRequest instance = null;

	public static ImageRequest getInstance() {
		if (instance == null) {
			synchronized (ImageRequest.class) {
				if (instance == null) {
					instance = new ImageRequest();
				}
			}
		}
		return instance;
	}

	public ImageRequest() {
		this(1);// 默认一个线程
	}

	// 生成一定数量线程的线程池
	public ImageRequest(int threadCount) {
		// new Handler() binds to the Looper of the calling thread, so callbacks run on the thread
		// that built this object, and that thread must have a Looper.
		this(threadCount, new Handler());
	}

	// 生成一定数量线程的线程池,同时带消息队列
	public ImageRequest(int threadCount, Handler handler) {
		executor = Executors.newFixedThreadPool(threadCount);
		this.handler = handler;
	}

	// 图片请求回调
	public interface ICallback {
		public void onImageResponse(Bitmap bitmap);
	}

	// 网络请求
	public void requestImage(String url, AppCard card, ICallback callback) {
		requestImage(url, card, callback, handler);
	}

	// 网络请求
	public void requestImage(final String url, final AppCard card,
			final ICallback callback, final Handler handler) {

		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap bitmap = downloadBitmap(url, card);
					// downloadBitmap catches its own errors and returns null, so this post happens
					// even when the download fails, and the callback then receives null.
					handler.post(new Runnable() {

						@Override
						public void run() {
							callback.onImageResponse(bitmap);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The address is read from card.image_url, and any response other than HTTP 200 leaves bitmap
	 * null.
	 */
	private Bitmap downloadBitmap(String url, AppCard card) {
		HttpURLConnection httpUrlConn = null;
		InputStream inputStream = null;
		Bitmap bitmap = null;
		try {
			URL httpUrl = new URL(card.image_url);
			httpUrlConn = (HttpURLConnection) httpUrl.openConnection();

			httpUrlConn.setConnectTimeout(TIME_OUT);
			httpUrlConn.setReadTimeout(TIME_OUT);
			httpUrlConn.setUseCaches(false);
			httpUrlConn.setRequestMethod("GET");
			if (httpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = httpUrlConn.getInputStream();
				bitmap = BitmapFactory.decodeStream(inputStream);
			}
		} catch (Exception e) {
			// The finally block still runs before this return, so the connection and stream are
			// released on failure too.
			return null;
		} finally {
			if (httpUrlConn != null) {
				httpUrlConn.disconnect();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
}
