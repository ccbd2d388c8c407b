/*
 * Checks a PIN typed by the user against the one in the secure store and opens GenerateOTP on a
 * match. Login checks that the field is not empty and calls getResponse. getResponse computes the
 * device fingerprint, opens the secure store with it and reads the stored fingerprints, PIN and
 * failed attempt count. A match resets the count and a mismatch raises it by one; from four
 * failures on, every attempt is refused without comparing. Errors come back as message strings,
 * which popUpAlert shows in a dialog.
 */
package com.MelteVio.lotustoken;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Login extends AppCompatActivity {
    private static final String SALT = "DEVICE_BINDING_SALT_PLACEHOLDER";
    private static final String STORAGESALT = "STORAGE_BINDING_SALT_PLACEHOLDER";
    MainSecurestorage.SecureStorage mySecuritystore;
    /**
     * Read from the secure store on each attempt; a null value is treated as a mismatch.
     */
    String storedpin="";
    Button btnEnterPin;
    EditText txtpin;
    String resp="";
    String returnMsg="";
    String deviceFingerprint="";
    String SecureStoragedeviceFingerprint="";
    /**
     * Failed attempts kept in the secure store; the launch screen also stops routing once this
     * count reaches 4.
     */
    long storedpincount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtpin=findViewById(R.id.pin);
    }

    /**
     * An empty field shows the validation message without touching storage or the attempt count.
     */
    public void Login(View view){

        if(txtpin.getText().toString().length() > 0){
            resp = getResponse();
            // getResponse returns the literal "Successful" only on a PIN match; any other string
            // is an error message and is shown in the dialog.
            if(resp =="Successful"){
                Intent intent = new Intent(this, GenerateOTP.class);
                startActivity(intent);
                finish();
            }
            else{
                returnMsg =resp;
                popUpAlert(resp);
            }
        }
        else{
            returnMsg =getString(R.string.login_pin_field_validation);
            popUpAlert(returnMsg);
        }
    }
    @SuppressLint({"ResourceType", "WrongConstant"})
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
    String getResponse(){
        try {
            // Errors from getFingerprint are shown in its own dialog; deviceFingerprint then stays
            // empty, which fails the fingerprint check below.
            getFingerprint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String storageFingerprint="";
        String platformFingerprint="";
        try{
         mySecuritystore = new MainSecurestorage.SecureStorage(this, SecureStoragedeviceFingerprint);
            platformFingerprint = mySecuritystore.getFingerprint();
            storageFingerprint = mySecuritystore.getSecureDeviceFingerprint();
            storedpin = mySecuritystore.getStoredPin();
            // Any read or parse failure returns details_retrieval_error at once, leaving the
            // attempt count unchanged.
            storedpincount = Long.parseLong(mySecuritystore.getStoredPinCount());

        }catch (Exception e){
            return getString(R.string.details_retrieval_error);
        }

        String result;
        // An empty fingerprint matches nothing: it means the fingerprint could not be computed.
        if(!deviceFingerprint.equals("") && platformFingerprint.equals(deviceFingerprint) && storageFingerprint.equals(SecureStoragedeviceFingerprint)){
            // At the limit the entered PIN is not compared at all, so even the correct PIN gets
            // incorrect_pin.
            if(storedpincount>=4){
                result =getString(R.string.incorrect_pin);
            }
            else if(storedpin != null && MessageDigest.isEqual(
                    txtpin.getText().toString().getBytes(StandardCharsets.UTF_8),
                    storedpin.getBytes(StandardCharsets.UTF_8))){
                // Reached when MessageDigest.isEqual finds the UTF-8 bytes equal, which it checks
                // without stopping at the first differing byte. A success resets a nonzero count
                // to "0", so the limit counts only consecutive failures: two failures followed by
                // a match start again from zero.
                if (storedpincount>0){
                    mySecuritystore.updateAppPinCount("0",this);

                }
                result ="Successful";
            }
            else{
                // A wrong PIN raises the stored count, so a count of 3 becomes 4, and the limit
                // branch then refuses every later attempt.
                storedpincount=storedpincount+1;
                mySecuritystore.updateAppPinCount(Long.toString(storedpincount),this);
                result =getString(R.string.incorrect_pin);
            }
        }
        else{
            result =getString(R.string.missing_fingerprint);
        }
        return result;
    }
    /**
     * Computes one fingerprint with SALT and the Android ID and uses it for both fields. On an SDK
     * error the fields keep their empty defaults and a dialog names the error; codes outside -4400
     * to -4405 show nothing.
     */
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

    /**
     * Shows a modal message with an empty title and one OK button that only dismisses it.
     */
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

        // Create the AlertDialog object and show it
        AlertDialog alert=builder.create();
        alert.show();
        // The positive button is looked up only after show(), because that is when the dialog's
        // buttons exist, so the styling has to follow the show call.
        Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setBackgroundColor(Color.parseColor("#00CECE"));
        button.setTextColor(Color.parseColor("#FFFFFF"));
        alert.show();
    }

}
