/*
 * Drives BiometricSensorSDK through Robolectric's fingerprint manager shadow and its dialogs,
 * recording each listener callback as a string in calls. setUp grants USE_FINGERPRINT, builds a
 * plain activity, and makes the shadow report hardware with one enrolled fingerprint, which a scan
 * needs before it shows its dialog. Tests trigger results on the shadow or click dialog buttons,
 * idle the main looper so posted work runs, and then compare calls in order. The two
 * SamsungFingerprintAuthenticator tests run onCompleted on its own thread and require it to return
 * within two seconds of onFinished.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.FingerprintAuthenticator;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.SamsungFingerprintAuthenticator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BiometricSensorSDKTest {

	/**
	 * Holds the callbacks in the order they arrived; a failure keeps its code and message, while
	 * an error keeps only its code.
	 */
	private final List<String> calls = new ArrayList<>();
	private final BiometricSensorSDKListener listener = new BiometricSensorSDKListener() {
		@Override
		public void onFingerprintScanFailed(int returnCode, String message) {
			calls.add("failed " + returnCode + " " + message);
		}

		@Override
		public void onFingerprintScanError(int returnCode, String message) {
			calls.add("error " + returnCode);
		}

		@Override
		public void onFingerprintScanCancelled() {
			calls.add("cancelled");
		}

		@Override
		public void onFingerprintScanSucceeded() {
			calls.add("succeeded");
		}

		@Override
		public void onFingerprintFallbackCalled() {
			calls.add("fallback");
		}
	};
	private Activity activity;
	private ShadowFingerprintManager fingerprintManager;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Shadow.extract returns the shadow of this activity's fingerprint service, so the
		// settings below change what that service reports.
		fingerprintManager = Shadow.extract(activity.getSystemService(Context.FINGERPRINT_SERVICE));
		fingerprintManager.setIsHardwareDetected(true);
		fingerprintManager.setDefaultFingerprints(1);
	}

	/**
	 * Sets every text the tests look for, but leaves the fallback mechanism off, so the "Use PIN"
	 * button is absent unless useFallbackMechanism(true) is added.
	 */
	private BiometricSensorSDKDialogParams.Builder params() throws BiometricSensorSDKException {
		return new BiometricSensorSDKDialogParams.Builder(activity).setDescriptionText("Touch the sensor")
				.setDefaultAuthenticationFailedText("Not recognised").setCancelButtonText("Stop").setFallbackMechanismButtonText("Use PIN");
	}

	/** Starts a scan and returns the dialog it shows. */
	private Dialog scan(BiometricSensorSDKDialogParams params) throws BiometricSensorSDKException {
		BiometricSensorSDK.verifyUserFingerprint(listener, activity, params);
		// The dialog is shown through the main looper, so it only appears after idling;
		// getLatestDialog picks the newest, so dialogs from earlier scans do not interfere.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Returns the first match in depth-first order, or null. contentEquals compares the
	 * CharSequence directly, and a missing text makes click throw NullPointerException.
	 */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void click(Dialog dialog, String text) {
		// Idling runs the work that the click posts, so the dialog is dismissed before the caller
		// asserts on it.
		find(dialog.getWindow().getDecorView(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aFailedThenSuccessfulScanShowsTheFailureAndSucceeds() throws Exception {
		Dialog dialog = scan(params().create());
		View root = dialog.getWindow().getDecorView();
		assertNotNull(find(root, "Touch the sensor"));
		assertNotNull(find(root, "Stop"));
		// The button is absent because params() does not enable the fallback mechanism.
		assertNull(find(root, "Use PIN"));
		assertTrue(BiometricSensorSDK.isUserFingerprintUsable(activity));

		// A failed attempt keeps the dialog open and puts the default failure text into it; only
		// the success below closes it.
		fingerprintManager.authenticationFails();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(find(root, "Not recognised"));
		assertTrue(dialog.isShowing());

		fingerprintManager.authenticationSucceeds();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The failure is reported with AUTHENTICATION_FAILED and the dialog's failure text,
		// followed by exactly one success.
		assertEquals(List.of("failed " + BiometricSensorSDKReturnCodes.AUTHENTICATION_FAILED + " Not recognised", "succeeded"), calls);
	}

	@Test
	public void theCancelAndFallbackButtonsEndTheScan() throws Exception {
		// Robolectric's FingerprintManager only drops a cancelled request; a device then reports
		// FINGERPRINT_ERROR_CANCELED, which is played here.
		Dialog dialog = scan(params().create());
		click(dialog, "Stop");
		assertFalse(dialog.isShowing());
		// The same cancel error is delivered to the FingerprintAuthenticator singleton both times;
		// the button that ended the scan decides whether it becomes "cancelled" or "fallback".
		FingerprintAuthenticator.getInstance().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");
		assertEquals(List.of("cancelled"), calls);

		// Clearing keeps the second scan's callbacks apart from the first's.
		calls.clear();
		dialog = scan(params().useFallbackMechanism(true).create());
		click(dialog, "Use PIN");
		assertFalse(dialog.isShowing());
		FingerprintAuthenticator.getInstance().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");
		assertEquals(List.of("fallback"), calls);
	}

	@Test
	public void invalidRequestsAndDialogParamsAreRejected() throws Exception {
		assertError(BiometricSensorSDKErrorCodes.DIALOG_PARAMS_NULL, () -> BiometricSensorSDK.verifyUserFingerprint(listener, activity, null));
		assertError(BiometricSensorSDKErrorCodes.LISTENER_NULL, () -> BiometricSensorSDK.verifyUserFingerprint(null, activity, params().create()));
		assertError(BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID, () -> params().setCancelButtonText(""));
		assertError(BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID, () -> params().setTextColor(0x80000000));
		assertError(BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID, () -> params().setIconName("no_such_icon"));

		// With no enrolled fingerprint the request throws FINGERPRINT_NOT_USABLE. With the
		// permission then denied and fingerprints still at zero, PERMISSION_DENIED is what is
		// thrown, so the permission check wins.
		fingerprintManager.setDefaultFingerprints(0);
		assertError(BiometricSensorSDKErrorCodes.FINGERPRINT_NOT_USABLE, () -> BiometricSensorSDK.verifyUserFingerprint(listener, activity, params().create()));
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.USE_FINGERPRINT);
		assertError(BiometricSensorSDKErrorCodes.PERMISSION_DENIED, () -> BiometricSensorSDK.verifyUserFingerprint(listener, activity, params().create()));
		// Rejected requests throw exceptions and never reach the listener.
		assertTrue(calls.isEmpty());
	}

	/** Runs the Samsung backend's onCompleted on its own thread, as the Samsung SDK calls it. */
	private static Thread completing() {
		// Runs as a daemon thread, so an onCompleted that never returns cannot keep the JVM alive
		// after the test fails.
		Thread thread = new Thread(SamsungFingerprintAuthenticator.getInstance()::onCompleted);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Test
	public void samsungOnCompletedReturnsAfterAListenerThatThrowsInOnFinished() throws Exception {
		// Every listener method throws IllegalStateException named after the method.
		BiometricSensorSDKListener throwing = (BiometricSensorSDKListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BiometricSensorSDKListener.class }, (proxy, method, args) -> { throw new IllegalStateException(method.getName()); });
		SamsungFingerprintAuthenticator.getInstance().startScanWithoutDialog(throwing, activity);
		SamsungFingerprintAuthenticator.getInstance().onFinished(0);

		Thread thread = completing();
		// Waits at most 2 s; a thread still alive after that means onCompleted is stuck waiting.
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void samsungOnCompletedReturnsWhenOnFinishedRunsBetweenItsCheckAndItsWait() throws Exception {
		SamsungFingerprintAuthenticator.getInstance().startScanWithoutDialog(listener, activity);
		// Reads the private static field "lock" by reflection, so field.get(null) needs no
		// instance, and renaming the field breaks this test.
		Field field = SamsungFingerprintAuthenticator.class.getDeclaredField("lock");
		field.setAccessible(true);
		Thread thread;
		// Holding the lock stops onCompleted at its synchronized block until onFinished is done.
		synchronized (field.get(null)) {
			thread = completing();
			// Spinning until BLOCKED shows the thread has reached the synchronized block and
			// stopped there, so onFinished runs before onCompleted's check.
			while (thread.getState() != Thread.State.BLOCKED) {
				Thread.sleep(1);
			}
			SamsungFingerprintAuthenticator.getInstance().onFinished(0);
		}
		thread.join(2000);
		assertFalse(thread.isAlive());
		// With the recording listener, onFinished(0) yields one success.
		assertEquals(List.of("succeeded"), calls);
	}

	/**
	 * Works like Runnable but may throw the checked BiometricSensorSDKException.
	 */
	private interface Call {
		void run() throws BiometricSensorSDKException;
	}

	/**
	 * Only BiometricSensorSDKException is caught, so the AssertionError from fail, or any other
	 * exception, still fails the test.
	 */
	private static void assertError(int code, Call call) {
		try {
			call.run();
			fail("expected " + code);
		} catch (BiometricSensorSDKException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
