/*
 * Hosts a scanner view and reports the outcome through setResult, then finishes. The result is
 * RESULT_OK with the decoded text and code type, RESULT_CANCELED on Back, or RESULT_ERROR with a
 * QRCodeScannerSDKException. onCreate checks the runtime grant, the camera feature, the manifest
 * permission and the native library. onResume builds a new scanner from the intent extras, and
 * onPause stops and drops it, so each resume gets a fresh camera.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class QRCodeScannerSDKActivity extends Activity implements ScanListener {

	private FrameLayout container;
	private ScannerView scanner;
	private boolean vibrateOnScan;
	/**
	 * Set by the static loader below; a load failure is reported only later, as -4504 in onCreate.
	 */
	private static boolean nativeLoaded;


	static {
		try {
			System.loadLibrary("QRCronto");
			nativeLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			nativeLoaded = false;
		}
	}

	// Public methods
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		try {
			// The runtime grant is checked only when both the app's target SDK and the device are
			// at API 23 or higher.
			if (getPackageManager().getApplicationInfo(getPackageName(), 0).targetSdkVersion >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					throw new QRCodeScannerSDKException(-4503);
				}
			}
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				throw new QRCodeScannerSDKException(-4502);
			}
			// The manifest must also declare CAMERA; a missing declaration gets the same -4503 as
			// a missing grant.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			boolean hasPermission = false;
			if (info.requestedPermissions != null) {
				for (String p : info.requestedPermissions) {
					if (p.equals(Manifest.permission.CAMERA)) {
						hasPermission = true;
						break;
					}
				}
			}
			if (!hasPermission) {
				throw new QRCodeScannerSDKException(-4503);
			}
			
			if (!nativeLoaded) {
				throw new QRCodeScannerSDKException(-4504);
			}

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(container = new FrameLayout(this));
		} catch (Throwable e) {
			onExceptionThrown(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			int scanCode = getIntent().getIntExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, QRCodeScannerSDKConstants.QR_CODE);
			vibrateOnScan = getIntent().getBooleanExtra(QRCodeScannerSDKConstants.EXTRA_VIBRATE, true);

			// API 23 and above use the Camera2 view, and older devices the legacy Camera view.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				scanner = new Camera2ScannerView(this);
			} else {
				scanner = new CameraScannerView(this);
			}
			scanner.setListener(this);
			scanner.setScanMode(scanCode);

			// Clearing first leaves only the newly created scanner in the container after each
			// resume.
			container.removeAllViews();
			container.addView(scanner);
		} catch (Throwable e) {
			onExceptionThrown(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			if (scanner != null) {
				scanner.stop();
				scanner = null;
			}
		} catch (Throwable e) {
			onExceptionThrown(e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
			} catch (Exception e) {
				onExceptionThrown(e);
			}
		} else if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS) {
			// Disable camera and focus buttons.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// ScanListener implementation
	@Override
	public void onScannedImage(String data, int scanCode) {
		try {
			if (vibrateOnScan) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
			}

			Intent out = new Intent();
			out.putExtra(QRCodeScannerSDKConstants.OUTPUT_RESULT, data);
			out.putExtra(QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, scanCode);
			setResult(Activity.RESULT_OK, out);
			finish();
		} catch (Throwable e) {
			onExceptionThrown(e);
		}
	}

	@Override
	public void onExceptionThrown(Throwable e) {
		// Any throwable that is not already an SDK exception is wrapped with code -4500 together
		// with the original throwable.
		QRCodeScannerSDKException exception = ((e instanceof QRCodeScannerSDKException) ? (QRCodeScannerSDKException) e : new QRCodeScannerSDKException(-4500, e));
		Intent out = new Intent();
		out.putExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION, exception);
		setResult(QRCodeScannerSDKConstants.RESULT_ERROR, out);
		finish();
	}

}
