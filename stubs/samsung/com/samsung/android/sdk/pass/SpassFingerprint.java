package com.samsung.android.sdk.pass;

import android.content.Context;

/**
 * Stand-in for the Samsung pass SDK's SpassFingerprint, which can't be had. This is no Samsung
 * device: no finger is registered and identification cannot start.
 */
public class SpassFingerprint {

	/**
	 * Receives the identification's progress; onFinished gets the status (0 or 100 success, 16 not
	 * recognised, 12 poor quality, 4 timeout, 8 and 13 cancelled, 7 and 51 sensor errors).
	 */
	public interface IdentifyListener {

		void onFinished(int status);

		void onReady();

		void onStarted();

		void onCompleted();

	}

	public SpassFingerprint(Context context) {
	}

	public boolean hasRegisteredFinger() {
		return false;
	}

	public void startIdentify(IdentifyListener listener) {
		throw new IllegalStateException("No Samsung fingerprint sensor on this device.");
	}

	public void cancelIdentify() {
		// Nothing is ever identifying.
	}

	public String getGuideForPoorQuality() {
		return null;
	}

}
