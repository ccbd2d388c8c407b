/*
 * Base for both scanner views. It holds the listener, the delivered-result flag, the host activity
 * and the scan-mode bits. It offers two converters from YUV 420 frames to 3-byte-per-pixel buffers
 * and works out the device's natural orientation for the orientation tables. Subclasses supply
 * stop(), which the activity calls on pause.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.Image;
import android.view.Surface;
import android.view.SurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class ScannerView extends SurfaceView {

	protected ScanListener listener;
	/**
	 * Once true, AutoFocusTask and PreviewFrameTask do no more work.
	 */
	protected boolean resultDelivered = false;
	protected Activity activity;
	protected int scanMode;


	public ScannerView(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	/**
	 * Converts a YUV 420 semi-planar frame to a buffer of 3 bytes per pixel.
	 */
	protected static void yuv420ToRgb(byte[] data, byte[] result, int width, int height) {
		// Reads a Y plane of width*height bytes followed by interleaved chroma rows, one pair per
		// 2x2 block; result needs 3*width*height bytes. Row 3 of a 640-wide frame reads chroma
		// from 307200 + 640.
		int uvOffset = width * height;
		int u = 0;
		int v = 0;

		for (int j = 0; j < height; j++) {
			int pY = j * width;
			int pUV = uvOffset + (j >> 1) * width;

			for (int i = 0; i < width; i++) {
				int y = data[pY];

				if (y < 0) {
					y += 255;
				}
				// Chroma is read on even columns and reused for the odd column after it.
				if ((i & 0x01) != 1) {
					u = data[pUV + (i >> 1 << 1)];
					if (u < 0) {
						u += 127;
					} else {
						u -= 128;
					}

					v = data[pUV + (i >> 1 << 1) + 1];
					if (v < 0) {
						v += 127;
					} else {
						v -= 128;
					}
				}

				// Integer approximation of the YUV to RGB conversion.
				int r = y + v + (v >> 2) + (v >> 3) + (v >> 5);
				int g = y - (u >> 2) + (u >> 4) + (u >> 5) - (v >> 1) + (v >> 3) + (v >> 4) + (v >> 5);
				// Blue adds u times 1.765625 (1 + 1/2 + 1/4 + 1/64), and red above adds v times
				// 1.40625.
				int b = y + u + (u >> 1) + (u >> 2) + (u >> 6);

				// Each channel is clamped to 0..255 before it is stored as a byte.
				if (r < 0) {
					r = 0;
				} else if (r > 255) {
					r = 255;
				}

				if (g < 0) {
					g = 0;
				} else if (g > 255) {
					g = 255;
				}

				if (b < 0) {
					b = 0;
				} else if (b > 255) {
					b = 255;
				}

				// Stored blue, green, red, while imageToRgb stores red first.
				result[pY * 3] = (byte) b;
				result[pY * 3 + 1] = (byte) g;
				result[pY * 3 + 2] = (byte) r;
				pY++;
			}
		}
	}

	/**
	 * Converts a YUV 420 image to RGB, 3 bytes per pixel.
	 */
	protected static void imageToRgb(Image image, byte[] result) {
		int width = image.getWidth();
		int height = image.getHeight();

		ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
		ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
		ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

		// The array is sized from remaining() before rewind(), and the rewound buffer then fills
		// it from position 0.
		byte[] dataY = new byte[yBuffer.remaining()];
		((Buffer) yBuffer).rewind();

		yBuffer.get(dataY);

		byte[] dataU = new byte[uBuffer.remaining()];
		((Buffer) uBuffer).rewind();

		uBuffer.get(dataU);

		byte[] dataV = new byte[vBuffer.remaining()];
		((Buffer) vBuffer).rewind();

		vBuffer.get(dataV);

		// The V plane's strides index both U and V: with pixel stride 2 and row stride 640, pixel
		// (7, 5) reads chroma at 2*640 + 3*2 = 1286.
		int pixelStride = image.getPlanes()[2].getPixelStride();
		int rowStride = image.getPlanes()[2].getRowStride();

		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int pY = j * width + i;
				int pUV = (j >> 1) * rowStride + (i >> 1) * pixelStride;

				int y = dataY[pY];
				int v = dataV[pUV];
				int u = dataU[pUV];

				if (y < 0) {
					y += 255;
				}

				if (u < 0) {
					u += 127;
				} else {
					u -= 128;
				}

				if (v < 0) {
					v += 127;
				} else {
					v -= 128;
				}

				// Integer approximation of the YUV to RGB conversion.
				int r = y + v + (v >> 2) + (v >> 3) + (v >> 5);
				int g = y - (u >> 2) + (u >> 4) + (u >> 5) - (v >> 1) + (v >> 3) + (v >> 4) + (v >> 5);
				int b = y + u + (u >> 1) + (u >> 2) + (u >> 6);

				if (r < 0) {
					r = 0;
				} else if (r > 255) {
					r = 255;
				}

				if (g < 0) {
					g = 0;
				} else if (g > 255) {
					g = 255;
				}

				if (b < 0) {
					b = 0;
				} else if (b > 255) {
					b = 255;
				}

				result[pY * 3] = (byte) r;
				result[pY * 3 + 1] = (byte) g;
				result[pY * 3 + 2] = (byte) b;
			}
		}
	}

	// Public and internal methods
	public final void setListener(ScanListener listener) {
		this.listener = listener;
	}

	public final void setScanMode(int scanMode) {
		this.scanMode = scanMode;
	}

	// Abstract methods
	protected abstract void stop();

	protected final int getScreenOrientation() {
		// Returns LANDSCAPE when the rotation and the configured orientation disagree, which gives
		// the natural orientation: a phone in landscape at ROTATION_90 yields PORTRAIT, and a
		// tablet in landscape at ROTATION_0 yields LANDSCAPE.
		Configuration config = getResources().getConfiguration();
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		boolean isHorizontal = (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT));

		if (isHorizontal) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	protected static float aspectRatio(int w, int h) {
		// For positive sides the result is at least 1 and the same for both orientations of a
		// size; one zero side gives Infinity, and two give NaN.
		int min = Math.min(w, h);
		int max = Math.max(w, h);
		return (float) max / (float) min;
	}

}
