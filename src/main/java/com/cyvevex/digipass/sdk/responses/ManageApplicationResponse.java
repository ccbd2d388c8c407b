/*
 * Response to an application management call, holding a return code and a dynamic vector that
 * passes through ByteCopier.copier.copy on the way in and on the way out.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.ByteCopier;

public class ManageApplicationResponse extends DigipassResponse
{
	private byte[] dynamicVector;

	/**
	 * Leaves dynamicVector null, as the Throwable variant does.
	 */
	public ManageApplicationResponse(int returnCode)
	{
		super(returnCode);
	}
	
	public ManageApplicationResponse(int returnCode, Throwable throwable)
	{
		super(returnCode, throwable);
	}	

	public ManageApplicationResponse(int returnCode, byte[] dynamicVector)
	{
		super(returnCode);

		this.dynamicVector = ByteCopier.copier.copy(dynamicVector);
	}

	public byte[] getDynamicVector()
	{
		return ByteCopier.copier.copy(dynamicVector);
	}
}
