/*
 * Legacy Camera API scanner view. The constructor opens the camera and registers buffered preview
 * and surface callbacks, and PreviewSurfaceCallback later sizes the buffers and sets the focus
 * flag. The synchronized stop() holds the same lock that PreviewFrameTask takes around decoding
 * and buffer return.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

public final class CameraScannerView extends ScannerView {

	Camera camera;
	byte[] previewBuffer;
	byte[] rgbBuffer;
	boolean autoFocusEnabled;
	private final SurfaceHolder.Callback surfaceCallback = new PreviewSurfaceCallback(this);
	private final Camera.PreviewCallback previewCallback = new PreviewFrameCallback(this);


	// Public methods
	@SuppressWarnings("deprecation")
	public CameraScannerView(Activity activity) throws QRCodeScannerSDKException {
		super(activity);

		// Camera.open() opens the first back-facing camera and returns null when there is none,
		// which is reported as no camera.
		camera = Camera.open();
		if (camera == null) {
			throw new QRCodeScannerSDKException(-4502);
		}
		// With buffered callbacks, a frame arrives only in a buffer handed over through
		// addCallbackBuffer.
		camera.setPreviewCallbackWithBuffer(previewCallback);

		getHolder().addCallback(surfaceCallback);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected final synchronized void stop() {
		if (camera != null) {
			resultDelivered = true;
			if (autoFocusEnabled) {
				camera.cancelAutoFocus();
			}
			camera.stopPreview();
			camera.setPreviewCallback(null);
			getHolder().removeCallback(surfaceCallback);
			camera.release();
			camera = null;
			previewBuffer = null;
			rgbBuffer = null;
		}
	}

}
