package com.rd.http;

import com.alibaba.fastjson.JSON;

/**
 * Parses the body with fastjson into the class given to the constructor and hands the object to
 * onSuccess(T); a body that does not parse goes to onFailure.
 */
public abstract class FastJsonHttpResponseHandler<T> extends AsyncHttpResponseHandler {
	private final Class<T> clazz;

	public FastJsonHttpResponseHandler(Class<T> clazz) {
		this.clazz = clazz;
	}

	@Override
	public void onSuccess(String content) {
		T object;
		try {
			object = JSON.parseObject(content, clazz);
		} catch (Exception e) {
			// A body that fails to parse is reported with its raw text, so onSuccess(T) never sees
			// it.
			onFailure(e, content);
			return;
		}
		onSuccess(object);
	}

	public abstract void onSuccess(T object);
}
