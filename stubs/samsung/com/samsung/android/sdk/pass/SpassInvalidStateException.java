package com.samsung.android.sdk.pass;

/**
 * Stand-in for the Samsung pass SDK's SpassInvalidStateException, which can't be had: thrown
 * when identification cannot start; the type tells why.
 */
public class SpassInvalidStateException extends IllegalStateException {

	private static final long serialVersionUID = 1L;

	private final int type;

	public SpassInvalidStateException(String message, int type) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}

}
