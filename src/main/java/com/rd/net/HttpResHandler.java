package com.rd.net;

import com.rd.http.AsyncHttpResponseHandler;

/**
 * The handler type that RdHttpClient.asyncPost takes with a list of fields.
 */
public class HttpResHandler extends AsyncHttpResponseHandler {
}
