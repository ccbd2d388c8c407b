package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.Camera;

/**
 * Ends one focus cycle of the legacy camera; AutoFocusTask starts the next one after a pause.
 */
@SuppressWarnings("deprecation")
final class AutoFocusCallback implements Camera.AutoFocusCallback {

	private static final long FOCUS_INTERVAL_MS = 2000;

	final CameraScannerView scanner;


	AutoFocusCallback(CameraScannerView scanner) {
		this.scanner = scanner;
	}

	@Override
	public final void onAutoFocus(boolean success, Camera camera) {
		// Posted on the view, so the next cycle runs on the UI thread like the first one.
		scanner.postDelayed(new AutoFocusTask(this), FOCUS_INTERVAL_MS);
	}

}
