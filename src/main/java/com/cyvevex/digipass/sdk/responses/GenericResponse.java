/*
 * Common response that adds a status, a dynamic vector and a count of attempts left to the return
 * code held by DigipassResponse; subclasses add their own byte-array payloads on top.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.ByteCopier;

public class GenericResponse extends DigipassResponse
{
	private int status;
	private byte[] dynamicVector;
	private int attemptsLeft;	

	/**
	 * Sets only the return code, so status and attemptsLeft stay 0 and dynamicVector stays null;
	 * the Throwable variant behaves the same way.
	 */
	public GenericResponse(int returnCode)
	{
		super(returnCode);
	}
	
	public GenericResponse(int returnCode, Throwable throwable)
	{
		super(returnCode, throwable);
	}

	/**
	 * Same as the four-argument constructor with attemptsLeft fixed at 0.
	 */
	public GenericResponse(int returnCode, int status, byte[] dynamicVector)
	{
		this(returnCode, status, dynamicVector, 0);
	}
	
	public GenericResponse(int returnCode, int status, byte[] dynamicVector, int attemptsLeft)
	{
		super(returnCode);

		this.status = status;
		this.dynamicVector = ByteCopier.copier.copy(dynamicVector);
		this.attemptsLeft = attemptsLeft;
	}

	public int getStatus()
	{
		return status;
	}

	public byte[] getDynamicVector()
	{
		return ByteCopier.copier.copy(dynamicVector);
	}

	public int getAttemptLeft()
	{
		return attemptsLeft;
	}

	public void setDynamicVector(byte[] dynamicVector)
	{
		this.dynamicVector = dynamicVector;
	}
}
