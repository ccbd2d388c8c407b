package com.cyvevex.digipass.sdk.models;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.obfuscated.DigipassBlock;
import com.cyvevex.digipass.sdk.obfuscated.CryptoState;
import com.cyvevex.digipass.sdk.obfuscated.DigipassRecord;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

public final class EntryRegistry implements DigipassSDKConstants, DigipassModel {

    public int entryCount;
    public DigipassRecord header = new DigipassRecord();
    public CryptoState state = new CryptoState();
    private DigipassBlock[] entries = new DigipassBlock[8];
    public DigipassBlock defaultEntry = new DigipassBlock();

    /**
     * Wipes only state and header.key; defaultEntry and entries keep their contents.
     */
    public final void resetBuffers() {
        UtilitiesSDK.resetBytesArray(state.key);
        UtilitiesSDK.resetBytesArray(state.iv);
        UtilitiesSDK.resetBytesArray(state.mac);
        UtilitiesSDK.resetBytesArray(state.key2);
        UtilitiesSDK.resetBytesArray(header.key);
        UtilitiesSDK.resetBytesArray(state.nonce);
        UtilitiesSDK.resetBytesArray(state.challenge);
        UtilitiesSDK.resetBytesArray(state.response);
        UtilitiesSDK.resetBytesArray(state.buffer);
    }

    public final boolean isActive() {
        return state.status == 1;
    }

    public final boolean isIdle() {
        return state.status == 0;
    }

    // Status 1 or 3 counts as ready
    public final boolean isReady() {
        return state.status == 1 || state.status == 3;
    }

    public final boolean hasActiveEntry() {
        // Only the first entryCount slots are read. Each must be non-null, and entryCount above 8
        // overruns the array. With no entries this returns false.
        for (int i = 0; i < entryCount; i++) {
            if (entries[i].active) {
                return true;
            }
        }
        return false;
    }

    // Id 100 selects the default entry; otherwise the first entry with a matching id, or null
    public final DigipassBlock findEntry(int appId) {
        // Checked before the scan, so an entry whose id is 100 is never returned here.
        if (appId == 100) {
            return defaultEntry;
        }
        for (int i = 0; i < entryCount; i++) {
            if (entries[i].id == appId) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * Returns the live array, so writes through it change what findEntry and hasActiveEntry see.
     */
    public final DigipassBlock[] getEntries() {
        return entries;
    }

}
