package com.cyvevex.digipass.sdk.responses;

/**
 * The derivation code the server checks after activation, and the advanced dynamic vector. Both
 * stay null when the return code is not 0.
 */
public class GenerateDerivationCodeResponse extends ManageApplicationResponse
{
	private String derivationCode;

	public GenerateDerivationCodeResponse(int returnCode)
	{
		super(returnCode);
	}

	public GenerateDerivationCodeResponse(int returnCode, Throwable throwable)
	{
		super(returnCode, throwable);
	}

	public GenerateDerivationCodeResponse(int returnCode, String derivationCode, byte[] dynamicVector)
	{
		super(returnCode, dynamicVector);

		this.derivationCode = derivationCode;
	}

	public String getDerivationCode()
	{
		return derivationCode;
	}
}
