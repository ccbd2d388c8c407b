package com.cyvevex.digipass.sdk.obfuscated;

/**
 * The token's identity: key holds its secret while an operation runs.
 */
public final class DigipassRecord
{
	public byte[] key;
}
