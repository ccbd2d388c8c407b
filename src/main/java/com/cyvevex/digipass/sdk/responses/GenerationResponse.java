package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.ByteCopier;

/**
 * A one-time password and the advanced dynamic vector. Both stay null when the return code is not
 * 0.
 */
public class GenerationResponse extends DigipassResponse
{
	private String response;
	private byte[] dynamicVector;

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
		super(returnCode);

		this.response = response;
		this.dynamicVector = ByteCopier.copier.copy(dynamicVector);
	}

	public String getResponse()
	{
		return response;
	}

	public byte[] getDynamicVector()
	{
		return ByteCopier.copier.copy(dynamicVector);
	}
}
