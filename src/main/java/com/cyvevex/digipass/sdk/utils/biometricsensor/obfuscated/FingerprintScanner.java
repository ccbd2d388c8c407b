package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.app.Activity;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;

/**
 * A fingerprint scan backend: the platform FingerprintManager or the Samsung pass SDK.
 */
public interface FingerprintScanner
{
	/**
	 * Starts a scan and, when dialogParams is not null, shows the dialog built from them.
	 */
	void startScan(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams dialogParams);

	void startScanWithoutDialog(BiometricSensorSDKListener listener, Activity activity);

	/**
	 * Cancels the running scan; the dialog's cancel button calls it.
	 */
	void stopScan();

	/**
	 * Called by the dialog's fallback button.
	 */
	void onFallbackRequested();

	boolean isScanning();

	void dismissDialog();
}
