/*
 * Exercises RdHttpClient's callback-based calls against MockWebServer and checks the order and
 * thread of every callback. RecordingHandler tags an event "off main" when it runs away from the
 * main Looper. idleUntil keeps turning that Looper so that posted callbacks can run while OkHttp
 * works on its own threads. The tests cover GET requests, form and JSON POSTs, success and failure
 * paths, fastjson parsing, and cancelling calls by their first argument or by shutting the client
 * down.
 */
package com.rd.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.rd.http.AsyncHttpResponseHandler;
import com.rd.http.FastJsonHttpResponseHandler;
import com.rd.http.NameValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The background calls of RdHttpClient: each handler is made on the main thread, whose Looper the
 * test turns until the handler has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class RdHttpClientAsyncTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        // Each test starts from the same key and secret, which assertSigned checks against the
        // request headers.
        RdHttpClient.init("key", "secret");
    }

    /**
     * Records each callback, with whether it ran on the main thread.
     */
    static class RecordingHandler extends AsyncHttpResponseHandler {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        private void record(String event) {
            // Comparing Loopers tells the main thread, where these handlers were created and post
            // their messages, apart from OkHttp's callback threads.
            events.add(event + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
        }

        @Override
        public void onStart() {
            record("start");
        }

        @Override
        public void onSuccess(String content) {
            record("success " + content);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            record("failure " + content);
        }

        @Override
        public void onFinish() {
            record("finish");
        }
    }

    /**
     * Turns the main Looper until the events hold the given one, or for at most the given time.
     */
    static void idleUntil(List<String> events, String event, long millis) throws InterruptedException {
        // The deadline keeps a missing event from hanging the test; a timeout simply returns, and
        // the assertions that follow then fail.
        long end = System.currentTimeMillis() + millis;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives OkHttp's threads time to answer before the next turn of the
            // Looper.
            Thread.sleep(10);
        }
    }

    @Test
    public void getWithAHandlerReportsTheBodyOrTheFailure() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse().setBody("cut short").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        String url = server.url("/g").toString();
        RecordingHandler handler = new RecordingHandler();

        RdHttpClient.get(url, handler, new NameValuePair("a", "1"));
        // Waiting for each finish before the next call keeps the three exchanges from overlapping,
        // so the queued responses meet the calls in order.
        idleUntil(handler.events, "finish off main", 5000);
        assertEquals("/g?a=1", server.takeRequest().getPath());
        RdHttpClient.get(url, handler);
        idleUntil(handler.events, "failure missing off main", 5000);
        RdHttpClient.get(url, handler);
        // A body cut off mid-stream is reported with the fixed failure text rather than the
        // partial body, while a 404 passes its own body through.
        idleUntil(handler.events, "failure 请求失败 off main", 5000);

        // Here start runs on the calling main thread while success, failure and finish run off
        // main. So get is expected to call these callbacks directly on OkHttp's thread rather than
        // through the handler's Looper, unlike asyncPost.
        assertEquals(Arrays.asList("start", "success got off main", "finish off main",
                "start", "failure missing off main", "finish off main",
                "start", "failure 请求失败 off main", "finish off main"), handler.events);
    }

    @Test
    public void asyncPostDeliversEachCallbackOnTheMainThread() throws Exception {
        server.enqueue(new MockResponse().setBody("posted"));
        RecordingHandler handler = new RecordingHandler();

        // Because this call goes through the handler's messages, every callback here is expected
        // on the main thread, with no "off main" tag.
        RdHttpClient.asyncPost(server.url("/p").toString(), handler, new NameValuePair("a", "1"));

        idleUntil(handler.events, "finish", 5000);
        assertEquals(Arrays.asList("start", "success posted", "finish"), handler.events);
        RecordedRequest request = server.takeRequest();
        // One field becomes a plain form body, and the request carries the same signature headers
        // as the synchronous post.
        assertEquals("a=1", request.getBody().readUtf8());
        RdHttpClientTest.assertSigned(request);
    }

    @Test
    public void asyncPostReportsAnErrorStatusACutBodyAndAFailedConnection() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("oops"));
        server.enqueue(new MockResponse().setBody("cut short").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        String url = server.url("/gone").toString();
        RecordingHandler errorStatus = new RecordingHandler();
        RecordingHandler cutBody = new RecordingHandler();
        RecordingHandler failedConnection = new RecordingHandler();

        RdHttpClient.asyncPost(url, errorStatus, new NameValuePair("a", "1"));
        idleUntil(errorStatus.events, "finish", 5000);
        RdHttpClient.asyncPost(url, cutBody, new NameValuePair("a", "1"));
        idleUntil(cutBody.events, "finish", 5000);
        // Shutting the server down makes the third post fail to connect at all.
        server.shutdown();
        RdHttpClient.asyncPost(url, failedConnection, new NameValuePair("a", "1"));
        idleUntil(failedConnection.events, "finish", 5000);

        // An error status still delivers its body to onFailure, while a cut body and a refused
        // connection both deliver the fixed failure text.
        assertEquals(Arrays.asList("start", "failure oops", "finish"), errorStatus.events);
        assertEquals(Arrays.asList("start", "failure 请求失败", "finish"), cutBody.events);
        assertEquals(Arrays.asList("start", "failure 请求失败", "finish"), failedConnection.events);
    }

    @Test
    public void asyncPostJsonPostsOneObject() throws Exception {
        server.enqueue(new MockResponse().setBody("json"));
        RecordingHandler handler = new RecordingHandler();

        // Both pairs are expected in a single JSON object, sent as application/json, with each
        // value as a string.
        RdHttpClient.asyncPostJson(server.url("/j").toString(), handler,
                new NameValuePair("a", "1"), new NameValuePair("b", "2"));

        idleUntil(handler.events, "finish", 5000);
        assertEquals(Arrays.asList("start", "success json", "finish"), handler.events);
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("1", body.getString("a"));
        assertEquals("2", body.getString("b"));
    }

    /**
     * The fields are public so fastjson can fill them from the body's keys.
     */
    public static class Item {
        public String name;
        public int count;
    }

    @Test
    public void fastJsonHandlerParsesTheBodyOrFails() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"pen\",\"count\":3}"));
        server.enqueue(new MockResponse().setBody("not json"));
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // onStart and onFinish are not overridden here, so events hold only the parse outcomes.
        FastJsonHttpResponseHandler<Item> handler = new FastJsonHttpResponseHandler<Item>(Item.class) {
            @Override
            public void onSuccess(Item item) {
                events.add(item.name + " " + item.count);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Reached when "not json" fails to parse inside
                // FastJsonHttpResponseHandler.onSuccess(String), which passes the raw body along.
                events.add("failure " + content);
            }
        };

        RdHttpClient.asyncPost(server.url("/o").toString(), handler, new NameValuePair("a", "1"));
        idleUntil(events, "pen 3", 5000);
        RdHttpClient.asyncPost(server.url("/o").toString(), handler, new NameValuePair("a", "1"));
        idleUntil(events, "failure not json", 5000);

        assertEquals(Arrays.asList("pen 3", "failure not json"), events);
    }

    @Test
    public void cancelledRequestsReportNothingMore() throws Exception {
        // The activities are built but never started; here they serve only as the first argument
        // of asyncPost and cancelAsyncPost.
        Activity cancelled = Robolectric.buildActivity(Activity.class).get();
        Activity shutDown = Robolectric.buildActivity(Activity.class).get();
        Activity leftAlone = Robolectric.buildActivity(Activity.class).get();
        for (int i = 0; i < 3; i++) {
            // The half-second header delay keeps each call running long enough to cancel it before
            // any answer arrives.
            server.enqueue(new MockResponse().setBody("late").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        }
        String url = server.url("/slow").toString();
        RecordingHandler cancelledHandler = new RecordingHandler();
        RecordingHandler leftAloneHandler = new RecordingHandler();
        RecordingHandler shutDownHandler = new RecordingHandler();

        RdHttpClient.asyncPost(cancelled, url, cancelledHandler, new NameValuePair("a", "1"));
        RdHttpClient.asyncPost(leftAlone, url, leftAloneHandler, new NameValuePair("a", "1"));
        // Taking both requests proves that both calls reached the server before the cancel, so
        // cancelling has a live exchange to stop.
        server.takeRequest();
        server.takeRequest();
        RdHttpClient.cancelAsyncPost(cancelled);
        // The cancelled exchange itself stops, well before its answer is due.
        Dispatcher dispatcher = RdHttpClient.mHttpClient.getRdHttpClient().dispatcher();
        // Polls for up to about 250 ms, half the header delay, until only the untouched call is
        // still running.
        for (int i = 0; i < 25 && dispatcher.runningCallsCount() > 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, dispatcher.runningCallsCount());
        idleUntil(leftAloneHandler.events, "finish", 5000);
        RdHttpClient.asyncPost(shutDown, url, shutDownHandler, new NameValuePair("a", "1"));
        server.takeRequest();
        // After ShutDown the pending call must not report success; idleUntil waits at most one
        // second and may return without seeing a finish.
        RdHttpClient.ShutDown();
        idleUntil(shutDownHandler.events, "finish", 1000);

        assertTrue(leftAloneHandler.events.contains("success late"));
        assertFalse(cancelledHandler.events.contains("success late"));
        // A cancelled call gets neither success nor finish.
        assertFalse(cancelledHandler.events.contains("finish"));
        assertFalse(shutDownHandler.events.contains("success late"));
    }
}
