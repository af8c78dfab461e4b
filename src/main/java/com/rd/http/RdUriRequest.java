package com.rd.http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * What RdRequstHttp sends: a non-null params list, even empty, makes a form POST, a paramStr
 * replaces the form body, and with neither the request stays a GET.
 */
public class RdUriRequest {
	private String url;
	private ArrayList<NameValuePair> params;
	private String paramStr;

	public RdUriRequest(String url, NameValuePair... params) {
		// A null varargs array becomes an empty list, which still makes a form POST.
		this(url, params == null ? new ArrayList<NameValuePair>()
				: new ArrayList<NameValuePair>(Arrays.asList(params)));
	}

	public RdUriRequest(String url, HashMap<String, String> params) {
		// The list is set first, so a null or empty map still posts an empty form.
		this(url, new ArrayList<NameValuePair>());
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Field order follows the HashMap's iteration, not the caller's order.
				this.params.add(new NameValuePair(entry.getKey(), entry.getValue()));
			}
		}
	}

	public RdUriRequest(String url, ArrayList<NameValuePair> params) {
		this.url = url;
		this.params = params;
	}

	/**
	 * The params stay null, so only the text is posted.
	 */
	public RdUriRequest(String url, String paramStr) {
		this.url = url;
		this.paramStr = paramStr;
	}

	/**
	 * Stores the list without copying; passing null drops the form body.
	 */
	public void setFormData(ArrayList<NameValuePair> params) {
		this.params = params;
	}

	public String getUrl() {
		return url;
	}

	public ArrayList<NameValuePair> getParams() {
		return params;
	}

	public String getParamStr() {
		return paramStr;
	}

	/**
	 * Lets go of the url and the body once the request has been answered.
	 */
	public void recycle() {
		url = null;
		params = null;
		paramStr = null;
	}
}
