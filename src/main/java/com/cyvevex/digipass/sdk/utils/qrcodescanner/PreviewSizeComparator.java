package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders legacy preview sizes by pixel count, smallest first, so the largest size comes last.
 */
@SuppressWarnings("deprecation")
final class PreviewSizeComparator implements Comparator<Camera.Size> {

	PreviewSizeComparator(CameraScannerView scanner) {
		// The order does not depend on the scanner.
	}

	@Override
	public final int compare(Camera.Size a, Camera.Size b) {
		return Long.compare((long) a.width * a.height, (long) b.width * b.height);
	}

}
