/*
 * OkHttp media types shared by the request code: JSON, markdown text, PNG and URL-encoded form,
 * each with UTF-8 where given.
 */
package com.rd.http;

import okhttp3.MediaType;

class MediaTypes {
	public static final MediaType JSON_TYPE = MediaType
			.parse("application/json; charset=utf-8");
	public static final MediaType MARKDOWN_TYPE = MediaType
			.parse("text/x-markdown; charset=utf-8");
	public static final MediaType PNG_TYPE = MediaType
			.parse("image/png");

	public static final MediaType FORM_TYPE = MediaType
			.parse("application/x-www-form-urlencoded;charset=utf-8");
}
