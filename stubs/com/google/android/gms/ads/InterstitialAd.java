package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads interstitial: only the members this app calls. It never
 * loads an ad, so isLoaded() is always false and show() does nothing.
 */
public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
