package com.cyvevex.digipass.sdk.obfuscated;

/**
 * One application of the token: id is the index callers pass, active whether it may generate.
 */
public final class DigipassBlock
{
	public int id;
	public boolean active;
}
