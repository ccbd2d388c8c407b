package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * Return codes of the SDK.
 * <p>
 * This is a public class.
 *
 */
public class BiometricSensorSDKReturnCodes
{
	/**
	 * The exception code for unavailable fingerprint scanner.
	 */
	public static final int FINGERPRINT_UNAVAILABLE = -5211;
	
	/**
	 * The exception code for too many attempts.
	 */
	public static final int TOO_MANY_ATTEMPTS = -5212;
	
	/**
	 * The exception code for an unable to process error .
	 */
	public static final int UNABLE_TO_PROCESS = -5213;
	
	/**
	 * The exception code for an authentication failure.
	 */
	public static final int AUTHENTICATION_FAILED = -5214;

	/**
	 * The exception code for a scan timeout.
	 */
	public static final int TIMEOUT = -5215;
	
}
