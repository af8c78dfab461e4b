/*
 * Checks RdHttpClient's blocking calls against MockWebServer: query strings and error text for
 * GET, and form, JSON and multipart bodies for the posts, along with the signing headers they
 * carry. assertSigned recomputes the expected signature from the recorded Nonce and Timestamp
 * headers and the secret given to init, and RdHttpClientAsyncTest reuses it. checkUrlByGetMethod
 * is checked against a plain answer, a chunked answer and a missing one.
 */
package com.rd.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rd.http.NameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The synchronous calls of RdHttpClient against MockWebServer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class RdHttpClientTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        // Resets the key and secret before each test, since the client is reached through static
        // fields shared across tests.
        RdHttpClient.init("key", "secret");
    }

    static void assertSigned(RecordedRequest request) throws Exception {
        assertEquals("key", request.getHeader("Appkey"));
        // Signature is the lowercase hex SHA-1 of the secret, Nonce and Timestamp joined in that
        // order, padded to 40 characters.
        String text = "secret" + request.getHeader("Nonce") + request.getHeader("Timestamp");
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
        assertEquals(String.format("%040x", new BigInteger(1, digest)), request.getHeader("Signature"));
    }

    @Test
    public void initStoresHeadersForTheAsyncClient() {
        // This overload takes extra headers and keeps them on the async client, where getHeader
        // reads them back.
        RdHttpClient.init(new NameValuePair("Token", "t1"));
        ArrayList<NameValuePair> headers = RdHttpClient.mHttpClient.getHeader();
        assertEquals(1, headers.size());
        assertEquals("Token", headers.get(0).getKey());
        assertEquals("t1", headers.get(0).getValue());
    }

    @Test
    public void getReturnsTheBodyOrTheErrorText() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));

        assertEquals("hello", RdHttpClient.get(server.url("/g").toString(),
                new NameValuePair("a", "1"), new NameValuePair("b", "2")));
        // The pairs are appended as a query string in the order given.
        assertEquals("/g?a=1&b=2", server.takeRequest().getPath());
        // A non-200 status returns the fixed error text instead of the body "boom".
        assertEquals("返回值异常ResponseCode!=200", RdHttpClient.get(server.url("/g").toString()));
    }

    @Test
    public void postSendsASignedForm() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));

        assertEquals("ok", RdHttpClient.post(server.url("/p").toString(),
                new NameValuePair("a", "1"), new NameValuePair("b", "x y")));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // In the form body the space is encoded as %20, not +.
        assertEquals("a=1&b=x%20y", request.getBody().readUtf8());
        assertSigned(request);
    }

    @Test
    public void postJsonAsTheFirstCallPostsOneObject() throws Exception {
        // Clearing the static sync client makes PostJson run as if it were the first call, so it
        // must create the client itself.
        RdHttpClient.mSyncHttpClient = null;
        server.enqueue(new MockResponse().setBody("json ok"));

        assertEquals("json ok", RdHttpClient.PostJson(server.url("/j").toString(),
                new NameValuePair("a", "1"), new NameValuePair("b", "2")));
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("1", body.getString("a"));
        assertEquals("2", body.getString("b"));
        assertSigned(request);
    }

    @Test
    public void postFileSendsASignedMultipartBodyAndReportsProgress() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("file content".getBytes("UTF-8"));
        out.close();
        server.enqueue(new MockResponse().setBody("uploaded"));
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());

        // Progress arrives as a percentage through IUploadProgress, and the test expects the last
        // value to be 100. Each pair in the list names a form field and a local file path, while
        // the trailing pairs are plain text fields.
        String result = RdHttpClient.postFile(new RdHttpClient.IUploadProgress() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        }, server.url("/f").toString(),
                Collections.singletonList(new NameValuePair("file", file.getAbsolutePath())),
                new NameValuePair("field", "value"));

        assertEquals("uploaded", result);
        RecordedRequest request = server.takeRequest();
        assertSigned(request);
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        // The file part keeps the file's own name as its filename.
        assertTrue(body, body.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(body, body.contains("file content"));
        assertTrue(body, body.contains("name=\"field\""));
        assertTrue(body, body.contains("value"));
        assertFalse(progress.isEmpty());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        file.delete();
    }

    @Test
    public void checkUrlByGetMethodTellsWhetherAUrlAnswersWithContent() {
        server.enqueue(new MockResponse().setBody("content"));
        // A chunked answer has no Content-Length, so this checks that content is recognised
        // without a length known in advance.
        server.enqueue(new MockResponse().setChunkedBody("chunked content", 4));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        String url = server.url("/c").toString();

        assertTrue(RdHttpClient.checkUrlByGetMethod(url));
        assertTrue(RdHttpClient.checkUrlByGetMethod(url));
        // A 404 counts as a failed check even though it sends a body.
        assertFalse(RdHttpClient.checkUrlByGetMethod(url));
    }
}
