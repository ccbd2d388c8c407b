package com.cyvevex.digipass.sdk.obfuscated;

/**
 * The token's status (0 idle, 1 activated; EntryRegistry also reads 3 as ready) and the working
 * buffers of one operation, which EntryRegistry.resetBuffers wipes.
 */
public final class CryptoState
{
	public int status;
	public byte[] key;
	public byte[] iv;
	public byte[] mac;
	public byte[] key2;
	public byte[] nonce;
	public byte[] challenge;
	public byte[] response;
	public byte[] buffer;
}
