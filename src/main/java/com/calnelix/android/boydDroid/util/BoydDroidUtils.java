package com.calnelix.android.boydDroid.util;

public class BoydDroidUtils {
	/** The app's own cache directory, which Android hands every app as java.io.tmpdir. */
	public static final String CACHE_DIRECTORY = System.getProperty("java.io.tmpdir") + "/";

	/**
	 * Every call reuses this builder and clears it first.
	 */
	static private StringBuilder builder = new StringBuilder();
	
	public static String getCacheFileName(String url) {
		builder.setLength(0);
    	builder.append(CACHE_DIRECTORY);
    	// The name is only the URL's hash, which can be negative, for example "-42.jpg".
    	builder.append(url.hashCode()).append(".jpg");
    	return builder.toString();
	}
}
