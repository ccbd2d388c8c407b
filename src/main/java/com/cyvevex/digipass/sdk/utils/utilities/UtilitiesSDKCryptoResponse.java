package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Result of a UtilitiesSDK crypto call: 0 and the output, or a negative code and no output.
 */
public class UtilitiesSDKCryptoResponse {
    private final int returnCode;
    private final byte[] outputData;

    public UtilitiesSDKCryptoResponse(int returnCode, byte[] outputData) {
        this.returnCode = returnCode;
        this.outputData = outputData;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public byte[] getOutputData() {
        return outputData;
    }
}
