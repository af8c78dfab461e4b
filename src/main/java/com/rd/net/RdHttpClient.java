/*
 * Sends GET, form POST, JSON POST and multipart upload requests, either blocking on a shared
 * OkHttpClient or through a shared AsyncHttpClient that reports to handler callbacks. Both clients
 * are created lazily on first use and kept in static fields. init(key, secret) stores the
 * credentials that buildAuthHeaders turns into a fresh nonce, timestamp and signature for most
 * POST calls, so it should run before them. Blocking methods catch errors and return a string
 * instead of throwing, and async methods report through their handler.
 */
package com.rd.net;

import android.app.Activity;
import android.content.Context;

import com.rd.http.AsyncHttpClient;
import com.rd.http.AsyncHttpResponseHandler;
import com.rd.http.FastJsonHttpResponseHandler;
import com.rd.http.NameValuePair;
import com.rd.http.RdRequstHttp;
import com.rd.http.RdUriRequest;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class RdHttpClient {
    protected static final String TAG = RdHttpClient.class.getCanonicalName();
    /**
     * Shared by every async call, so the default headers that updateHeaders sets apply to all of
     * them.
     */
    protected static AsyncHttpClient mHttpClient;

    protected RdHttpClient() {
    }

    private static synchronized AsyncHttpClient getAsyncClient() {
        if (mHttpClient == null) {
            mHttpClient = new AsyncHttpClient();
        }

        return mHttpClient;
    }

    protected static OkHttpClient mSyncHttpClient;

    /**
     * Synchronized, so two threads calling for the first time at once still get a single client;
     * its 20 second timeouts apply to every blocking call except postFile.
     */
    protected static synchronized OkHttpClient getSyncKXHttpClient() {
        if (mSyncHttpClient == null) {
            mSyncHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS).build();
        }
        return mSyncHttpClient;
    }

    /**
     * Copy of the last default header list given to the async client; each init call replaces it
     * completely.
     */
    private static ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();

    private static void updateHeaders(ArrayList<NameValuePair> mHeaders) {
        headers.clear();
        headers.addAll(mHeaders);
        getAsyncClient().setHeader(mHeaders);
    }

    /**
     * Replaces the async client's default headers with exactly the given pairs, so a call with no
     * pairs clears them.
     */
    public static void init(NameValuePair... headers) {
        ArrayList<NameValuePair> mHeaders = new ArrayList<NameValuePair>();
        if (headers != null && headers.length > 0) {
            for (int i = 0; i < headers.length; i++) {
                mHeaders.add(headers[i]);
            }
        }
        updateHeaders(mHeaders);
    }

    /**
     * Read by buildAuthHeaders on every signed request; until init(key, secret) runs, both are
     * null.
     */
    private static String appKey = null;
    private static String appSecret = null;
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

       /*
      业务头添加key和secret
     */

    public static void init(String key, String secret) {
        appKey = key;
        appSecret = secret;
        // These default headers carry a nonce and timestamp fixed at init time, while each signed
        // request also builds its own.
        updateHeaders(buildAuthHeaders());
    }

    private static ArrayList<NameValuePair> buildAuthHeaders() {
        String ts = Long.toString(System.currentTimeMillis());
        // nextInt(Integer.MAX_VALUE) gives a non-negative nonce from 0 to 2147483646.
        String nonce = String.valueOf(NONCE_RANDOM.nextInt(Integer.MAX_VALUE));
        // The signed text is secret, then nonce, then timestamp, joined with no separator: secret
        // "s", nonce "42" and ts "1000" give "s421000", and a server must join them in the same
        // order.
        StringBuilder builder = new StringBuilder(String.valueOf(appSecret));
        builder.append(nonce);
        builder.append(ts);
        String sign = SHA1.toSHA1(builder.toString());
        ArrayList<NameValuePair> mHeaders = new ArrayList<NameValuePair>();
        //请求认证头
        mHeaders.add(new NameValuePair("Appkey", appKey));
        mHeaders.add(new NameValuePair("Nonce", nonce));
        mHeaders.add(new NameValuePair("Timestamp", ts));
        mHeaders.add(new NameValuePair("Signature", sign));
        return mHeaders;
    }

    /**
     * Blocks the calling thread until the response arrives; sends no auth headers; returns the
     * body, "" for a null body, or fixed error text for a non-2xx status or an exception.
     */
    public static String get(String url, NameValuePair... params) {
        try {
            Request b = new Request.Builder()
                    .url(buildUrl(url, params))
                    .build();
            Response response = getSyncKXHttpClient().newCall(b).execute();
            if (response.isSuccessful()) {

                ResponseBody body = response.body();
                if (body == null) {
                    return "";
                } else {
                    return body.string();
                }
            } else {
                // The body is not read on this path, so the response is closed here to release its
                // connection.
                response.close();
                return "返回值异常ResponseCode!=200";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "返回值异常ResponseCode:-200";
        }
    }

    private static String buildUrl(String baseUrl, NameValuePair... nameValuePairs) {
        StringBuffer buffer = new StringBuffer();
        if (nameValuePairs == null || nameValuePairs.length <= 0) {
            buffer.append(baseUrl);
            return buffer.toString();
        } else {
            buffer.append(baseUrl + "?");
            // count only records whether the first pair has been written yet.
            int count = 0;
            for (NameValuePair valuePair : nameValuePairs) {
                if (count == 0) {
                    buffer.append(valuePair.getKey() + "=" + valuePair.getValue());
                    count++;
                } else {
                    buffer.append("&" + valuePair.getKey() + "=" + valuePair.getValue());
                }
            }
            return buffer.toString();
        }
    }


    /**
     * Sends no auth headers, and the handler methods are called on an OkHttp background thread.
     */
    public static void get(String url, final AsyncHttpResponseHandler handler, NameValuePair... params) {
        try {
            Request r = new Request.Builder()
                    .url(buildUrl(url, params))
                    .build();
            Call call = getSyncKXHttpClient().newCall(r);
            if (handler != null) {
                // onStart runs before the call is queued, and in both callbacks onFinish follows
                // onSuccess or onFailure.
                handler.onStart();
            }
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (handler != null) {
                        // A body cut short goes the way of a failed call, and an error status
                        // hands its body to onFailure.
                        String body;
                        try {
                            body = response.body().string();
                        } catch (IOException e) {
                            // Goes to this callback's own onFailure, which reports to the handler
                            // and calls onFinish, then returns so that onFinish does not run
                            // twice.
                            onFailure(call, e);
                            return;
                        }
                        if (response.isSuccessful()) {
                            handler.onSuccess(body);
                        } else {
                            handler.onFailure(new IOException("返回值异常ResponseCode:" + response.code()), body);
                        }
                        handler.onFinish();
                    }

                }

                @Override
                public void onFailure(Call call, IOException e) {
                    if (handler != null) {
                        handler.onFailure(e, "请求失败");
                        handler.onFinish();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static String post(String url, NameValuePair... params) {
        return post(url, false, params);
    }

    /**
     * Builds fresh auth headers for this one call and sends the pairs through RdRequstHttp.doMake
     * on the blocking client; any exception leaves "" as the result.
     */
    public static String post(String url, boolean isUtf8, NameValuePair... params) {
        String responseStr = "";
        RdUriRequest req = new RdUriRequest(url, params);
        ArrayList<NameValuePair> header = buildAuthHeaders();
        try {
            responseStr = RdRequstHttp.doMake(null, getSyncKXHttpClient(), header, req, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseStr;
    }

    /**
     * 支持JSON形式提交数据
     */
    public static String PostJson(String url, NameValuePair... params) {
        String responseStr = "";
        try {
            ArrayList<NameValuePair> header = buildAuthHeaders();
            // The pairs become one flat JSON object string, so a=1 and b=x are sent as
            // {"a":"1","b":"x"}.
            RdUriRequest req = new RdUriRequest(url, toJson(params));
            responseStr = RdRequstHttp.doMake(null, getSyncKXHttpClient(), header, req, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseStr;
    }

    public static void asyncPost(String url, final FastJsonHttpResponseHandler<?> handler,
                                 NameValuePair... params) {
        // Forwards to the Context overload with a null context.
        asyncPost(null, url, handler, params);
    }

    public static void asyncPost(Context context, String url, final AsyncHttpResponseHandler handler,
                                 NameValuePair... params) {

        // Each call signs with a new nonce and timestamp rather than the ones fixed at init.
        getAsyncClient().AsyncPost(context, url, handler, buildAuthHeaders(), params);
    }

    public static void asyncPost(String url, final HttpResHandler handler, ArrayList<NameValuePair> params) {

        getAsyncClient().AsyncPost(null, url, handler, buildAuthHeaders(), params);
    }

    /**
     * A later pair with the same key overwrites the earlier one, and no pairs give "{}".
     */
    private static String toJson(NameValuePair... keys) {
        JSONObject json = new JSONObject();
        try {

            if (keys != null && keys.length > 0) {
                for (NameValuePair pair : keys) {
                    json.put(pair.getKey(), pair.getValue());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static void asyncPostJson(String url, final AsyncHttpResponseHandler handler,
                                     NameValuePair... params) {
        getAsyncClient().AsyncPostJson(null, url, buildAuthHeaders(), handler, toJson(params));
    }

    public static void cancelAsyncPost(Activity context) {
        getAsyncClient().cancelRequests(context, true);
    }

    public static void asyncPost(String url, final AsyncHttpResponseHandler handler,
                                 NameValuePair... params) {
        getAsyncClient().AsyncPost(null, url, handler, buildAuthHeaders(), params);
    }

    public static void asyncPost(String url, final AsyncHttpResponseHandler handler,
                                 HashMap<String, String> params) {

        getAsyncClient().AsyncPost(null, url, handler, buildAuthHeaders(), params);
    }


    public static void asyncPost(String url, final AsyncHttpResponseHandler handler,
                                 ArrayList<NameValuePair> header, NameValuePair... params) {
        // A null header list falls back to fresh auth headers, but a non-null list is sent in
        // their place, so the caller must supply any auth it needs.
        getAsyncClient().AsyncPost(
                null,
                url,
                handler,
                header == null ? buildAuthHeaders() : header,
                params);
    }

    /**
     * Returns true only for a 2xx response whose body holds at least one byte; an error status, an
     * empty body or an IOException gives false.
     */
    public static boolean checkUrlByGetMethod(String url) {
        try {
            Request r = new Request.Builder()
                    .url(url).build();

            Response response = getSyncKXHttpClient().newCall(r).execute();
            if (response != null) {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    // Reads the first bytes rather than trusting the length, which a chunked body
                    // reports as -1.
                    boolean hasContent = !body.source().exhausted();
                    // On this path closing the body releases the response, while the other paths
                    // close the response itself below.
                    body.close();
                    if (hasContent) {
                        return true;
                    }
                }
                response.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The static field still holds the client after shutdown, so later async calls reuse it rather
     * than create a new one.
     */
    public static void ShutDown() {
        getAsyncClient().shutdown();
    }

    public static String postFile(IUploadProgress upProgress, String URL,
                                  List<NameValuePair> files) {
        return postFile(upProgress, URL, files, null);
    }

    private static Request.Builder buildRequest(String serverURL) {
        Request.Builder builder = new Request.Builder()
                .url(serverURL);
        builder.addHeader("Connection", "Keep-Alive");
        builder.addHeader("Charset", "UTF-8");

        // Auth headers are added for each request here, so every upload gets its own nonce and
        // signature.
        ArrayList<NameValuePair> headers = buildAuthHeaders();
        if (headers != null) {
            int _hsize = headers.size();
            for (int i = 0; i < _hsize; i++) {
                NameValuePair header = headers.get(i);
                builder.addHeader(header.getKey(), header.getValue());
            }
        }

        return builder;
    }

    public interface IUploadProgress {
        void onProgress(int progress);
    }

    /**
     * Reports to upProgress, in percent of the body's length, as each part of the body is written.
     */
    private static RequestBody withProgress(final RequestBody body, final IUploadProgress upProgress) {
        // Passes the type and length through unchanged, so the multipart body is sent as built and
        // only the writing is intercepted.
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long written = 0;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        // Percent is bytes written over total, computed as a long before the cast:
                        // 512 of 2048 bytes reports 25. The calls come from the thread running the
                        // upload.
                        upProgress.onProgress((int) (written * 100 / total));
                    }
                });
                body.writeTo(counting);
                // The flush pushes the last buffered bytes through the counting sink, so the final
                // progress call is made before writeTo returns.
                counting.flush();
            }
        };
    }

    public static String postFile(IUploadProgress upProgress, String URL,
                                  List<NameValuePair> files,
                                  NameValuePair... params) {
        String results = "";
        try {
            Request.Builder builder = buildRequest(URL);
            if (builder == null) {
                return results;
            }
            // Text fields are added before the file parts, so they come first in the body.
            MultipartBody.Builder bodyBuild = new MultipartBody.Builder();
            bodyBuild.setType(MultipartBody.FORM);
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    NameValuePair item = params[i];
                    bodyBuild.addFormDataPart(item.getKey(), item.getValue());
                }
            }

            int fsize = files.size();
            RequestBody body = null;
            for (int i = 0; i < fsize; i++) {
                NameValuePair f = files.get(i);
                // Each pair's key is the form field name and its value a file path; the file's own
                // name is sent as the filename, with no media type on the part.
                File file = new File(f.getValue());
                bodyBuild.addFormDataPart(f.getKey(),
                        file.getName(),
                        RequestBody.create(null, file));
            }

            body = bodyBuild.build();
            if (upProgress != null) {
                body = withProgress(body, upProgress);
            }
            Request request = builder.post(body).build();
            // Each upload builds its own client with longer connect and read timeouts instead of
            // using the shared one.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(50, TimeUnit.SECONDS)
                    .readTimeout(50, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build();
            Response response = client.newCall(request).execute();
            // Returns the body on success and "上传失败" for an error status; a null body or any
            // exception falls through to "".
            if (response != null && response.isSuccessful()) {
                ResponseBody bodyResponse = response.body();
                if (bodyResponse != null) {
                    return bodyResponse.string();
                }
            } else {
                if (response != null) {
                    response.close();
                }
                return "上传失败";
            }


        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return results;
    }
}
