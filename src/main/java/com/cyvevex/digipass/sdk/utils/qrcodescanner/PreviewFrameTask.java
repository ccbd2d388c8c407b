/*
 * Runs one decode attempt on a legacy preview frame. Under the scanner's lock it first tries
 * Cronto on an RGB copy when that mode bit is set, and then QR on the raw frame. Under the lock
 * again, it either delivers the first result or gives the preview buffer back for the next frame.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
final class PreviewFrameTask implements Runnable {

	private PreviewFrameCallback owner;
	private Camera camera;
	private byte[] data;


	// Public methods
	PreviewFrameTask(PreviewFrameCallback owner, Camera camera, byte[] data) {
		this.owner = owner;
		this.camera = camera;
		this.data = data;
	}
	
	@Override
	public final void run() {
		try {
			// Stays -1 only when nothing decoded, and then no result is delivered.
			int codeType = -1;
			String result = null;
			synchronized (owner.scanner) {
				if (!owner.scanner.resultDelivered) {
					Camera.Size previewSize = camera.getParameters().getPreviewSize();
					int pWidth = previewSize.width;
					int pHeight = previewSize.height;
					
					if ((owner.scanner.scanMode & QRCodeScannerSDKConstants.CRONTO_CODE) == QRCodeScannerSDKConstants.CRONTO_CODE) {
						CameraScannerView.yuv420ToRgb(data, owner.scanner.rgbBuffer, pWidth, pHeight);
						result = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(owner.scanner.rgbBuffer, pWidth, pHeight);
						if (result != null) {
							codeType = QRCodeScannerSDKConstants.CRONTO_CODE;
						}
					}
					
					// With scanMode 3 both bits are set, and QR is tried only when Cronto found
					// nothing.
					if (result == null && (owner.scanner.scanMode & QRCodeScannerSDKConstants.QR_CODE) == QRCodeScannerSDKConstants.QR_CODE) {
						result = QRCodeScannerSDKJNIWrapper.DecodeQRImage(data, pWidth, pHeight);
						if (result != null) {
							codeType = QRCodeScannerSDKConstants.QR_CODE;
						}
					}
				}
			}

			// Checked under the same lock again, so stop() cannot release the camera and its buffer
			// between the check and the buffer's return.
			synchronized (owner.scanner) {
				if (!owner.scanner.resultDelivered) {
					if (result != null) {
						owner.scanner.resultDelivered = true;
						owner.scanner.listener.onScannedImage(result, codeType);
					} else {
						camera.addCallbackBuffer(owner.scanner.previewBuffer);
					}
				}
			}
		} catch (Exception e) {
			owner.scanner.listener.onExceptionThrown(e);
		}
	}

}
