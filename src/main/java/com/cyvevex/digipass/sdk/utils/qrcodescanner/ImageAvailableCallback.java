package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.media.Image;
import android.media.ImageReader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Runs on the background thread for each YUV_420_888 frame: Cronto first (on the RGB conversion),
 * then QR (on the luminance plane), as PreviewFrameTask does for the legacy camera. The first
 * code found is delivered once.
 */
final class ImageAvailableCallback implements ImageReader.OnImageAvailableListener {

	private final Camera2ScannerView scanner;


	ImageAvailableCallback(Camera2ScannerView scanner) {
		this.scanner = scanner;
	}

	@Override
	public final void onImageAvailable(ImageReader reader) {
		Image image = null;
		try {
			// Frames that queued up while the last one was decoded are dropped.
			image = reader.acquireLatestImage();
			if (image == null || scanner.resultDelivered) {
				return;
			}

			int width = image.getWidth();
			int height = image.getHeight();
			int codeType = -1;
			String result = null;

			if ((scanner.scanMode & QRCodeScannerSDKConstants.CRONTO_CODE) == QRCodeScannerSDKConstants.CRONTO_CODE) {
				byte[] rgb = new byte[width * height * 3];
				ScannerView.imageToRgb(image, rgb);
				result = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(rgb, width, height);
				if (result != null) {
					codeType = QRCodeScannerSDKConstants.CRONTO_CODE;
				}
			}

			if (result == null && (scanner.scanMode & QRCodeScannerSDKConstants.QR_CODE) == QRCodeScannerSDKConstants.QR_CODE) {
				result = QRCodeScannerSDKJNIWrapper.DecodeQRImage(luminance(image), width, height);
				if (result != null) {
					codeType = QRCodeScannerSDKConstants.QR_CODE;
				}
			}

			// stop() clears the listener and sets resultDelivered from the UI thread.
			ScanListener listener = scanner.listener;
			if (result != null && !scanner.resultDelivered && listener != null) {
				scanner.resultDelivered = true;
				listener.onScannedImage(result, codeType);
			}
		} catch (Exception e) {
			ScanListener listener = scanner.listener;
			if (listener != null) {
				listener.onExceptionThrown(e);
			}
		} finally {
			if (image != null) {
				image.close();
			}
		}
	}

	/**
	 * The Y plane as width * height bytes, which is also how an NV21 frame starts.
	 */
	private static byte[] luminance(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		Image.Plane plane = image.getPlanes()[0];
		ByteBuffer buffer = plane.getBuffer();
		int rowStride = plane.getRowStride();
		byte[] data = new byte[width * height];

		for (int row = 0; row < height; row++) {
			((Buffer) buffer).position(row * rowStride);
			buffer.get(data, row * width, width);
		}
		return data;
	}

}
