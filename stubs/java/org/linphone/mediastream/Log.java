/*
 * Stand-in for the SIP core library's log helper (native library, not served by any registry):
 * joins its arguments and hands them to android.util.Log under one tag.
 */
package org.linphone.mediastream;

public final class Log {
	private static final String TAG = "Linphone";

	private static String join(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			sb.append(o);
		}
		return sb.toString();
	}

	public static void i(Object... objects) {
		android.util.Log.i(TAG, join(objects));
	}

	public static void d(Object... objects) {
		android.util.Log.d(TAG, join(objects));
	}

	public static void e(Object... objects) {
		android.util.Log.e(TAG, join(objects));
	}
}
