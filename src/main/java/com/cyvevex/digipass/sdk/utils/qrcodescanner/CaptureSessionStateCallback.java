package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

/**
 * Runs on the background thread. Starts the repeating preview request that sends every frame to
 * the preview surface and to the frame reader (and so to ImageAvailableCallback).
 */
final class CaptureSessionStateCallback extends CameraCaptureSession.StateCallback {

	private final Camera2ScannerView scanner;


	CaptureSessionStateCallback(Camera2ScannerView scanner) {
		this.scanner = scanner;
	}

	@Override
	public final void onConfigured(CameraCaptureSession session) {
		try {
			CameraDevice camera = scanner.cameraDevice;
			if (camera == null) {
				// The camera was closed while the session was being configured.
				return;
			}
			scanner.captureSession = session;

			// The preview template already asks for continuous focus where the camera has it.
			CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			builder.addTarget(scanner.getHolder().getSurface());
			builder.addTarget(scanner.imageReader.getSurface());
			Camera2ScannerView.applyOrientation(scanner, builder);

			session.setRepeatingRequest(builder.build(), null, scanner.backgroundHandler);
		} catch (Exception e) {
			report(e);
		}
	}

	@Override
	public final void onConfigureFailed(CameraCaptureSession session) {
		report(new CameraAccessException(CameraAccessException.CAMERA_ERROR, "Capture session configuration failed"));
	}

	private void report(Exception e) {
		ScanListener listener = scanner.listener;
		if (listener != null) {
			listener.onExceptionThrown(e);
		}
	}

}
