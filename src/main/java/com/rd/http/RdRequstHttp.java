/*
 * Builds one OkHttp request from headers and an RdUriRequest. It then either queues the request
 * with a callback or runs it synchronously and returns the body text.
 */
package com.rd.http;

import android.text.TextUtils;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RdRequstHttp {
	
	public static String doMake(Call call,
			Call.Factory client,
			ArrayList<NameValuePair> headers,
			RdUriRequest requesturi,
			Callback responseHandler
			) throws Exception {

		Request.Builder request=new Request.Builder();
		if (headers != null) {
			int i = 0, size = headers.size();
			for (; i < size; i++) {
				NameValuePair mHeader = headers.get(i);
				request.addHeader(mHeader.getKey(), mHeader.getValue());
			}
		}
		// These two headers are added after the caller's, and addHeader appends, so a caller
		// header of the same name is sent as well rather than replaced.
		request.addHeader("Connection", "Keep-Alive")
				.addHeader("Charset", "UTF-8");
		if (requesturi != null) {
			request.url(requesturi.getUrl());
			ArrayList<NameValuePair> params = requesturi.getParams();
			FormBody.Builder formBuilder = new FormBody.Builder();
			// A non-null params list makes the request a POST even when empty; with no body set,
			// it stays a GET, OkHttp's default.
			if (params != null) {
				int size = params.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						NameValuePair param=params.get(i);
						formBuilder.add(param.getKey(), param.getValue());
					}
				}
				request.post(formBuilder.build());
			}
			String paramStr = requesturi.getParamStr();
			if (!TextUtils.isEmpty(paramStr)) {
				// A string body replaces the form body set above, since the last post call wins.
				// Text holding both braces goes as JSON, anything else as markdown.
				if (paramStr.contains("{") && paramStr.contains("}"))
					request.post(RequestBody.create(
							MediaTypes.JSON_TYPE, paramStr.trim()));
				else
					request.post(RequestBody.create(
							MediaTypes.MARKDOWN_TYPE, paramStr.trim()));

			}
			
		}
		Call httpCall = client.newCall(request.build());
		if (responseHandler != null) {
			// With a callback the call is queued, and the returned string is only a fixed
			// placeholder; results come through the callback.
			httpCall.enqueue(responseHandler);
			return "请求失败";
		}else{
			Response response = httpCall.execute();
			if(response!=null&&response.isSuccessful()){
				ResponseBody responseBody = response.body();
			    if(responseBody==null){
			    	return "";
			    }
			    
			    return responseBody.string();
			}else{
				// Unsuccessful statuses return this message with their code instead of throwing.
				response.close();
				return "返回值异常ResponseCode:"+ response.code();
			}
		}
	}
}
