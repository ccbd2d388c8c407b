/*
 * Shared base of the PIN and token screens. getFingerprint asks the device-binding SDK for a
 * fingerprint built from the fixed salt and the Android ID, and stores it in the two string
 * fields. Subclasses pass that value to MainSecurestorage.SecureStorage, so they must call
 * getFingerprint before opening the storage, because both fields start empty. popUpAlert shows a
 * one-button message dialog.
 */
package com.MelteVio.lotustoken;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKParams;

/**
 * What Create_Pin, Change_Pin, Token_details and TokenResetActivity share: the device fingerprint
 * that opens the secure storage, computed as Login computes it, and Login's alert.
 */
abstract class SecureStorageScreen extends AppCompatActivity {
    private static final String SALT = "DEVICE_BINDING_SALT_PLACEHOLDER";
    MainSecurestorage.SecureStorage mySecuritystore;
    String deviceFingerprint="";
    String SecureStoragedeviceFingerprint="";

    void getFingerprint() {
        try {
            DeviceBindingSDKParams deviceBindingSDKParams = new DeviceBindingSDKParams(SALT, this);
            // Taking the Android ID into the fingerprint input ties the result to this device.
            deviceBindingSDKParams.useAndroidId(true);
            deviceFingerprint = DeviceBindingSDK.getFingerprint(deviceBindingSDKParams);
            SecureStoragedeviceFingerprint = deviceFingerprint;

        } catch (DeviceBindingSDKException e) {
            // An error occurred
            switch (e.getErrorCode()) {
                // Only these six error codes produce an alert; any other code is dropped without a
                // message. In every error case both fingerprint fields keep their previous values.
                case -4400:
                    popUpAlert("Internal error");
                    break;
                case -4401:
                    popUpAlert("Provided context is null");
                    break;
                case -4402:
                    popUpAlert("Permission denied");
                    break;
                case -4403:
                    popUpAlert("Salt is null");
                    break;
                case -4404:
                    popUpAlert("Salt is too short");
                    break;
                case -4405:
                    popUpAlert("Unique data is undefined");
                    break;
            }
        }
    }

    void popUpAlert(String msg){
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
        SpannableStringBuilder spannableStringBuilder =new SpannableStringBuilder("");
        // A zero-length span on an empty builder, so the dialog gets an empty title.
        spannableStringBuilder.setSpan(foregroundColorSpan, 0, 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(msg)
                .setTitle(spannableStringBuilder)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // The empty listener still makes the OK button appear; a click just closes the
                    // dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert=builder.create();
        alert.show();
        // getButton comes after show because the dialog's buttons exist only once it has been
        // shown; before that it returns null.
        Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setBackgroundColor(Color.parseColor("#00CECE"));
        button.setTextColor(Color.parseColor("#FFFFFF"));
    }
}
