/*
 * Stand-in for the AdRequest of Google's ad SDK (see AdView): a request that asks for nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
