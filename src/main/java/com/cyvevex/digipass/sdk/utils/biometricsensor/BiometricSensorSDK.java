package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.FingerprintAuthenticator;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.FingerprintScanner;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.SamsungFingerprintAuthenticator;

/**
 * 
 * Creates and starts the scan inside an Activity .
 * <p>
 * This class contains all the elements required to scan the user biometric.
 * <p>
 * This is a public class.
 * <p>
 * The following permissions are required to use this SDK:
 * <ul>
 * <li>android.permission.USE_FINGERPRINT (starting from Android 6.0)</li>
 * </ul>
 * <p>
 * This class calls the following functions for the listener callbacks::
 * <ul>
 * <li>{@link BiometricSensorSDKListener#onFingerprintScanFailed(int, String) BiometricSensorSDKListener.onFingerprintScanFailed()}
 * <li>{@link BiometricSensorSDKListener#onFingerprintScanError(int, String) BiometricSensorSDKListener.onFingerprintScanError()}
 * <li>{@link BiometricSensorSDKListener#onFingerprintScanCancelled() BiometricSensorSDKListener.onFingerprintScanCancelled()}
 * <li>{@link BiometricSensorSDKListener#onFingerprintScanSucceeded() BiometricSensorSDKListener.onFingerprintScanSucceeded()}
 * <li>{@link BiometricSensorSDKListener#onFingerprintFallbackCalled() BiometricSensorSDKListener.onFingerprintFallbackCalled()}
 * </ul>
 */

public class BiometricSensorSDK
{
	public static final String VERSION = "4.19.0";

	/**
	 * Last scanner handed to beginScan. stopUserFingerprintVerification and the already-running
	 * check both go through it, so only one scan runs at a time across both backends.
	 */
	private static FingerprintScanner activeScanner;
	/**
	 * Written only by isUserFingerprintSupportedByPlatform on API 23 and above. When true, the
	 * platform FingerprintManager backend is chosen; otherwise the Samsung one is. It keeps its
	 * last value between calls.
	 */
	private static boolean fingerprintUsed;

	/**
	 * <p>
	 * Checks if the fingerprint scanner is available on the device.
	 * <p>
	 * This is a public method.
	 * 
	 * @param context
	 *            the current context
	 * @return true if the fingerprint scanner is available, false otherwise
	 * @throws BiometricSensorSDKException
	 *             if an error occurs.
	 */
	public static boolean isUserFingerprintSupportedByPlatform(final Context context) throws BiometricSensorSDKException
	{
		try
		{
			boolean platformSupportsFingerprint = false;

			// FingerprintManager exists only from API 23, so below that only the Samsung check
			// runs and fingerprintUsed is left as it was.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				platformSupportsFingerprint = FingerprintAuthenticator.isFingerprintHardwarePresent(context);
				// Records which backend answered, so the enrollment check and the scan use the
				// same one.
				fingerprintUsed = platformSupportsFingerprint;
			}

			// Falls back to the Samsung check when the platform reports no fingerprint hardware.
			if (!platformSupportsFingerprint)
			{
				platformSupportsFingerprint = SamsungFingerprintAuthenticator.isFingerprintHardwarePresent(context);
			}

			return platformSupportsFingerprint;
		}
		catch (BiometricSensorSDKException e)
		{
			// Already carries its own code, so it is rethrown before the broader catches can
			// rewrap it as INTERNAL_ERROR.
			throw e;
		}
		catch (Exception e)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
		catch (Error e)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}

	/**
	 * <p>
	 * Checks if the fingerprint scanner is both available and has been initialised on the device.
	 * <p>
	 * This is a public method.
	 * 
	 * @param context
	 *            the current context
	 * @return true if the fingerprint scanner has been activated, false otherwise
	 * @throws BiometricSensorSDKException
	 *             if an error occurs.
	 */
	public static boolean isUserFingerprintUsable(final Context context) throws BiometricSensorSDKException
	{
		try
		{
			boolean fingerprintsEnrolled = false;

			if (isUserFingerprintSupportedByPlatform(context))
			{
				// fingerprintUsed was just refreshed by the support check above, so enrollment is
				// queried on the backend that reported the hardware.
				if (fingerprintUsed)
				{
					fingerprintsEnrolled = FingerprintAuthenticator.hasEnrolledFingerprints(context);
				}
				else
				{
					fingerprintsEnrolled = SamsungFingerprintAuthenticator.hasEnrolledFingerprints(context);
				}
			}

			return fingerprintsEnrolled;
		}
		catch (BiometricSensorSDKException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
		catch (Error e)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}

	/**
	 * <p>
	 * Starts the fingerprint scan with a custom dialog.
	 * <p>
	 * This is a public method.
	 * 
	 * @param listener
	 *            the Listener from which the callbacks will be called
	 * @param activity
	 *            the current Activity
	 * @throws BiometricSensorSDKException
	 *             if an error occurs and can be handled by the implementation.
	 */
	public static void verifyUserFingerprint(final BiometricSensorSDKListener listener, final Activity activity) throws BiometricSensorSDKException
	{
		try
		{
			// Validation runs the support check, which refreshes fingerprintUsed before the
			// scanner is picked below; keep this call first.
			validateScanRequest(listener, activity);

			FingerprintScanner scanner;

			if (fingerprintUsed)
			{
				scanner = FingerprintAuthenticator.getInstance();
			}
			else
			{
				scanner = SamsungFingerprintAuthenticator.getInstance();
			}

			// A null dialogParams makes beginScan start the scan without a dialog.
			beginScan(scanner, listener, activity, null);
		}
		catch (BiometricSensorSDKException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
		catch (Error e)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}

	/**
	 * <p>
	 * Starts the fingerprint scan with the embedded dialog.
	 * <p>
	 * This is a public method.
	 * 
	 * @param listener
	 *            the Listener from which the callbacks will be called
	 * @param activity
	 *            the current Activity
	 * @param dialogParams
	 *            the parameters used to display the dialog
	 * @throws BiometricSensorSDKException
	 *             if an error occurs and can be handled by the implementation.
	 */
	public static void verifyUserFingerprint(final BiometricSensorSDKListener listener, final Activity activity,
			final BiometricSensorSDKDialogParams dialogParams) throws BiometricSensorSDKException
	{
		try
		{
			// Activity, listener, permission and usability errors take precedence over a null
			// dialogParams.
			validateScanRequest(listener, activity);

			if (dialogParams == null)
			{
				throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.DIALOG_PARAMS_NULL);
			}

			FingerprintScanner scanner;

			if (fingerprintUsed)
			{
				scanner = FingerprintAuthenticator.getInstance();
			}
			else
			{
				scanner = SamsungFingerprintAuthenticator.getInstance();
			}

			beginScan(scanner, listener, activity, dialogParams);
		}
		catch (BiometricSensorSDKException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
		catch (Error e)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}

	/**
	 * <p>
	 * Stops the active scan, regardless of the method.
	 * <p>
	 * This is a public method.
	 */
	public static void stopUserFingerprintVerification()
	{
		// Does nothing when no scan was ever started or the last one has already ended.
		if (activeScanner != null && activeScanner.isScanning())
		{
			activeScanner.stopScan();
		}
	}

	private static void beginScan(final FingerprintScanner scanner, final BiometricSensorSDKListener listener,
			final Activity activity, final BiometricSensorSDKDialogParams dialogParams)
	{
		// Stored before the scan starts so stopUserFingerprintVerification and the running-scan
		// check can reach this scanner.
		activeScanner = scanner;

		if (dialogParams == null)
		{
			activeScanner.startScanWithoutDialog(listener, activity);
		}
		else
		{
			activeScanner.startScan(listener, activity, dialogParams);
		}
	}

	/**
	 * The check order fixes which code the caller sees when several apply: activity, listener,
	 * permission, usability, then a running scan.
	 */
	private static void validateScanRequest(final BiometricSensorSDKListener listener, final Activity activity)
			throws BiometricSensorSDKException
	{
		if (activity == null)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.ACTIVITY_NULL);
		}

		if (listener == null)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.LISTENER_NULL);
		}

		// The runtime permission check applies only from API 23.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.PERMISSION_DENIED);
		}

		// This also refreshes fingerprintUsed, which the caller uses next to choose the backend.
		if (!isUserFingerprintUsable(activity.getApplicationContext()))
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.FINGERPRINT_NOT_USABLE);
		}

		if (activeScanner != null && activeScanner.isScanning())
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.SCAN_ALREADY_RUNNING);
		}
	}
}
