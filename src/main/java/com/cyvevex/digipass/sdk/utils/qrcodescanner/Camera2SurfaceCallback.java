package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Size;
import android.view.SurfaceHolder;

/**
 * Once the preview surface exists: picks the back camera (else the first one) and its YUV size,
 * sizes the preview surface and the frame reader alike, and opens the camera. The rest follows in
 * CameraDeviceStateCallback and CaptureSessionStateCallback on the background thread.
 */
final class Camera2SurfaceCallback implements SurfaceHolder.Callback {

	private final Camera2ScannerView scanner;


	Camera2SurfaceCallback(Camera2ScannerView scanner) {
		this.scanner = scanner;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		try {
			String[] cameraIds = scanner.cameraManager.getCameraIdList();
			if (cameraIds.length == 0) {
				throw new QRCodeScannerSDKException(-4502);
			}

			String cameraId = cameraIds[0];
			for (String id : cameraIds) {
				Integer facing = scanner.cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
				if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
					cameraId = id;
					break;
				}
			}

			StreamConfigurationMap map = scanner.cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			Size size = Camera2ScannerView.choosePreviewSize(scanner, holder, map.getOutputSizes(ImageFormat.YUV_420_888));

			// The preview surface must have a size the camera outputs; it gets the frames' size.
			holder.setFixedSize(size.getWidth(), size.getHeight());
			// Two images, so acquireLatestImage can drop a stale frame.
			scanner.imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
			scanner.imageReader.setOnImageAvailableListener(scanner.imageListener, scanner.backgroundHandler);

			scanner.cameraManager.openCamera(cameraId, scanner.deviceStateCallback, scanner.backgroundHandler);
		} catch (Exception e) {
			scanner.listener.onExceptionThrown(e);
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Not implemented.
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Not implemented: stop() releases the camera.
	}

}
