/*
 * Runs HTTP requests through OkHttp, using a thread pool to start each RequestTask and a
 * per-Context record of their Futures so requests can be cancelled by the Context that made them.
 * Each AsyncPost, AsyncPostJson and sendRequest builds an RdUriRequest from its arguments and
 * passes it to submitRequest, which runs the task and registers it under the Context.
 * cancelRequests cancels one Context's tasks and shutdown cancels all of them; both remove the
 * entries they handled. Results reach the AsyncHttpResponseHandler from RequestTask, not from this
 * class.
 */
package com.rd.http;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

public class AsyncHttpClient {

	/**
	 * The pool keeps 10 threads and queues up to 8 more tasks, then grows to 15 threads; past
	 * that, ThreadPoolExecutor's default policy makes execute throw RejectedExecutionException.
	 */
	private final int corePoolSize = 10;
	private final int maxPoolSize = 15;
	/**
	 * Passed with TimeUnit.SECONDS, so idle threads above the core size live 5000 seconds.
	 */
	private final int keepAliveTime = 1000 * 5;
	private final BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(8);
	private final AtomicInteger threadCounter = new AtomicInteger();

	private ThreadPoolExecutor executor;
	private OkHttpClient httpClient;

	/**
	 * Weak keys let an entry drop once its Context is no longer strongly reachable, and the
	 * Futures are held by weak references too.
	 */
	private final Map<Context, List<WeakReference<Future<?>>>> requestsByContext;
	private ThreadFactory threadFactory = new ThreadFactory() {
		public Thread newThread(Runnable r) {
			return new Thread(r, "com.rd.http.AsyncHttpClient thread:"
					+ threadCounter.getAndIncrement());
		}
	};

	public OkHttpClient getRdHttpClient() {
		return httpClient;
	}

	public AsyncHttpClient() {
		executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
				keepAliveTime, TimeUnit.SECONDS, workQueue, threadFactory);
		requestsByContext = new WeakHashMap<Context, List<WeakReference<Future<?>>>>();
		// One OkHttpClient with 20 s connect, read and write timeouts serves every request.
		httpClient = new OkHttpClient().newBuilder().connectTimeout(20, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS)
				.writeTimeout(20, TimeUnit.SECONDS).build();
	}

	private ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();

	/**
	 * Replaces the stored list rather than appending to it; null leaves it empty.
	 */
	public void setHeader(NameValuePair... headers) {

		this.headers.clear();
		if (headers != null) {
			for (NameValuePair header : headers) {
				this.headers.add(header);
			}
		}
	}

	public void setHeader(ArrayList<NameValuePair> headers) {

		this.headers.clear();
		if (headers != null) {
			int size = headers.size();
			for (int i = 0; i < size; i++) {
				this.headers.add(headers.get(i));
			}
		}
	}

	/**
	 * Returns the stored list itself, so changes made by the caller change it.
	 */
	public ArrayList<NameValuePair> getHeader() {
		return this.headers;
	}

	public void AsyncPost(Context context, String url,
			AsyncHttpResponseHandler responseHandler,
			ArrayList<NameValuePair> headers, NameValuePair... params) {
		// The headers argument, not the stored list, is what goes to the request.
		RdUriRequest uri = new RdUriRequest(url, params);

		submitRequest(context, headers, uri, responseHandler);
	}

	public void AsyncPost(Context context, String url,
			AsyncHttpResponseHandler responseHandler,
			ArrayList<NameValuePair> headers, HashMap<String, String> params) {
		RdUriRequest uri = new RdUriRequest(url, params);
		submitRequest(context, headers, uri, responseHandler);
	}

	public void AsyncPost(Context context, String url,
			AsyncHttpResponseHandler responseHandler,
			ArrayList<NameValuePair> headers, ArrayList<NameValuePair> params) {

		RdUriRequest uri = new RdUriRequest(url, params);
		submitRequest(context, headers, uri, responseHandler);
	}

	public void sendRequest(Context context, String url,
			ArrayList<NameValuePair> data, String json,
			ArrayList<NameValuePair> headers,
			AsyncHttpResponseHandler responseHandler) {
		RdUriRequest uri = new RdUriRequest(url, json);
		uri.setFormData(data);
		submitRequest(context, headers, uri, responseHandler);
	}

	public void AsyncPostJson(Context context, String url,
			ArrayList<NameValuePair> headers,
			AsyncHttpResponseHandler responseHandler, String jsonParams) {

		RdUriRequest uri = new RdUriRequest(url, jsonParams);
		submitRequest(context, headers, uri, responseHandler);
	}

	private void submitRequest(Context context,
			ArrayList<NameValuePair> headers, RdUriRequest request,
			AsyncHttpResponseHandler responseHandler) {
		RequestTask task = new RequestTask(httpClient, headers, request,
				responseHandler);
		// The task is started before it is registered; with a null context it runs, but
		// cancelRequests cannot reach it.
		executor.execute(task);
		if (context != null) {
			List<WeakReference<Future<?>>> requestList = requestsByContext
					.get(context);
			if (requestList == null) {
				requestsByContext.put(context,
						requestList = new LinkedList<WeakReference<Future<?>>>());
			}
			requestList.add(new WeakReference<Future<?>>(task));
		}
	}

	public void cancelRequests(Context context,
			boolean mayInterruptIfRunning) {

		try {
			if (context != null) {
				List<WeakReference<Future<?>>> requests = requestsByContext
						.get(context);
				if (requests != null) {
					for (WeakReference<Future<?>> requestRef : requests) {
						Future<?> request = requestRef.get();
						if (request != null) {
							// A RequestTask is marked cancelled, its OkHttp call is stopped and it
							// is removed from the pool queue if not yet started, so its later
							// callbacks send nothing.
							if (request instanceof RequestTask) {
								RequestTask requestTask = (RequestTask) request;
								requestTask.cancel();
								executor.remove(requestTask);// 移除任务
							}
							request.cancel(mayInterruptIfRunning);
						}
					}
				}
				// The Context's entry is removed, so later cancels for it find nothing until it
				// submits again.
				requestsByContext.remove(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Cancels the tracked requests of every Context with interruption allowed, then empties the
	 * map; exceptions along the way are printed and do not prevent the clear.
	 */
	public void shutdown() {
		Set<Map.Entry<Context, List<WeakReference<Future<?>>>>> set = requestsByContext
				.entrySet();

		try {
			for (Iterator<Map.Entry<Context, List<WeakReference<Future<?>>>>> it = set
					.iterator(); it.hasNext();) {
				Map.Entry<Context, List<WeakReference<Future<?>>>> entry = it
						.next();
				List<WeakReference<Future<?>>> requests = entry.getValue();
				for (WeakReference<Future<?>> requestRef : requests) {
					Future<?> request = requestRef.get();
					if (request != null) {
						if (request instanceof RequestTask) {
							RequestTask requestTask = (RequestTask) request;
							requestTask.cancel();
							executor.remove(requestTask);// 移除任务
						}
						request.cancel(true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		requestsByContext.clear();

	}

}
