package com.cyvevex.digipass.sdk.utils.devicebinding;

/**
 * Thrown by DeviceBindingSDK: -4400 internal error, -4401 null context, -4402 READ_PHONE_STATE not
 * granted, -4403 null salt, -4404 salt too short, -4405 no unique device data.
 */
public class DeviceBindingSDKException extends Exception {
    private final int errorCode;

    public DeviceBindingSDKException(int errorCode) {
        this(errorCode, null);
    }

    public DeviceBindingSDKException(int errorCode, Throwable cause) {
        super("Device binding error " + errorCode, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
