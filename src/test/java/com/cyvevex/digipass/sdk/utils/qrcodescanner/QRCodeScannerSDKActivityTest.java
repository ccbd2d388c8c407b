/*
 * Tests QRCodeScannerSDKActivity and its two scanner views on Robolectric's camera shadows. setUp
 * turns on the camera feature and registers one back camera, "0", with YUV_420_888 output at
 * 1920x1080 and 640x480. The host has no window system, so createSurface calls each registered
 * surface callback with a proxied holder whose frame is 480x640. Tests wait in real time for the
 * camera's background threads, idle the main looper, and read the result code and extras the
 * activity finished with. The other tests cover the legacy Camera path, a failing teardown, a
 * missing camera and a missing permission.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerSDKActivityTest {

	private static final String TEXT = "https://token.bank.example/activate?code=4F2A19";

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
				.addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080)).addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
		shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
	}

	private static SurfaceHolder holder(Rect frame) {
		// The proxy answers getSurfaceFrame with the given rect and returns null for every other
		// method, so any SurfaceHolder method with a primitive return type would throw
		// NullPointerException on unboxing.
		return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> method.getName().equals("getSurfaceFrame") ? frame : null);
	}

	/** Plays the window system, which Robolectric's SurfaceView lacks: the surface is created. */
	private static void createSurface(SurfaceView view) {
		SurfaceHolder holder = holder(new Rect(0, 0, 480, 640));
		// These are the callbacks the view registered on the shadow's fake holder; each one is
		// told the surface exists.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	private static void awaitFinish(Activity activity) throws InterruptedException {
		// Finishing happens off the main thread, so this polls up to 500 × 10 ms = 5 s, then idles
		// the main looper so any posted work runs before the check.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void camera2OpensTheCameraStartsThePreviewAndHandsFramesOn() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<QRCodeScannerSDKActivity> controller = Robolectric.buildActivity(QRCodeScannerSDKActivity.class).setup();
		QRCodeScannerSDKActivity activity = controller.get();
		// Reaches the scanner view as the first child of the content view's first child, so a
		// change to the activity's layout breaks this cast.
		Camera2ScannerView view = (Camera2ScannerView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);

		createSurface(view);
		// The repeating request is built last, with the orientation locked.
		for (int i = 0; i < 500 && activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; i++) {
			Thread.sleep(10);
		}
		assertNotNull(view.cameraDevice);
		assertNotNull(view.captureSession);
		// 640x480 is the size of at least 640 pixels closest to the portrait frame's ratio.
		assertEquals(640, view.imageReader.getWidth());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// A frame drawn into the reader's surface reaches ImageAvailableCallback, but the host's
		// Image has no planes (getPlanes() throws NullPointerException), so no pixels reach the
		// decoder and the scan ends in an error rather than a result.
		Surface surface = view.imageReader.getSurface();
		// Posting an empty canvas pushes one frame into the reader's surface.
		Canvas canvas = surface.lockCanvas(null);
		surface.unlockCanvasAndPost(canvas);
		awaitFinish(activity);
		assertEquals(QRCodeScannerSDKConstants.RESULT_ERROR, shadowOf(activity).getResultCode());
		QRCodeScannerSDKException e = (QRCodeScannerSDKException) shadowOf(activity).getResultIntent().getSerializableExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION);
		assertEquals(-4500, e.getErrorCode());

		// Pausing releases the camera, so cameraDevice is null afterwards.
		controller.pause();
		assertNull(view.cameraDevice);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void aPreviewFrameHoldingAQrCodeEndsTheScanWithItsText() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		QRCodeScannerSDKActivity activity = Robolectric.buildActivity(QRCodeScannerSDKActivity.class, new Intent().putExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, 3)).setup().get();
		// The legacy camera path (below M) takes NV21 frames, which the host hands on as they are.
		CameraScannerView view = new CameraScannerView(activity);
		view.setListener(activity);
		view.setScanMode(QRCodeScannerSDKConstants.QR_CODE | QRCodeScannerSDKConstants.CRONTO_CODE);
		ShadowCamera camera = shadowOf(view.camera);
		// Only auto focus is offered, and the view's request for it is checked below.
		shadowOf(view.camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
		createSurface(view);
		assertTrue(camera.isPreviewing());
		assertTrue(camera.hasRequestedAutoFocus());

		Camera.Size size = view.camera.getParameters().getPreviewSize();
		// NV21 holds width × height luma bytes plus half as many chroma bytes; a 640x480 preview
		// would need 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 0xFF makes every luma byte white, and the dark modules are then written as 0 into the
		// luma plane only.
		Arrays.fill(frame, (byte) 0xFF);
		BitMatrix qr = new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 200, 200);
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				if (qr.get(x, y)) {
					// Places the 200x200 code 40 pixels from the left and 20 from the top, so the
					// preview must be at least 240 wide and 220 high or rows wrap or run past the
					// array.
					frame[(y + 20) * size.width + x + 40] = 0;
				}
			}
		}
		// Hands the frame to the view's preview callback as the camera would.
		camera.invokePreviewCallback(frame);

		awaitFinish(activity);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(TEXT, shadowOf(activity).getResultIntent().getStringExtra(QRCodeScannerSDKConstants.OUTPUT_RESULT));
		assertEquals(QRCodeScannerSDKConstants.QR_CODE, shadowOf(activity).getResultIntent().getIntExtra(QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, 0));
	}

	@Test
	public void camera2TakesTheOutputSizeWhoseRatioIsClosestToTheSurfaces() {
		// Three sizes share the 16:9 ratio of the 1080x1920 frame (640x360, 960x540 and 1280x720);
		// the expected choice is the largest of them.
		Size[] sizes = Arrays.stream("176x144 320x240 352x288 640x360 640x480 720x480 800x480 800x600 960x540 960x720 1024x768 1280x720 1280x768".split(" "))
				.map(Size::parseSize).toArray(Size[]::new);
		assertEquals(new Size(1280, 720), Camera2ScannerView.choosePreviewSize(null, holder(new Rect(0, 0, 1080, 1920)), sizes));
	}

	@Test
	public void aTeardownStepThatFailsEndsTheScanWithItsError() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		QRCodeScannerSDKActivity activity = Robolectric.buildActivity(QRCodeScannerSDKActivity.class).setup().get();
		Camera2ScannerView view = new Camera2ScannerView(activity);
		view.setListener(activity);
		// The latch keeps the background thread busy, so stop has to wait for it.
		CountDownLatch busy = new CountDownLatch(1);
		view.backgroundHandler.post(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		// The background thread is still busy, so joining it from an interrupted thread throws.
		Thread.currentThread().interrupt();
		// stop runs with the interrupt flag set, and the InterruptedException it meets ends the
		// scan, so the activity is already finishing without an idle.
		view.stop();
		// Releases the blocked task so the background thread can end.
		busy.countDown();

		assertTrue(activity.isFinishing());
		QRCodeScannerSDKException e = (QRCodeScannerSDKException) shadowOf(activity).getResultIntent().getSerializableExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION);
		assertTrue(e.getCause() instanceof InterruptedException);
	}

	/** A device without a back-facing camera, where Camera.open() returns null. */
	@Implements(Camera.class)
	public static class ShadowCameraWithoutBackCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			return null;
		}
	}

	@Test
	@Config(shadows = ShadowCameraWithoutBackCamera.class)
	public void theLegacyCameraPathWithoutABackCameraEndsInTheNoCameraError() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// The constructor throws directly, so no activity result is involved.
		QRCodeScannerSDKException e = assertThrows(QRCodeScannerSDKException.class, () -> new CameraScannerView(activity));
		assertEquals(-4502, e.getErrorCode());
	}

	@Test
	public void withoutCameraPermissionTheScanEndsInError() {
		// As on a device, an activity finished in onCreate goes on to no other step.
		QRCodeScannerSDKActivity activity = Robolectric.buildActivity(QRCodeScannerSDKActivity.class).create().get();

		// No permission is granted in this test and only create() is run, so the activity has
		// finished with -4503 by then.
		assertTrue(activity.isFinishing());
		assertEquals(QRCodeScannerSDKConstants.RESULT_ERROR, shadowOf(activity).getResultCode());
		QRCodeScannerSDKException e = (QRCodeScannerSDKException) shadowOf(activity).getResultIntent().getSerializableExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION);
		assertEquals(-4503, e.getErrorCode());
	}
}
