// Stand-in for the ad SDK's request: carries nothing, as the stand-in banner needs nothing.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
