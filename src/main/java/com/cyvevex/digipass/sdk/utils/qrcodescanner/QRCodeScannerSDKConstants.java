/*
 * Public contract of the scanner activity: the intent extras it reads, the result extras it
 * writes, its extra result code and the code-type values. EXTRA_CODE_TYPE defaults to QR_CODE, and
 * RESULT_ERROR is RESULT_FIRST_USER + 1, that is 2.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;

public interface QRCodeScannerSDKConstants {

	/*----------------------------------------------------------------------------------------------*/
	/* QRCode Scanner SDK version                                                                   */
	/*----------------------------------------------------------------------------------------------*/

	public static final String VERSION                = "4.10.0";

	/*----------------------------------------------------------------------------------------------*/
	/* Result types                                                                                 */
	/*----------------------------------------------------------------------------------------------*/

	public static final int RESULT_ERROR              = Activity.RESULT_FIRST_USER + 1;

	/*----------------------------------------------------------------------------------------------*/
	/* Code types                                                                                   */
	/*----------------------------------------------------------------------------------------------*/

	public static final int QR_CODE                   = 1;
	/**
	 * The code types are bit flags that the frame decoder tests with &, so passing 3 enables both
	 * and Cronto is tried first.
	 */
	public static final int CRONTO_CODE               = 2;

	/*----------------------------------------------------------------------------------------------*/
	/* Input parameters                                                                             */
	/*----------------------------------------------------------------------------------------------*/

	public static final String EXTRA_CODE_TYPE        = "extra_code_type";     // type of code to scan.
	/**
	 * Boolean, read with a default of true.
	 */
	public static final String EXTRA_VIBRATE          = "extra_vibrate";       // vibrate on detection.

	/*----------------------------------------------------------------------------------------------*/
	/* Output parameters                                                                            */
	/*----------------------------------------------------------------------------------------------*/

	public static final String OUTPUT_RESULT          = "output_result";       // decoded code.
	/**
	 * Holds a single type, QR_CODE or CRONTO_CODE, naming the code that was decoded.
	 */
	public static final String OUTPUT_CODE_TYPE       = "output_code_type";    // type of code found.
	/**
	 * Sent with RESULT_ERROR; other failures arrive wrapped with code -4500.
	 */
	public static final String OUTPUT_EXCEPTION       = "output_exception";    // QRCodeScannerSDKException thrown.
}
