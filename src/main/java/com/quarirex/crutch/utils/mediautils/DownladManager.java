/*
 * Runs each download on a new thread. download opens an HTTP connection, streams the body in 8 KB
 * chunks into the file that MediaUitl.getNetworkDownloadPath names for the URL, and posts
 * progress, success or failure to the listener on the main looper. The one shared instance holds
 * only the application context and a main-thread handler. Two URLs with the same last path segment
 * write to the same file.
 */
package com.quarirex.crutch.utils.mediautils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quarirex.crutch.utils.CommonHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to MediaUitl.getNetworkDownloadPath on a thread of its own and reports on the
 * main looper.
 */
public class DownladManager {

	public interface VideoCacheManagerDownLoadListener {
		void onDownLoadSucceed();

		void onDownLoadFailure();

		/** Percent done, reported when it changes and the size is known. */
		void onDonwLoading(int progress);
	}

	private static DownladManager sInstance;

	private final Context context;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private DownladManager(Context context) {
		this.context = context;
	}

	public static synchronized DownladManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownladManager(context.getApplicationContext());
		}
		return sInstance;
	}

	/** type tells what is fetched (3 is the app's upgrade package); every type is saved alike. */
	public void downloadVideo(final String url, int type, final VideoCacheManagerDownLoadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url, listener);
			}
		}, "DownladManager").start();
	}

	private void download(String url, final VideoCacheManagerDownLoadListener listener) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Any final status other than 200 reaches onDownLoadFailure through the catch
				// below.
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// getContentLength gives -1 when the size is unknown. The file is still written, but
			// no progress is posted.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(MediaUitl.getNetworkDownloadPath(context, url));
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastPercent = -1;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				if (total > 0) {
					// The product is computed as a long, so large files don't overflow: 3,000,000
					// of 12,000,000 bytes gives 25. A post is made only when the whole percent
					// changes.
					final int percent = (int) (done * 100 / total);
					if (percent != lastPercent) {
						lastPercent = percent;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onDonwLoading(percent);
							}
						});
					}
				}
			}
			// Closing here, before success is posted, sends an error on close to
			// onDownLoadFailure. Setting out to null keeps finally from closing it again.
			out.close();
			out = null;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onDownLoadSucceed();
				}
			});
		} catch (IOException e) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onDownLoadFailure();
				}
			});
		} finally {
			CommonHelper.closeQuietly(in);
			CommonHelper.closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
