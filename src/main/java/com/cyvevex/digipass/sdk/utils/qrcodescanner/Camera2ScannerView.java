/*
 * Camera2-based scanner view. The constructor registers a surface callback and starts a background
 * handler thread. The package-visible fields are shared with the surface, device, session and
 * image callbacks, each of which receives this view. choosePreviewSize ranks output sizes against
 * the surface frame, and applyOrientation locks the activity orientation and sets the JPEG
 * rotation. stop() tears the pipeline down in a fixed order.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Camera2ScannerView extends ScannerView {

	static boolean initialized;
	CameraManager cameraManager;
	CameraDevice cameraDevice;
	CameraCaptureSession captureSession;
	Handler backgroundHandler;
	ImageReader imageReader;
	private SurfaceHolder.Callback surfaceCallback = new Camera2SurfaceCallback(this);
	final CameraDevice.StateCallback deviceStateCallback = new CameraDeviceStateCallback(this);
	final CameraCaptureSession.StateCallback sessionStateCallback = new CaptureSessionStateCallback(this);
	final ImageReader.OnImageAvailableListener imageListener = new ImageAvailableCallback(this);
	private HandlerThread backgroundThread;


	// Picks the output size whose aspect ratio is closest to the surface's.
	static Size choosePreviewSize(Camera2ScannerView scanner, SurfaceHolder holder, Size[] choices) {
		// aspectRatio divides the longer side by the shorter, so a 1080x1920 surface and a
		// 1920x1080 output both give about 1.778 and match whatever the rotation.
		Rect frame = holder.getSurfaceFrame();
		float frameRatio = aspectRatio(frame.width(), frame.height());
		// Arrays.asList is backed by choices, so the sort also reorders the caller's array; an
		// empty array makes the get below throw.
		List<Size> sizes = Arrays.asList(choices);
		Collections.sort(sizes, new Camera2SizeComparator(scanner));

		Size bestSizeFull = sizes.get(sizes.size() - 1);
		float bestRatioFull = 1024.0f;
		Size bestSizeNorm = null;
		float bestRatioNorm = 1024.0f;

		for (int index = 0; index < sizes.size(); index++) {
			Size size = sizes.get(index);
			// A size qualifies with at least 76800 pixels (320x240) and a width of at most 1280;
			// the second candidate also needs a width of 640 or more.
			long pixelCount = size.getWidth() * size.getHeight();
			float ratioDelta = Math.abs(aspectRatio(size.getWidth(), size.getHeight()) - frameRatio);

			// As in the legacy path, a size replaces the best so far only when its ratio is at least
			// as close, so a later size with an equal ratio replaces an earlier one.
			if (pixelCount >= 76800L && size.getWidth() <= 1280 && ratioDelta <= bestRatioFull) {
				bestSizeFull = size;
				bestRatioFull = ratioDelta;
			}
			if (pixelCount >= 76800L && size.getWidth() <= 1280 && size.getWidth() >= 640 && ratioDelta <= bestRatioNorm) {
				bestSizeNorm = size;
				bestRatioNorm = ratioDelta;
			}
		}

		// Elect preview size.
		if (bestSizeNorm == null || (bestRatioFull + 0.3f < bestRatioNorm)) {
			// The unrestricted candidate wins only if its ratio gap beats the 640-plus one by more
			// than 0.3: gaps 0.0 and 0.444 give 0.3 < 0.444, so it is returned; gaps 0.0 and 0.2
			// keep the 640-plus size.
			return bestSizeFull;
		} else {
			return bestSizeNorm;
		}
	}

	// Locks the screen orientation and sets the matching JPEG orientation.
	static void applyOrientation(Camera2ScannerView scanner, CaptureRequest.Builder builder) {
		// getScreenOrientation gives the device's natural orientation, and the display rotation
		// picks the branch; a natural-portrait device at ROTATION_90 is locked to landscape with
		// JPEG orientation 0. Any other rotation value sets nothing.
		int rotation = scanner.activity.getWindowManager().getDefaultDisplay().getRotation();
		int orientation = scanner.getScreenOrientation();

		if (rotation == Surface.ROTATION_0) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				builder.set(CaptureRequest.JPEG_ORIENTATION, 0);
			} else {
				scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				builder.set(CaptureRequest.JPEG_ORIENTATION, 90);
			}
		} else if (rotation == Surface.ROTATION_90) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				builder.set(CaptureRequest.JPEG_ORIENTATION, 270);
			} else {
				scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				builder.set(CaptureRequest.JPEG_ORIENTATION, 0);
			}
		} else if (rotation == Surface.ROTATION_180) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				builder.set(CaptureRequest.JPEG_ORIENTATION, 180);
			} else {
				scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				builder.set(CaptureRequest.JPEG_ORIENTATION, 270);
			}
		} else if (rotation == Surface.ROTATION_270) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				builder.set(CaptureRequest.JPEG_ORIENTATION, 90);
			} else {
				scanner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				builder.set(CaptureRequest.JPEG_ORIENTATION, 180);
			}
		}
	}

	// Public methods
	public Camera2ScannerView(Activity activity) {
		super(activity);

		try {
			getHolder().addCallback(surfaceCallback);
			// getLooper() returns null for a thread that is not alive, so start() has to come
			// before the handler is built.
			backgroundThread = new HandlerThread("background");
			backgroundThread.start();
			backgroundHandler = new Handler(backgroundThread.getLooper());
			cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		} catch (Exception e) {
			listener.onExceptionThrown(e);
		}
	}

	@Override
	protected final void stop() {
		// Kept for the catch blocks below, which report a failed teardown step.
		ScanListener listener = this.listener;
		try {
			this.listener = null;
			getHolder().setFixedSize(0, 0);
			getHolder().removeCallback(surfaceCallback);
			resultDelivered = true;
			if (captureSession != null) {
				captureSession.close();
				captureSession = null;
			}
			// quitSafely lets messages already due finish and join waits for the thread to end, so
			// no handler work is still running when the image reader is closed.
			backgroundThread.quitSafely();
			backgroundThread.join();
			if (imageReader != null) {
				imageReader.close();
			}
		} catch (InterruptedException e) {
			listener.onExceptionThrown(e);
		} catch (Exception e) {
			listener.onExceptionThrown(e);
		} finally {
			// In finally, so the device is closed even when an earlier teardown step throws.
			if (cameraDevice != null) {
				cameraDevice.close();
				cameraDevice = null;
			}
		}
	}

}
