/*
 * Runnable that re-arms autofocus on the legacy camera. It requests a new autoFocus with a fresh
 * AutoFocusCallback only while no result is delivered, autofocus is on and the camera is open;
 * exceptions go to the listener.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

@SuppressWarnings("deprecation")
final class AutoFocusTask implements Runnable {

	private AutoFocusCallback owner;


	// Public methods
	AutoFocusTask(AutoFocusCallback owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		try {
			if (!owner.scanner.resultDelivered && owner.scanner.autoFocusEnabled && owner.scanner.camera != null) {
				owner.scanner.camera.autoFocus(new AutoFocusCallback(owner.scanner));
			}
		} catch (Exception e) {
			owner.scanner.listener.onExceptionThrown(e);
		}
	}

}
