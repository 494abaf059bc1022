/*
 * Fetches drawables on a new thread per request and keeps them in one static map keyed by URL,
 * which every instance shares. The first call for a URL returns null and starts the load. The
 * loaded drawable goes into the map and is posted to the main thread with the request's position,
 * so later calls get it at once. Bytes come from a per-URL cache file when it exists, and a fresh
 * download is written there for next time.
 */
package com.calnelix.android.boydDroid.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads list icons in the background. A drawable it already holds is returned at once; otherwise
 * it is read from the cache file or the URL and handed to the callback on the main thread.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private static final HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl, int position);
	}

	/** The loading and its cache are shared by every list, so an instance holds nothing of the adapter. */
	public ImageLoader(AbstactListAdapter adapter) {
	}

	public static Drawable loadDrawable(final String imageUrl, final int position, final ImageCallback imageCallback) {
		// A null URL gets neither a drawable nor a callback.
		if (imageUrl == null) return null;
		synchronized (imageCache) {
			if (imageCache.containsKey(imageUrl)) return imageCache.get(imageUrl);
		}
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				// On failure nothing is stored and no callback runs, so the next call for the same
				// URL tries again.
				if (drawable == null) return;
				synchronized (imageCache) {
					imageCache.put(imageUrl, drawable);
				}
				handler.post(new Runnable() {
					public void run() {
						imageCallback.imageLoaded(drawable, imageUrl, position);
					}
				});
			}
		}.start();
		return null;
	}

	protected static Drawable loadImageFromUrl(String url) {
		File cacheFile = new File(BoydDroidUtils.getCacheFileName(url));
		try {
			byte[] data;
			if (cacheFile.exists()) {
				data = readAll(new FileInputStream(cacheFile));
			} else {
				// The download is read fully into memory so the same bytes can be written to the
				// cache file and then decoded.
				data = readAll(new URL(url).openStream());
				try {
					FileOutputStream out = new FileOutputStream(cacheFile);
					out.write(data);
					out.close();
				} catch (IOException e) {
					// the cache can't be written: the image still shows
				}
			}
			return Drawable.createFromStream(new ByteArrayInputStream(data), url);
		} catch (IOException e) {
			Log.e(TAG, "Could not load " + url, e);
			return null;
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) out.write(buffer, 0, n);
		is.close();
		return out.toByteArray();
	}
}
