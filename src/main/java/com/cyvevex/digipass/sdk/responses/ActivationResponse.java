/*
 * Response to an activation call: holds everything GenericResponse holds plus a static vector that
 * is set after construction and passes through ByteCopier.copier.copy both when stored and when
 * read.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.ByteCopier;

public class ActivationResponse extends GenericResponse
{
	/**
	 * Stays null until setStaticVector is called, because none of the constructors set it.
	 */
	private byte[] staticVector;

	public ActivationResponse(int returnCode)
	{
		super(returnCode);
	}

	public ActivationResponse(int returnCode, Throwable throwable)
	{
		super(returnCode, throwable);
	}

	public ActivationResponse(int returnCode, int status, byte[] dynamicVector,
			int attemptsLeft)
	{
		super(returnCode, status, dynamicVector, attemptsLeft);
	}

	public byte[] getStaticVector()
	{
		return ByteCopier.copier.copy(staticVector);
	}

	public void setStaticVector(byte[] staticVector)
	{
		this.staticVector = ByteCopier.copier.copy(staticVector);
	}
}
