package com.cyvevex.digipass.sdk.obfuscated;

/**
 * One application of the token: mode is its id (the index callers pass), active3 whether it may
 * generate.
 */
public final class DigipassBlock
{
	public int mode;
	public boolean active3;
}
