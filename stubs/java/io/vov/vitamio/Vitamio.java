// Stand-in for the Vitamio player library (not served by any registry here): no native codecs to
// unpack, so initialising only records that it was done.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
	private static boolean FInitialized = false;

	public static boolean initialize(Context context) {
		FInitialized = true;
		return true;
	}

	public static boolean isInitialized(Context context) {
		return FInitialized;
	}
}
