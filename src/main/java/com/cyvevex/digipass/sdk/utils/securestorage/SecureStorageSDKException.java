package com.cyvevex.digipass.sdk.utils.securestorage;

/**
 * Thrown by SecureStorageSDK with one of its -43xx error codes.
 */
public class SecureStorageSDKException extends Exception {
    private final int errorCode;

    public SecureStorageSDKException(int errorCode) {
        this(errorCode, null);
    }

    public SecureStorageSDKException(int errorCode, Throwable cause) {
        super("Secure storage error " + errorCode, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
