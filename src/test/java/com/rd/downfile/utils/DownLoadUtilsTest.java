/*
 * Runs DownLoadUtils against MockWebServer and checks what reaches the listener and the disk.
 * RecordingListener collects progress values and releases a latch on Finished or Canceled, so each
 * test blocks on that latch instead of polling. One test expects a served body to be written whole
 * under TempDownLoad in external storage, with a name built from the URL's MD5. The other expects
 * three failed answers to end in Canceled with no file left behind.
 */
package com.rd.downfile.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.rd.http.MD5;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownLoadUtilsTest {
	@Rule
	public final MockWebServer server = new MockWebServer();

	/**
	 * Records what the listener is told and lets the test wait for the end.
	 */
	static class RecordingListener implements IDownFileListener {
		final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
		/**
		 * One count, since Finished and Canceled each end a download and either one releases the
		 * waiting test.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		volatile String path;
		volatile boolean canceled;

		@Override
		public void onProgress(long taskId, int value) {
			progress.add(value);
		}

		@Override
		public void Finished(long taskId, String finishedPath) {
			path = finishedPath;
			done.countDown();
		}

		@Override
		public void Canceled(long taskId) {
			canceled = true;
			done.countDown();
		}
	}

	/**
	 * Builds the path the test expects: TempDownLoad under external storage, then the 32-character
	 * MD5 of the URL, "_." and the extension, for example "<md5>_.txt".
	 */
	private static File tempFile(String url, String extension) {
		return new File(new File(Environment.getExternalStorageDirectory(), "TempDownLoad"),
				MD5.getMD5(url) + "_." + extension);
	}

	@Test
	public void downFileWritesTheBodyIntoTempDownLoad() throws Exception {
		byte[] content = new byte[10000];
		for (int i = 0; i < content.length; i++) {
			// The bytes run 0 to 255 and repeat, so a truncated or shifted write shows up in the
			// byte comparison.
			content[i] = (byte) i;
		}
		server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
		String url = server.url("/file.txt").toString();
		RecordingListener listener = new RecordingListener();

		DownLoadUtils utils = new DownLoadUtils(1, url, "txt");
		utils.DownFile(listener);

		assertTrue(listener.done.await(10, TimeUnit.SECONDS));
		assertFalse(listener.canceled);
		File expected = tempFile(url, "txt");
		assertTrue(expected.getName().matches("[0-9a-f]{32}_\\.txt"));
		assertEquals(expected.getAbsolutePath(), listener.path);
		assertArrayEquals(content, Files.readAllBytes(expected.toPath()));
		assertFalse(listener.progress.isEmpty());
		assertEquals(content.length, utils.getContentLength());
	}

	@Test
	public void downFileRetriesThreeTimesThenCancels() throws Exception {
		// One 404 for each of the three attempts the test expects.
		for (int i = 0; i < 3; i++) {
			server.enqueue(new MockResponse().setResponseCode(404));
		}
		String url = server.url("/missing.txt").toString();
		RecordingListener listener = new RecordingListener();

		new DownLoadUtils(2, url, "txt").DownFile(listener);

		assertTrue(listener.done.await(15, TimeUnit.SECONDS));
		assertTrue(listener.canceled);
		assertEquals(3, server.getRequestCount());
		assertFalse(tempFile(url, "txt").exists());
		// After the cancel, neither the final file nor a file with ".io" appended to its path may
		// remain.
		assertFalse(new File(tempFile(url, "txt").getPath() + ".io").exists());
	}
}
