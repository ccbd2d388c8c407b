package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;

import java.util.Arrays;

/**
 * Runs on the background thread. Once the camera is open, creates the capture session that feeds
 * both the preview surface and the frame reader.
 */
final class CameraDeviceStateCallback extends CameraDevice.StateCallback {

	private final Camera2ScannerView scanner;


	CameraDeviceStateCallback(Camera2ScannerView scanner) {
		this.scanner = scanner;
	}

	@Override
	public final void onOpened(CameraDevice camera) {
		try {
			scanner.cameraDevice = camera;
			camera.createCaptureSession(Arrays.asList(scanner.getHolder().getSurface(), scanner.imageReader.getSurface()), scanner.sessionStateCallback, scanner.backgroundHandler);
		} catch (Exception e) {
			report(e);
		}
	}

	@Override
	public final void onDisconnected(CameraDevice camera) {
		camera.close();
		scanner.cameraDevice = null;
	}

	@Override
	public final void onError(CameraDevice camera, int error) {
		camera.close();
		scanner.cameraDevice = null;
		report(new CameraAccessException(CameraAccessException.CAMERA_ERROR, "Camera device error " + error));
	}

	private void report(Exception e) {
		// stop() clears the listener from the UI thread.
		ScanListener listener = scanner.listener;
		if (listener != null) {
			listener.onExceptionThrown(e);
		}
	}

}
