package com.cyvevex.digipass.sdk.responses;

/**
 * A one-time password and the advanced dynamic vector. Both stay null when the return code is not
 * 0.
 */
public class GenerationResponse extends ManageApplicationResponse
{
	private String response;

	public GenerationResponse(int returnCode)
	{
		super(returnCode);
	}

	public GenerationResponse(int returnCode, Throwable throwable)
	{
		super(returnCode, throwable);
	}

	public GenerationResponse(int returnCode, String response, byte[] dynamicVector)
	{
		super(returnCode, dynamicVector);

		this.response = response;
	}

	public String getResponse()
	{
		return response;
	}
}
