package com.cyvevex.digipass.sdk.models;

/**
 * Marks the classes that hold a token's state (EntryRegistry).
 */
public interface DigipassModel
{
}
