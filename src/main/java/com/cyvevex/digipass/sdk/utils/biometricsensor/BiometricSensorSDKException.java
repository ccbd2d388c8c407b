package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * Exception thrown by the Biometric Sensor SDK. The error code is one of
 * {@link BiometricSensorSDKErrorCodes}.
 * <p>
 * This is a public class.
 */
public class BiometricSensorSDKException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public BiometricSensorSDKException(final int errorCode)
	{
		super("Biometric sensor error " + errorCode);
		this.errorCode = errorCode;
	}

	public BiometricSensorSDKException(final int errorCode, final Throwable cause)
	{
		super("Biometric sensor error " + errorCode, cause);
		this.errorCode = errorCode;
	}

	/**
	 * Gets the error code.
	 * <p>
	 * This is a public method.
	 * 
	 * @return the error code, one of {@link BiometricSensorSDKErrorCodes}.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
}
