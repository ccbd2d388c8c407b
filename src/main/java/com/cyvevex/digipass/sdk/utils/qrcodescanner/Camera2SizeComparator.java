package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders Camera2 output sizes by pixel count, smallest first, so the largest size comes last.
 */
final class Camera2SizeComparator implements Comparator<Size> {

	Camera2SizeComparator(Camera2ScannerView scanner) {
		// The order does not depend on the scanner.
	}

	@Override
	public final int compare(Size a, Size b) {
		return Long.compare((long) a.getWidth() * a.getHeight(), (long) b.getWidth() * b.getHeight());
	}

}
