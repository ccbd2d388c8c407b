package com.cyvevex.digipass.sdk.obfuscated;

/**
 * Defensive copies for the response classes: copy(null) is null, anything else a fresh array.
 */
public final class ByteCopier
{
	public static final ByteCopier copier = new ByteCopier();

	private ByteCopier()
	{
	}

	public byte[] copy(byte[] bytes)
	{
		return (bytes == null) ? null : bytes.clone();
	}
}
