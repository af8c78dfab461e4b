package com.rd.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Pool task that hands the request to OkHttp's own async queue, so the pool thread is released
 * right after enqueueing. It is the Future that AsyncHttpClient tracks: run() leaves it pending,
 * so a later cancel(boolean) still marks it cancelled and its callbacks then send nothing.
 */
class RequestTask extends FutureTask<Object> {
	private OkHttpClient client;
	private ArrayList<NameValuePair> headers;
	private RdUriRequest request;
	private AsyncHttpResponseHandler responseHandler;
	private volatile Call call = null;
	public RequestTask(OkHttpClient client,
			ArrayList<NameValuePair> headers, RdUriRequest request,
			AsyncHttpResponseHandler responseHandler) {
		// run() below does the work, so this callable of FutureTask's is never called.
		super(new Runnable() {
			@Override
			public void run() {
			}
		}, null);
		this.client = client;
		this.headers = headers;
		this.request = request;
		this.responseHandler = responseHandler;
	}
	@Override
	public void run() {
		if (responseHandler != null) {
			responseHandler.sendStartMessage();
		}
		execute();
	}
	public void cancel(){
		// Marked first, so the failure of the call cancelled below is not reported.
		cancel(false);
		if(call!=null){
			call.cancel();
		}
	}

	/**
	 * Success, failure and build errors each send one result message followed by a finish message,
	 * then recycle the request.
	 */
	private void execute() {
		try {
			RdRequstHttp.doMake(call, new Call.Factory() {
						@Override
						public Call newCall(Request r) {
							// Kept so that cancel() stops the exchange itself.
							return call = client.newCall(r);
						}
					}, headers,
					request, new Callback() {
						@Override
						public void onResponse(Call call, Response response) throws IOException {

							if (responseHandler != null && !isCancelled()) {
								// The whole body is read into memory; an error status sends it as a
								// failure, and a body cut short goes the way of a failed call.
								String body;
								try {
									body=response.body().string();
								} catch (IOException e) {
									onFailure(call, e);
									return;
								}
								if (response.isSuccessful()) {
									responseHandler.sendSuccessMessage(response.code(),body);
								} else {
									responseHandler.sendFailureMessage(new IOException(
											"返回值异常ResponseCode:" + response.code()), body);
								}
								responseHandler.sendFinishMessage();
							}
							// Frees the connection of a cancelled request, whose body is not read.
							response.close();
							request.recycle();
						}

						@Override
						public void onFailure(Call call, IOException e) {
							
							if (responseHandler != null && !isCancelled()) {
								responseHandler.sendFailureMessage(e,
										"请求失败");
								responseHandler.sendFinishMessage();
							}
							request.recycle();

						}
					});

		} catch (Exception e) {
			if (responseHandler != null) {
				responseHandler.sendFailureMessage(e, "请求失败");
				responseHandler.sendFinishMessage();
			}
			request.recycle();
		}

	}
}
