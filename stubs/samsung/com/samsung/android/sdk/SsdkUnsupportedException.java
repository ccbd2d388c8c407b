package com.samsung.android.sdk;

/**
 * Stand-in for the Samsung SDK's SsdkUnsupportedException, which can't be had: thrown when the
 * device or its software does not support a Samsung SDK, which is always the case here.
 */
public class SsdkUnsupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public SsdkUnsupportedException(String message) {
		super(message);
	}

}
