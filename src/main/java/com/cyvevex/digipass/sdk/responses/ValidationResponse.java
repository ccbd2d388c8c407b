/*
 * Validation response that adds an encryption key to the GenericResponse fields; the key passes
 * through ByteCopier.copier.copy when stored and when read.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.ByteCopier;

public class ValidationResponse extends GenericResponse
{
	private byte[] encryptionKey;

	/**
	 * The key stays null with this constructor and the Throwable one; only the five-argument
	 * constructor sets it.
	 */
	public ValidationResponse(int returnCode)
	{
		super(returnCode);
	}
	
	public ValidationResponse(int returnCode, Throwable throwable)
	{
		super(returnCode, throwable);
	}

	public ValidationResponse(int returnCode, int status,
			byte[] dynamicVector, int attemptsLeft, byte[] encryptionKey)
	{
		super(returnCode, status, dynamicVector, attemptsLeft);

		this.encryptionKey = ByteCopier.copier.copy(encryptionKey);
	}

	public byte[] getEncryptionKey()
	{
		return ByteCopier.copier.copy(encryptionKey);
	}
}
