package com.rd.downfile.utils;

/**
 * What DownLoadUtils reports, on its download thread.
 */
public interface IDownFileListener {
	void onProgress(long taskId, int progress);

	/**
	 * Finished carries the written file's path; Canceled ends a task without one.
	 */
	void Finished(long taskId, String path);

	void Canceled(long taskId);
}
