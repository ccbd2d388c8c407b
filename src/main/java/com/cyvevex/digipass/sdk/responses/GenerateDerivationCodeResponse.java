package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.ByteCopier;

/**
 * The derivation code the server checks after activation, and the advanced dynamic vector. Both
 * stay null when the return code is not 0.
 */
public class GenerateDerivationCodeResponse extends DigipassResponse
{
	private String derivationCode;
	private byte[] dynamicVector;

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
		super(returnCode);

		this.derivationCode = derivationCode;
		this.dynamicVector = ByteCopier.copier.copy(dynamicVector);
	}

	public String getDerivationCode()
	{
		return derivationCode;
	}

	public byte[] getDynamicVector()
	{
		return ByteCopier.copier.copy(dynamicVector);
	}
}
