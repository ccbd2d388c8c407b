/*
 * Runs a fingerprint scan through the Samsung Pass library and maps the status codes of its
 * identify callbacks onto BiometricSensorSDKListener calls. One lazily created instance is reused.
 * startScan stores the listener, the activity and an optional dialog, and startIdentify posts the
 * actual identify call to the main looper. Each attempt ends with onFinished, which reports the
 * outcome. It is followed by onCompleted, which waits on the static lock until onFinished has set
 * completed, then starts a new attempt if the last one was marked failed. Final outcomes clear the
 * stored references through resetState.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKErrorCodes;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKReturnCodes;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

public final class SamsungFingerprintAuthenticator implements SpassFingerprint.IdentifyListener, FingerprintScanner
{
	private static final String DEFAULT_AUTHENTICATION_FAILED_TEXT = UtilitiesSDK.decodeString("2CA33C7D611338459142D1B913FF3760C2C5672284A3");

	private static SamsungFingerprintAuthenticator instance = null;

	private BiometricSensorSDKDialogParams dialogParams;
	private BiometricSensorSDKListener listener;
	FingerprintDialog dialog;

	private SpassFingerprint spassFingerprint;

	/**
	 * Bound to the main looper, so identify calls and the dialog display run on the main thread
	 * whatever thread calls in.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private static Object lock = new Object();
	/**
	 * Static and shared with onCompleted through lock; it is true from the end of onFinished until
	 * onCompleted consumes it.
	 */
	private static boolean completed = false;
	private boolean scanning = false;
	/**
	 * Set by a failed attempt (statuses 16 and 12). onCompleted reads it to post another identify
	 * call, and stopScan clears it to prevent that.
	 */
	private boolean failed = false;
	private boolean fallbackUsed = false;
	/**
	 * Taken after each identify call has started; onFinished compares it with the clock to tell a
	 * cancel from a timeout.
	 */
	private long startTime;

	private Activity activity;

	private SamsungFingerprintAuthenticator()
	{
	}

	public static SamsungFingerprintAuthenticator getInstance()
	{
		if (instance == null)
		{
			instance = new SamsungFingerprintAuthenticator();
		}

		return instance;
	}

	@Override
	public final void startScan(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams dialogParams)
	{
		// Any exception during setup ends the method quietly, with no listener callback and
		// nothing thrown to the caller.
		try
		{
			// No resetState runs first, so earlier flags are clear only if the previous scan ended
			// on a path that calls resetState.
			this.listener = listener;
			this.activity = activity;

			if (dialogParams != null)
			{
				dialog = new FingerprintDialog(this, dialogParams);
				this.dialogParams = dialogParams;
			}

			// Created from the first scan's activity and reused by later scans.
			if (spassFingerprint == null)
			{
				spassFingerprint = new SpassFingerprint(activity);
			}

			// Cleared before starting, so a failure flag from an earlier scan cannot cause an
			// extra restart in onCompleted.
			failed = false;
			startIdentify();

			// Posted after startIdentify's own post to the same handler, so the identify call runs
			// before the dialog is shown; the destroyed check covers an activity closed in
			// between.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (dialog != null && !activity.isDestroyed())
					{
						dialog.show(activity.getFragmentManager(), "fingerprintFragment");
					}
				}
			});
		}
		catch (Exception e)
		{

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
		try
		{
			if (scanning)
			{
				scanning = false;
				spassFingerprint.cancelIdentify();
			}

			// Clearing failed keeps onCompleted from starting a new attempt after this cancel.
			failed = false;

			dismissDialog();
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public final void onFallbackRequested()
	{
		// Does not cancel identification; if it later ends with status 13 or 8, this flag
		// suppresses the dismissal and the cancellation callback.
		fallbackUsed = true;
		dismissDialog();
		listener.onFingerprintFallbackCalled();
	}

	@Override
	public final boolean isScanning()
	{
		return scanning;
	}

	/**
	 * onReady and onStarted have empty bodies; all result handling happens in onFinished and
	 * onCompleted.
	 */
	@Override
	public final void onReady()
	{
	}

	@Override
	public final void onStarted()
	{
	}

	@Override
	public final void onCompleted()
	{
		// Waits until onFinished has handled the result before restarting a failed scan
		synchronized (lock)
		{
			// If onFinished already ran, completed is true and the wait is skipped, because its
			// notify would have found no waiter. Checked under the lock onFinished notifies under,
			// so it cannot run between the check and the wait.
			if (!completed)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		// Consumes the signal so that the next attempt's onCompleted waits again.
		completed = false;
		scanning = false;

		// Statuses 16 and 12 leave failed set, so another identify call is posted; a stopScan or
		// resetState before this point clears failed and ends the loop.
		if (failed)
		{
			startIdentify();
			failed = false;
		}
	}

	@Override
	public final void onFinished(int status)
	{
		try
		{
			// A status not listed makes no listener call and leaves the state unchanged; the
			// finally block still releases onCompleted.
			switch (status)
			{
			// Statuses 0 and 100 are both reported as success. Each final branch dismisses the
			// dialog and notifies the listener before resetState, which nulls both.
			case 0:
				dismissDialog();
				scanning = false;
				listener.onFingerprintScanSucceeded();
				resetState();
				break;

			case 100:
				dismissDialog();
				scanning = false;
				listener.onFingerprintScanSucceeded();
				resetState();
				break;

			case 51:
				dismissDialog();
				scanning = false;
				listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, null);
				resetState();
				break;

			// When the fallback was used, the dialog is already dismissed and the listener has
			// already had onFingerprintFallbackCalled, so only the state is cleared.
			case 13:
			case 8:
				scanning = false;
				if (!fallbackUsed)
				{
					dismissDialog();
					listener.onFingerprintScanCancelled();
				}
				resetState();
				break;

			// No resetState here: listener and dialog stay set because onCompleted starts another
			// attempt.
			case 16:
				scanning = false;
				failed = true;

				String message;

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
				break;

			case 4:
				dismissDialog();
				scanning = false;

				// Less than 20000 ms after the attempt started counts as a cancel, and anything
				// later as a timeout: ending 5000 ms in calls onFingerprintScanCancelled, while
				// 25000 ms in reports TIMEOUT.
				if ((System.currentTimeMillis() - startTime) < 20000)
				{
					listener.onFingerprintScanCancelled();
				}
				else
				{
					listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TIMEOUT, null);
				}

				resetState();
				break;

			// Retried like status 16, with the library's poor-quality guide text sent to the
			// dialog and the listener.
			case 12:
				failed = true;
				scanning = false;

				if (dialog != null)
				{
					dialog.setMessage(spassFingerprint.getGuideForPoorQuality());
				}

				listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.UNABLE_TO_PROCESS, spassFingerprint.getGuideForPoorQuality());
				break;

			case 7:
				dismissDialog();
				scanning = false;
				listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, null);
				resetState();
				break;
			}
		}
		catch (Exception e)
		{

		}
		finally
		{
			// In finally, so onCompleted is released even when a listener callback throws. Set
			// under the lock before notify, so onCompleted either skips its wait or is woken by
			// this notify.
			synchronized (lock)
			{
				completed = true;
				lock.notify();
			}
		}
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

	/**
	 * Leaves spassFingerprint and startTime in place; the next startScan reuses the Spass object.
	 */
	private void resetState()
	{
		scanning = false;
		fallbackUsed = false;
		failed = false;
		dialog = null;
		dialogParams = null;
		listener = null;
		activity = null;
	}

	private void startIdentify()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					scanning = true;
					spassFingerprint.startIdentify(SamsungFingerprintAuthenticator.this);
					// Taken only after startIdentify returns, so the 20000 ms window in onFinished
					// counts from an attempt that actually started.
					startTime = System.currentTimeMillis();
				}
				catch (SpassInvalidStateException e)
				{
					// Only type 1 is reported, as TOO_MANY_ATTEMPTS; other types are caught with
					// no further action.
					if (e.getType() == 1)
					{
						scanning = false;
						listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TOO_MANY_ATTEMPTS, e.getMessage());
						dismissDialog();
						resetState();
					}
				}
				catch (IllegalStateException e)
				{
					// Ends the scan with no listener callback: the dialog is closed and the state
					// cleared.
					dismissDialog();
					resetState();
				}
			}
		});
	}

	/*
	 * Static features
	 */

	public static boolean isFingerprintHardwarePresent(final Context context) throws BiometricSensorSDKException
	{
		boolean enabled = false;

		try
		{
			Spass spass = new Spass();
			// Either unsupported-exception type from these calls leaves enabled false, so the
			// answer is false rather than an error; a SecurityException becomes PERMISSION_DENIED.
			spass.initialize(context);
			enabled = spass.isFeatureEnabled(0);
		}
		catch (UnsupportedOperationException e)
		{
		}
		catch (SsdkUnsupportedException e)
		{
		}
		catch (SecurityException e)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.PERMISSION_DENIED, e);
		}
		catch (Exception e)
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}

		return enabled;
	}

	public static boolean hasEnrolledFingerprints(final Context context) throws BiometricSensorSDKException
	{
		try
		{
			// Queries enrolment through a new SpassFingerprint built from context, not the one
			// used for scanning; the rethrow below keeps PERMISSION_DENIED from being wrapped as
			// INTERNAL_ERROR.
			if (isFingerprintHardwarePresent(context))
			{
				return new SpassFingerprint(context).hasRegisteredFinger();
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
