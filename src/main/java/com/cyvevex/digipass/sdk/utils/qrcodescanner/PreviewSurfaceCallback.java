/*
 * Configures the legacy camera once the surface exists. It picks a preview size against the
 * surface's aspect ratio and chooses a focus mode. It then locks the screen orientation and
 * display rotation, sizes the scanner's frame buffers, and starts the preview and the first
 * autofocus. surfaceChanged and surfaceDestroyed do nothing, so the camera is released only
 * through the scanner's stop(). Failures go to the scanner's listener.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
final class PreviewSurfaceCallback implements Callback {

	private CameraScannerView scanner;

	PreviewSurfaceCallback(CameraScannerView scanner) {
		this.scanner = scanner;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		try {
			Rect frame = holder.getSurfaceFrame();
			float frameRatio = CameraScannerView.aspectRatio(frame.width(), frame.height());
			List<Size> previewSizes = scanner.camera.getParameters().getSupportedPreviewSizes();
			// Sorts the camera's list in place; its last element afterwards is the fallback when
			// no size passes the limits.
			Collections.sort(previewSizes, new PreviewSizeComparator(scanner));

			Size cameraSize = previewSizes.get(previewSizes.size() - 1);
			Size bestSizeFull = cameraSize; // Closest aspect ratio within the size limits.
			// Starting at Float.MAX_VALUE lets the first size that passes the limits be taken;
			// because the test uses <=, an equal gap later in the list replaces it.
			float bestRatioFull = Float.MAX_VALUE;
			Size bestSizeNorm = null; // Same, at least 640 pixels wide.
			float bestRatioNorm = Float.MAX_VALUE;

			for (int i = 0; i < previewSizes.size(); i++) {
				Size size = previewSizes.get(i);
				int pixelCount = size.width * size.height;
				float r = CameraScannerView.aspectRatio(size.width, size.height);
				float ratioDelta = Math.abs(r - frameRatio);

				// Limits are at least 76800 pixels (320x240) and a width of at most 1280; the
				// second test adds a minimum width of 640.
				if (pixelCount >= 76800 && size.width <= 1280 && (ratioDelta <= bestRatioFull)) {
					bestSizeFull = size;
					bestRatioFull = ratioDelta;
				}
				if (pixelCount >= 76800 && size.width <= 1280 && size.width >= 640 && (ratioDelta <= bestRatioNorm)) {
					bestSizeNorm = size;
					bestRatioNorm = ratioDelta;
				}
			}

			// Elect preview size.
			if (bestSizeNorm == null || (bestRatioFull + 0.3f < bestRatioNorm)) {
				// Against a 1.333 surface, a full gap of 0.0 and a 640-plus gap of 0.444 give 0.3
				// < 0.444, so the full candidate is used; a 640-plus gap of 0.2 keeps the 640-plus
				// size.
				cameraSize = bestSizeFull;
			} else {
				cameraSize = bestSizeNorm;
			}

			int pWidth = cameraSize.width;
			int pHeight = cameraSize.height;

			Parameters params = scanner.camera.getParameters();
			params.setPreviewSize(pWidth, pHeight);
			// NV21 uses 12 bits per pixel, which is why the preview buffer below gets 1.5 bytes
			// per pixel.
			params.setPreviewFormat(ImageFormat.NV21);

			String focusMode = Parameters.FOCUS_MODE_AUTO;

			List<String> modes = scanner.camera.getParameters().getSupportedFocusModes();
			// Macro and auto set autoFocusEnabled, which makes this method and AutoFocusTask
			// request focus and makes stop() cancel it.
			if (modes.contains(Parameters.FOCUS_MODE_MACRO)) {
				// Macro focus first.
				focusMode = Parameters.FOCUS_MODE_MACRO;
				scanner.autoFocusEnabled = true;
			} else if (modes.contains(Parameters.FOCUS_MODE_AUTO)) {
				// Then auto focus.
				focusMode = Parameters.FOCUS_MODE_AUTO;
				scanner.autoFocusEnabled = true;
			} else if (modes.contains(Parameters.FOCUS_MODE_FIXED)) {
				// Then fixed focus.
				focusMode = Parameters.FOCUS_MODE_FIXED;
				scanner.autoFocusEnabled = false;
			} else {
				// Give up and set the first supported mode.
				focusMode = modes.get(0);
				scanner.autoFocusEnabled = false;
			}
			params.setFocusMode(focusMode);

			// Same table as Camera2ScannerView.applyOrientation, with display orientation in place
			// of JPEG orientation.
			int rotation = scanner.activity.getWindowManager().getDefaultDisplay().getRotation();

			int orientation = scanner.getScreenOrientation();
			if (rotation == Surface.ROTATION_0) {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					scanner.camera.setDisplayOrientation(0);
				} else {
					scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					scanner.camera.setDisplayOrientation(90);
				}
			} else if (rotation == Surface.ROTATION_90) {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					scanner.camera.setDisplayOrientation(270);
				} else {
					scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					scanner.camera.setDisplayOrientation(0);
				}
			} else if (rotation == Surface.ROTATION_180) {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					scanner.camera.setDisplayOrientation(180);
				} else {
					scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					scanner.camera.setDisplayOrientation(270);
				}
			} else if (rotation == Surface.ROTATION_270) {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					scanner.camera.setDisplayOrientation(90);
				} else {
					scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					scanner.camera.setDisplayOrientation(180);
				}
			}

			// The size, format and focus choices on params take effect only here.
			scanner.camera.setParameters(params);
			scanner.camera.setPreviewDisplay(holder);
			// For 1280x720 this gives 1,382,400 bytes for the frame and 2,764,800 for the RGB
			// copy.
			scanner.previewBuffer = new byte[(int) (pWidth * pHeight * 1.5f)];
			scanner.rgbBuffer = new byte[(int) (pWidth * pHeight * 3.0f)];
			// Queued before startPreview so the first frame has a buffer to land in.
			scanner.camera.addCallbackBuffer(scanner.previewBuffer);

			scanner.camera.startPreview();
			if (scanner.autoFocusEnabled && scanner.camera != null) {
				scanner.camera.autoFocus(new AutoFocusCallback(scanner));
			}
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
		// Not implemented.
	}

}
