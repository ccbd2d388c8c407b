package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Receives what a ScannerView finds. Both calls may come from a camera or decoding thread.
 */
public interface ScanListener {

	/**
	 * A code was decoded; scanCode is QR_CODE or CRONTO_CODE.
	 */
	void onScannedImage(String data, int scanCode);

	void onExceptionThrown(Throwable e);

}
