package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * Receives the outcome of a scan started with
 * {@link BiometricSensorSDK#verifyUserFingerprint(BiometricSensorSDKListener, android.app.Activity)}.
 * <p>
 * This is a public interface.
 */
public interface BiometricSensorSDKListener
{
	/**
	 * A finger was read but not recognised, or could not be processed. The scan keeps running.
	 * 
	 * @param returnCode
	 *            {@link BiometricSensorSDKReturnCodes#AUTHENTICATION_FAILED} or
	 *            {@link BiometricSensorSDKReturnCodes#UNABLE_TO_PROCESS}
	 * @param message
	 *            the text shown to the user
	 */
	void onFingerprintScanFailed(int returnCode, String message);

	/**
	 * The scan ended on an error.
	 * 
	 * @param returnCode
	 *            one of {@link BiometricSensorSDKReturnCodes}
	 * @param message
	 *            the platform's message, may be null
	 */
	void onFingerprintScanError(int returnCode, String message);

	/**
	 * The scan was cancelled by the user or by
	 * {@link BiometricSensorSDK#stopUserFingerprintVerification()}.
	 */
	void onFingerprintScanCancelled();

	/**
	 * The fingerprint was recognised.
	 */
	void onFingerprintScanSucceeded();

	/**
	 * The user chose the fallback mechanism button of the dialog.
	 */
	void onFingerprintFallbackCalled();
}
