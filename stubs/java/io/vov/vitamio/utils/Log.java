// Stand-in for the Vitamio player library's logger: writes to android.util.Log under the tag "Vitamio".
package io.vov.vitamio.utils;

public class Log {
	public static void d(String msg) {
		android.util.Log.d("Vitamio", msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d("Vitamio", tag + " " + msg);
	}
}
