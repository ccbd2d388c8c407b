package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Error of the scanner, returned to the caller of QRCodeScannerSDKActivity in the
 * OUTPUT_EXCEPTION extra (as a Serializable). Codes: -4500 internal error, -4502 no camera,
 * -4503 camera permission missing, -4504 native library not loaded.
 */
public class QRCodeScannerSDKException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;


	public QRCodeScannerSDKException(int errorCode) {
		super("QR code scanner error " + errorCode);
		this.errorCode = errorCode;
	}

	public QRCodeScannerSDKException(int errorCode, Throwable cause) {
		super("QR code scanner error " + errorCode, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
