/*
 * Runs a callback on the Android main thread in two steps. postMessage and postMessageDelayed
 * first queue a task on the Cocos2d-x GL thread. That task then sends a Message carrying the
 * callback to a Handler bound to the main looper. The single instance is created lazily under the
 * class lock.
 */
package com.ixvotec.game;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * 先切到GL线程，再把消息投递到主线程的handler，由回调处理
 */
public class GameMessageHandler {
	private static GameMessageHandler instance = null;

	public synchronized static GameMessageHandler getInstance() {
		if (instance == null) {
			instance = new GameMessageHandler();
		}
		return instance;
	}

	// 消息回调
	public interface MessageHandleCallback {
		void handleMessage();
	}

	private Handler handler = null;

	private GameMessageHandler() {
		// Binding the Handler to the main looper makes handleMessage run on the UI thread,
		// whichever thread sent the message.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message code is always 0, so dispatch depends only on obj, and any message
				// whose obj is not a callback is dropped.
				if (msg.obj instanceof MessageHandleCallback) {
					((MessageHandleCallback)msg.obj).handleMessage();
				}
			}
		};
	}

	public void postMessage(final MessageHandleCallback callback) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Message.obtain(handler, 0, callback).sendToTarget();
			}
		});
	}

	/**
	 * The delay starts when the GL thread runs the queued task, not when this method is called.
	 */
	public void postMessageDelayed(final MessageHandleCallback callback, final int delayMillis) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain(handler, 0, callback);
				handler.sendMessageDelayed(msg, delayMillis);
			}
		});
	}

}
