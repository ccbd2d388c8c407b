package com.cyvevex.digipass.sdk.responses;

/**
 * Base of every DigipassSDK response: 0 on success, otherwise one of the negative codes of
 * DigipassSDKConstants.
 */
public class DigipassResponse
{
	private final int returnCode;
	private final Throwable cause;

	public DigipassResponse(int returnCode)
	{
		this(returnCode, null);
	}

	public DigipassResponse(int returnCode, Throwable throwable)
	{
		this.returnCode = returnCode;
		this.cause = throwable;
	}

	public int getReturnCode()
	{
		return returnCode;
	}
}
