package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the native QRCronto decoding library (QRCronto's JNI wrapper), which can't be had.
 * QR codes are decoded in Java with ZXing; Cronto images are never recognised, since no package
 * decodes them. The library that QRCodeScannerSDKActivity loads is stubs/qrcronto/QRCronto.c.
 */
final class QRCodeScannerSDKJNIWrapper {

	private QRCodeScannerSDKJNIWrapper() {
	}

	/**
	 * Decodes a Cronto image from an RGB frame (3 bytes a pixel). Always null: not recognised.
	 */
	static String DecodeCrontoImage(byte[] rgb, int width, int height) {
		return null;
	}

	/**
	 * Decodes a QR code from a frame whose first width * height bytes are its luminance (an NV21
	 * frame or a YUV_420_888 Y plane). Returns the text, or null when no code is found.
	 */
	static String DecodeQRImage(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

}
