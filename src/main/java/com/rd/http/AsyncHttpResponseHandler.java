package com.rd.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the result of a background request. The send methods are called on OkHttp's threads;
 * each callback then runs on the Looper of the thread that created this handler, or directly
 * where that thread has none.
 */
public class AsyncHttpResponseHandler {
	private static final int START_MESSAGE = 0;
	private static final int SUCCESS_MESSAGE = 1;
	private static final int FAILURE_MESSAGE = 2;
	private static final int FINISH_MESSAGE = 3;

	private final Handler handler;

	public AsyncHttpResponseHandler() {
		// Captured at construction, so the creating thread decides where callbacks run; a handler
		// built on a thread without a Looper runs them on the sending thread.
		Looper looper = Looper.myLooper();
		if (looper == null) {
			handler = null;
		} else {
			handler = new Handler(looper) {
				@Override
				public void handleMessage(Message msg) {
					dispatch(msg.what, (Object[]) msg.obj);
				}
			};
		}
	}

	public void onStart() {
	}

	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	public void onFinish() {
	}

	public void sendStartMessage() {
		send(START_MESSAGE, null);
	}

	public void sendSuccessMessage(int statusCode, String content) {
		send(SUCCESS_MESSAGE, new Object[] { statusCode, content });
	}

	public void sendFailureMessage(Throwable error, String content) {
		send(FAILURE_MESSAGE, new Object[] { error, content });
	}

	public void sendFinishMessage() {
		send(FINISH_MESSAGE, null);
	}

	private void send(int what, Object[] args) {
		if (handler == null) {
			dispatch(what, args);
		} else {
			// Posting keeps callbacks in send order on that Looper.
			handler.sendMessage(handler.obtainMessage(what, args));
		}
	}

	private void dispatch(int what, Object[] args) {
		switch (what) {
		case START_MESSAGE:
			onStart();
			break;
		case SUCCESS_MESSAGE:
			// args[0] holds the status code, which no callback receives.
			onSuccess((String) args[1]);
			break;
		case FAILURE_MESSAGE:
			onFailure((Throwable) args[0], (String) args[1]);
			break;
		case FINISH_MESSAGE:
			onFinish();
			break;
		}
	}
}
