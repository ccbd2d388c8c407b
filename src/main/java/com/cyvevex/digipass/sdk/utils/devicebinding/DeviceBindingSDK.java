package com.cyvevex.digipass.sdk.utils.devicebinding;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The device fingerprint: upper-case hex of SHA-256 over the salt and this device's data, so the
 * same salt and options give the same fingerprint on one device and another salt another one.
 * The device data are the Build model fields and the package name, plus the Android ID when
 * useAndroidId(true) was called (when the device has one), or else the device serial number,
 * which needs READ_PHONE_STATE.
 */
public final class DeviceBindingSDK {
    private static final int SALT_MIN_LENGTH = 16;

    private DeviceBindingSDK() {
    }

    public static String getDeviceFingerprint(String salt, Context context) throws DeviceBindingSDKException {
        return getFingerprint(new DeviceBindingSDKParams(salt, context));
    }

    public static String getFingerprint(DeviceBindingSDKParams params) throws DeviceBindingSDKException {
        if (params == null || params.context == null) {
            throw new DeviceBindingSDKException(-4401);
        }
        if (params.salt == null) {
            throw new DeviceBindingSDKException(-4403);
        }
        if (params.salt.length() < SALT_MIN_LENGTH) {
            throw new DeviceBindingSDKException(-4404);
        }
        try {
            final StringBuilder data = new StringBuilder();
            if (params.androidIdUsed) {
                append(data, Settings.Secure.getString(params.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
            else {
                if (params.context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    throw new DeviceBindingSDKException(-4402);
                }
                try {
                    append(data, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? Build.getSerial() : Build.SERIAL);
                }
                catch (SecurityException e) {
                    // Since Android 10 only privileged apps may read the serial number.
                }
            }
            for (String field : new String[] {Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.PRODUCT, Build.HARDWARE}) {
                append(data, field);
            }
            if (data.length() == 0) {
                throw new DeviceBindingSDKException(-4405);
            }
            append(data, params.context.getPackageName());

            final byte[] input = (params.salt + '\0' + data).getBytes(StandardCharsets.UTF_8);
            return UtilitiesSDK.bytesToHexa(MessageDigest.getInstance("SHA-256").digest(input));
        }
        catch (DeviceBindingSDKException e) {
            throw e;
        }
        catch (Exception e) {
            throw new DeviceBindingSDKException(-4400, e);
        }
    }

    /**
     * Adds a known value, each one ended by a 0 character; null, empty and Build.UNKNOWN are left
     * out.
     */
    private static void append(StringBuilder data, String value) {
        if (value != null && value.length() > 0 && !Build.UNKNOWN.equals(value)) {
            data.append(value).append('\0');
        }
    }
}
