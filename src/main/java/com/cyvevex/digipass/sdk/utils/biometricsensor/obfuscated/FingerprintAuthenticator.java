/*
 * Runs a fingerprint scan through the platform FingerprintManager and turns its callbacks into
 * BiometricSensorSDKListener calls. One lazily created instance serves every scan. startScan
 * stores the listener, the activity and an optional dialog, then starts authentication with this
 * object as the callback; the success and error callbacks dismiss the dialog and clear that state
 * through resetState. stopScan marks the scan as cancelled before it fires the CancellationSignal,
 * so the CANCELED error that follows is reported as a cancellation. BiometricSensorSDK calls the
 * static permission, hardware and enrolment checks only from Android M on.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKErrorCodes;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKReturnCodes;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

public final class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback implements FingerprintScanner
{
	private static final String DEFAULT_AUTHENTICATION_FAILED_TEXT = UtilitiesSDK.decodeString("2CA33C7D611338459142D1B913FF3760C2C5672284A3");

	private BiometricSensorSDKDialogParams dialogParams;
	private BiometricSensorSDKListener listener;
	/**
	 * Only stopScan sets this back to null; startScan replaces it for each new scan.
	 */
	private CancellationSignal cancellationSignal;
	private FingerprintDialog dialog;
	private Activity activity;

	private static FingerprintAuthenticator instance = null;

	/**
	 * Lets onAuthenticationError tell a CANCELED error caused by stopScan, which is reported as a
	 * cancellation, from one it did not cause.
	 */
	private boolean cancelled = false;
	private boolean scanning = false;
	private boolean fallbackUsed = false;

	private FingerprintAuthenticator()
	{
	}

	public static FingerprintAuthenticator getInstance()
	{
		if (instance == null)
		{
			instance = new FingerprintAuthenticator();
		}

		return instance;
	}

	@Override
	public final void startScan(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams dialogParams)
	{
		// Clears the flags and references left by an earlier scan, so cancelled or fallbackUsed
		// cannot carry over into this one.
		resetState();

		this.activity = activity;
		this.listener = listener;

		if (dialogParams != null)
		{
			this.dialog = new FingerprintDialog(this, dialogParams);
			this.dialogParams = dialogParams;
		}

		this.scanning = true;

		this.cancellationSignal = new CancellationSignal();

		FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
		// With no CryptoObject and flags 0 the scan is tied to no key, and every outcome arrives
		// through the AuthenticationCallback methods of this object.
		fingerprintManager.authenticate(null, cancellationSignal, 0, this, null);

		if (this.dialog != null)
		{
			this.dialog.show(activity.getFragmentManager(), "fingerprintFragment");
		}
	}

	@Override
	public final void startScanWithoutDialog(BiometricSensorSDKListener listener, Activity activity)
	{
		startScan(listener, activity, null);
	}

	@Override
	public final void stopScan()
	{
		// A second call finds the signal cleared and only dismisses the dialog again. No
		// resetState runs here, so listener and activity stay set until the CANCELED error arrives
		// and onAuthenticationError clears them.
		if (cancellationSignal != null)
		{
			cancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}

		dismissDialog();
		scanning = false;
	}

	@Override
	public final void onFallbackRequested()
	{
		// Does not cancel the scan itself; if the scan is cancelled later, this flag stops
		// onAuthenticationError from also calling onFingerprintScanCancelled.
		fallbackUsed = true;
		dismissDialog();
		listener.onFingerprintFallbackCalled();
	}

	@Override
	public final boolean isScanning()
	{
		return scanning;
	}

	@Override
	public final void onAuthenticationError(int errorCode, CharSequence errString)
	{
		dismissDialog();
		scanning = false;

		// The listener is null once resetState has run, for example after a success, so a late
		// error is dropped.
		if (listener == null)
		{
			return;
		}

		switch (errorCode)
		{
		case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
			listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
			break;
		case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
			// A CANCELED error with cancelled still false, meaning stopScan did not cause it, is
			// reported as FINGERPRINT_UNAVAILABLE.
			if (cancelled)
			{
				if (!fallbackUsed)
				{
					listener.onFingerprintScanCancelled();
				}
			}
			else
			{
				listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
			}
			break;
		case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
			listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TIMEOUT, errString.toString());
			break;
		case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
			listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.UNABLE_TO_PROCESS, errString.toString());
			break;
		case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
			listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TOO_MANY_ATTEMPTS, errString.toString());
			break;
		}

		// Runs for every error code, including codes the switch does not list; those end the scan
		// with no listener callback.
		resetState();
	}

	@Override
	public final void onAuthenticationHelp(int helpCode, CharSequence helpString)
	{
		// A help message does not end the scan: scanning stays true, the dialog shows the hint and
		// the listener gets a failed attempt with UNABLE_TO_PROCESS.
		if (dialog != null)
		{
			dialog.setMessage(helpString.toString());
		}

		listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.UNABLE_TO_PROCESS, helpString.toString());
	}

	@Override
	public final void onAuthenticationFailed()
	{
		String message;

		// Uses the caller's failed-attempt text when a dialog was configured and the built-in
		// default otherwise; the scan keeps running for another attempt.
		if (dialogParams == null)
		{
			message = DEFAULT_AUTHENTICATION_FAILED_TEXT;
		}
		else
		{
			message = dialogParams.getDefaultAuthenticationFailedText();
		}

		if (dialog != null)
		{
			dialog.setMessage(message);
		}

		listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.AUTHENTICATION_FAILED, message);
	}

	@Override
	public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
	{
		// Dismissal and the listener call come before resetState, because resetState nulls dialog
		// and listener without dismissing anything.
		dismissDialog();
		scanning = false;
		listener.onFingerprintScanSucceeded();
		resetState();
	}

	@Override
	public final void dismissDialog()
	{
		// When the activity is already destroyed the dismissal is skipped, and dialog keeps its
		// reference until resetState clears it.
		if (dialog != null && !activity.isDestroyed())
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	private void resetState()
	{
		scanning = false;
		cancelled = false;
		fallbackUsed = false;
		dialog = null;
		dialogParams = null;
		listener = null;
		activity = null;
	}

	/*
	 * Static features
	 */

	public static boolean isFingerprintHardwarePresent(final Context context) throws BiometricSensorSDKException
	{
		FingerprintManager fingerprintManager;

		// The permission check sits outside the try, so PERMISSION_DENIED reaches the caller
		// unchanged instead of being wrapped as INTERNAL_ERROR.
		if (ContextCompat.checkSelfPermission(context.getApplicationContext(), "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.PERMISSION_DENIED);
		}

		try
		{
			fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

			// A null fingerprint service counts as no hardware.
			if (fingerprintManager == null)
			{
				return false;
			}

			return fingerprintManager.isHardwareDetected();
		}
		catch (Exception e)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}

	public static boolean hasEnrolledFingerprints(final Context context) throws BiometricSensorSDKException
	{
		try
		{
			// Repeats the permission and hardware check; the rethrow below keeps a
			// PERMISSION_DENIED from that check from being wrapped as INTERNAL_ERROR.
			if (isFingerprintHardwarePresent(context))
			{
				FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

				if (fingerprintManager == null)
				{
					return false;
				}

				return fingerprintManager.hasEnrolledFingerprints();
			}
			return false;
		}
		catch (BiometricSensorSDKException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}
}
