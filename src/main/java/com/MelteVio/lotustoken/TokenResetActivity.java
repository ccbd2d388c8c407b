package com.MelteVio.lotustoken;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKParams;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK;

/**
 * Removes the token from this device once the PIN is confirmed: deletes the secure storage, clears
 * the activation and PIN-creation status and starts again at customer-type selection.
 */
public class TokenResetActivity extends AppCompatActivity {
    private static final String SALT = "DEVICE_BINDING_SALT_PLACEHOLDER";
    MainSecurestorage.SecureStorage mySecuritystore;
    EditText txtpin;
    String deviceFingerprint="";
    String SecureStoragedeviceFingerprint="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_reset);

        txtpin=(EditText)findViewById(R.id.pin);
    }

    public void resetToken(View view){
        if(txtpin.getText().toString().length() == 0){
            popUpAlert(getString(R.string.login_pin_field_validation));
            return;
        }
        String storedpin="";
        getFingerprint();
        try{
            mySecuritystore = new MainSecurestorage.SecureStorage(this, SecureStoragedeviceFingerprint);
            storedpin = mySecuritystore.getStoredPin();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(!txtpin.getText().toString().equals(storedpin)){
            popUpAlert(getString(R.string.incorrect_pin));
            return;
        }
        try{
            SecureStorageSDK.delete("mySecureStorage", this);
        }catch (Exception e){
            popUpAlert(getString(R.string.secure_storage_error));
            return;
        }
        getSharedPreferences("ACTIVATION_STATUS2", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("CREATE_PIN", Context.MODE_PRIVATE).edit().clear().apply();
        Intent intent = new Intent(this, SelectCustomerTypeActivity.class);
        // The screens of the removed token are closed, so Back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void getFingerprint() {
        try {
            DeviceBindingSDKParams deviceBindingSDKParams = new DeviceBindingSDKParams(SALT, this);
            deviceBindingSDKParams.useAndroidId(true);
            deviceFingerprint = DeviceBindingSDK.getFingerprint(deviceBindingSDKParams);
            SecureStoragedeviceFingerprint = deviceFingerprint;

        } catch (DeviceBindingSDKException e) {
            // An error occurred
            switch (e.getErrorCode()) {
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
        spannableStringBuilder.setSpan(foregroundColorSpan, 0, 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(msg)
                .setTitle(spannableStringBuilder)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert=builder.create();
        alert.show();
        Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setBackgroundColor(Color.parseColor("#00CECE"));
        button.setTextColor(Color.parseColor("#FFFFFF"));
    }
}
