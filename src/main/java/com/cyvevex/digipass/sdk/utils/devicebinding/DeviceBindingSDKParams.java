package com.cyvevex.digipass.sdk.utils.devicebinding;

import android.content.Context;

/**
 * What DeviceBindingSDK.getFingerprint binds to: a salt, the context, and whether the Android ID
 * is used (false unless useAndroidId(true) is called).
 */
public class DeviceBindingSDKParams {
    final String salt;
    final Context context;
    boolean androidIdUsed;

    public DeviceBindingSDKParams(String salt, Context context) {
        this.salt = salt;
        this.context = context;
    }

    public void useAndroidId(boolean useAndroidId) {
        this.androidIdUsed = useAndroidId;
    }
}
