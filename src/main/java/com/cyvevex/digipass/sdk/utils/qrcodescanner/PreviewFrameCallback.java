package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.Camera;
import android.os.AsyncTask;

/**
 * Receives the legacy camera's preview frames (NV21, in the scanner's one queued buffer) and
 * decodes each on a worker thread with PreviewFrameTask, which queues the buffer again.
 */
@SuppressWarnings("deprecation")
final class PreviewFrameCallback implements Camera.PreviewCallback {

	final CameraScannerView scanner;


	PreviewFrameCallback(CameraScannerView scanner) {
		this.scanner = scanner;
	}

	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new PreviewFrameTask(this, camera, data));
	}

}
