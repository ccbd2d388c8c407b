package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the Samsung pass SDK's Spass, which can't be had. This is no Samsung device, so
 * initialize always throws SsdkUnsupportedException and no feature is enabled.
 */
public class Spass {

	public void initialize(Context context) throws SsdkUnsupportedException {
		throw new SsdkUnsupportedException("This is not a Samsung device.");
	}

	public boolean isFeatureEnabled(int type) {
		return false;
	}

}
