package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * Error codes of the SDK.
 * <p>
 * This is a public class.
 *
 */
public class BiometricSensorSDKErrorCodes
{
	/**
	 * The error code for an internal error.
	 */
	public static final int INTERNAL_ERROR = -5200;
	
	/**
	 * The error code for a dialog parameter error.
	 */
	public static final int DIALOG_PARAM_INVALID = -5203;
	
	/**
	 * The error code for a null dialog parameters instance.
	 */
	public static final int DIALOG_PARAMS_NULL = -5204;
	
	/**
	 * The error code for a null activity.
	 */
	public static final int ACTIVITY_NULL = -5205;
	
	/**
	 * The error code for a null listener.
	 */
	public static final int LISTENER_NULL = -5206;
	
	/**
	 * The error code for when a fingerprint scanner is not usable.
	 */
	public static final int FINGERPRINT_NOT_USABLE = -5207;
	
	/**
	 * The error code for a permission denied.
	 */
	public static final int PERMISSION_DENIED = -5208;
	
	/**
	 * The error code for a scan which is already running.
	 */
	public static final int SCAN_ALREADY_RUNNING = -5209;
}
