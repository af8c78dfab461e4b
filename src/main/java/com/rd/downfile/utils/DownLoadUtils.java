/*
 * Downloads one URL over HttpURLConnection on a background thread into a temporary directory on
 * external storage, reporting throttled progress, completion or cancellation to an
 * IDownFileListener. DownFile prepares the directory and starts a thread that calls download.
 * download streams into a ".io" file and renames it to its final name on success; on any failure
 * it hands off to retryOrCancel, which sleeps and calls download again until the attempts run out.
 * The cancel flag is static, so setCancel on one instance stops every running download, and the
 * next DownFile call clears it.
 */
package com.rd.downfile.utils;

import android.os.Environment;
import android.util.Log;

import com.rd.http.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadUtils {

	private long taskId;
	private String url;
	private String extension;

	public DownLoadUtils(long taskId, String url, String extension) {
		this.taskId = taskId;
		// Spaces are removed anywhere in the URL, not only at the ends, before it is used both as
		// the request address and as the MD5 key for the file name.
		this.url = url.replace(" ", "");
		this.url = this.url.trim();
		this.extension = extension;
	}
	/**
	 * 
	 * @param fileSize 文件大小 用于文件进度
	 * @param percent 进度的百分比例
	 */
	public void setConfig(long fileSize,int percent){
		this.fileSize=fileSize;
		// Only 2 to 99 change the step, to 100/percent in integer division: 10 gives a step of 10,
		// 30 gives 3 and 99 gives 1. Other values keep the default of 50.
		if(percent>1&&percent<100){
			
		this.progressStep=100/percent;
		}
	
		
	}
	/**
	 * When positive, replaces the server's Content-Length as the total that percentages are
	 * computed from.
	 */
	private long fileSize=0;
	//进度限制
	private int progressStep = 50;
	
	
	public long getContentLength(){
		return contentLength;
	}

	/**
	 * Static, so shared by all instances; the copy loop checks it after each read, so a cancel
	 * takes effect once the current read returns.
	 */
	private static boolean cancelled = false;

	public static void forceCancelAll() {
		cancelled = true;
	}

	public void setCancel() {
		cancelled = true;
	}

	/**
	 * DownFile resets retryCount to 1 and each download call bumps it first, so attempts run at 2,
	 * 3 and 4; the check retryCount <= maxRetries allows three attempts in all before Canceled.
	 */
	private final int maxRetries = 3;
	private int retryCount = 1;
	private long contentLength = 0;
	private File tempDir = null;

	private void prepareDir(File dir) {
		if (!dir.exists())
			dir.mkdirs();
		// A .nomedia file keeps Android's media scanner from indexing the temporary files; a
		// failure to create it is ignored.
		File nomedia = new File(dir, ".nomedia");
		if (!nomedia.exists())
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
			}
	}

	/**
	 * Names the file <key>_.<extension> inside tempDir; download passes the MD5 of the URL as key,
	 * so the same URL always maps to the same file.
	 */
	private String buildTempPath(String key, String extension) {
		return new File(tempDir.getAbsolutePath(), String.format(
				"%s_.%s", key, extension)).toString();
	}

	public void DownFile(IDownFileListener listener) {
		retryCount = 1;
		cancelled = false;
		this.listener = listener;
		this.tempDir = new File(Environment.getExternalStorageDirectory(),
				"TempDownLoad/");
		prepareDir(tempDir);
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (!cancelled) {
					// lastProgress is reset only here and not on retries, so a retry never reports
					// a percentage below one already sent.
					lastProgress = 0;
					download();
				}
			}
		}).start();
	}

	private int lastProgress = 0;
	private IDownFileListener listener;

	private void download() {
		retryCount++;
		FileOutputStream fos = null;
		InputStream is = null;
		HttpURLConnection connection = null;
		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-type",
					"application/x-java-serialized-object");
			connection.setRequestMethod("POST");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("Charsert", "UTF-8");
			connection.setChunkedStreamingMode(0);
			connection.setConnectTimeout(100 * 1000);
			connection.setReadTimeout(300 * 1000);
			connection.connect();

			int responseCode = connection.getResponseCode();
			// Any status from 200 to 399 is accepted; others throw and so go through
			// retryOrCancel.
			if (responseCode < 200 || responseCode >= 400) {
				throw new Exception("responscode.." + responseCode + "..->" + url);
			} else {

				String filename = buildTempPath(MD5.getMD5(url), extension);
				// Data goes to a .io file first, so the final name only appears once the download
				// has completed.
				File ioFile = new File(filename + ".io");
				if (ioFile.exists()) {
					try {
						ioFile.delete();
						ioFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				fos = new FileOutputStream(ioFile);
				byte[] buff = new byte[4096];

				long total = 0;
				int bytes = 0;
				long lastReportTime=0;
				int lastStepProgress=-1;
				contentLength = 0;
				// An unknown length from getContentLength is -1, which keeps progress at 0, so
				// nothing is reported.
				if (fileSize <= 0) {
						contentLength = connection.getContentLength();
				}
				else
					contentLength =fileSize;
			
			
				is = connection.getInputStream();

				while ((bytes = is.read(buff)) != -1 && !cancelled) {
					total += bytes;
					fos.write(buff, 0, bytes);
							int progress = contentLength > 0 ? (int) ((total * 100)/ contentLength) : 0;
							
							// report only after the progress advanced by more than one step and at most every 1.1 s
							if(progress > (lastStepProgress + progressStep)){
							
							// Updated even when the time gate below blocks the report, so that
							// step is skipped rather than sent later. With a step of 10 the first
							// report comes at 10 (above -1 + 10), and the next needs more than 20.
							lastStepProgress = progress;
							if (System.currentTimeMillis() - lastReportTime > 1100) {
								if (progress >= lastProgress && lastProgress < 100) {
									lastProgress = progress;
									this.listener.onProgress(taskId,lastProgress);

								}
								lastReportTime = System.currentTimeMillis();

							}
							}

				}

				fos.flush();
				if (connection != null)
					connection.disconnect();
				// A cancel clears the shared flag, reports Canceled instead of Finished and
				// deletes the partial .io file.
				if (cancelled) {
					cancelled = false;
					listener.Canceled(taskId);
					ioFile.delete();
				} else {
					File file = new File(filename);
					// An earlier file of the same name is deleted so renameTo can take its place;
					// a failed rename counts as a failed attempt.
					if (file.exists())
						file.delete();
					boolean success = ioFile.renameTo(file);
					if (success) {
						listener.Finished(taskId,file.getAbsolutePath());
					} else {
						Log.d("renameto", ioFile.getAbsolutePath() + "...." + file.getAbsolutePath());
						retryOrCancel(null);

					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (connection != null)
				connection.disconnect();
			// Retries run inside this call, recursively, on the same background thread.
			retryOrCancel(e);
			return;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null)
				connection.disconnect();
		}
	}

	private void retryOrCancel(Exception e) {

		// Waits 2 s between attempts; once attempts are spent the listener gets Canceled, the same
		// callback as a user cancel.
		if (retryCount <= maxRetries) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			download();
		} else {
			listener.Canceled(taskId);
		}
	}

}
