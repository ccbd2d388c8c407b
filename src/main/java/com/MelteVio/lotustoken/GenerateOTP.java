/*
 * Generates a one-time password from values held in the secure store and hands it to the display
 * screen. A button calls generateOTP, which runs getResponse. getFingerprint computes the device
 * fingerprint with the Android ID included, and the secure store opened with it yields the stored
 * fingerprints, the static and dynamic vectors, the time shift and the counter. DigipassSDK then
 * produces the response, and the new dynamic vector and the raised counter are written back before
 * it is returned. The result is either the OTP or an error message, and the fingerprint fields are
 * cleared at the end of every call.
 */
package com.MelteVio.lotustoken;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyvevex.digipass.sdk.DigipassSDK;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKParams;

public class GenerateOTP extends AppCompatActivity {
    private static final String SALT = "DEVICE_BINDING_SALT_PLACEHOLDER";
    private static final String STORAGESALT = "STORAGE_BINDING_SALT_PLACEHOLDER";
    /**
     * Opened anew on each getResponse call, using the fingerprint computed in that call.
     */
    MainSecurestorage.SecureStorage mySecuritystore;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    Button the_otp;

    /**
     * Both vectors must be non-null after reading; otherwise details_retrieval_error is returned
     * and nothing is generated.
     */
    byte[] staticV = null;
    byte[] dynamicV = null;
    /**
     * Passed as null to generateResponseOnly; no password is collected on this screen.
     */
    String password=null;
    /**
     * Replaced by the stored time shift; when that cannot be read or parsed, no OTP is generated.
     */
    long clientServerTimeShift = -28;
    /**
     * Read from storage as text, raised by one per generation and written back, so a stored "7"
     * becomes "8".
     */
    long counter=0;
    String platformFingerprint="";
    String returnMsg="";
    String storageFingerprint="";
    String sno="";
    String deviceFingerprint="";
    String SecureStoragedeviceFingerprint="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generateotp);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

    }
    /**
     * Whatever getResponse returns, the OTP or an error message, goes into the "otp" extra. This
     * screen then finishes, so going back does not return to it.
     */
    public void generateOTP(View view) {
        final String otp=getResponse();
        Intent intent = new Intent(GenerateOTP.this, OTPDisplay.class);
        intent.putExtra("otp",otp);
        startActivity(intent);
        finish();
    }
    public void goToSettings(View view) {
        Intent intent = new Intent(this, Setting.class);
        startActivity(intent);
    }
    public void logOut(View view) {
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
    }

    String getResponse(){
        try{
            // getFingerprint shows its own dialog for SDK errors; this catch covers anything else.
            // In both cases deviceFingerprint stays empty, so the later check fails.
            getFingerprint();
        } catch (Exception e) {
            e.printStackTrace();
            returnMsg =getString(R.string.device_binding_error);
        }
        boolean detailsRead = false;
        try {
            // The store is opened with SecureStoragedeviceFingerprint, which getFingerprint sets
            // to the same value as deviceFingerprint.
            mySecuritystore = new MainSecurestorage.SecureStorage(this, SecureStoragedeviceFingerprint);
            platformFingerprint = mySecuritystore.getFingerprint();
            storageFingerprint = mySecuritystore.getSecureDeviceFingerprint();
            staticV = mySecuritystore.getStaticVector();
            dynamicV = mySecuritystore.getDynamicVector();
            // A non-numeric time shift or counter throws here, so detailsRead stays false even
            // when both vectors were read.
            clientServerTimeShift =  Long.parseLong(mySecuritystore.getTimeShift());
            counter= Long.parseLong(mySecuritystore.getCounter());
            detailsRead = staticV != null && dynamicV != null;
        } catch (Exception e) {
            returnMsg =getString(R.string.details_retrieval_error);
        }
        // Generation runs only when every stored value was read and both stored fingerprints equal
        // the freshly computed one, which must not be empty; otherwise a message is returned.
        if(!detailsRead){
            returnMsg =getString(R.string.details_retrieval_error);
        }else if(!deviceFingerprint.equals("") && platformFingerprint.equals(deviceFingerprint) && storageFingerprint.equals(SecureStoragedeviceFingerprint)) {
            GenerationResponse response=
                    DigipassSDK.generateResponseOnly(staticV, dynamicV, password, clientServerTimeShift,
                       1, platformFingerprint);

            // The new dynamic vector is stored before the counter is raised, and the response is
            // released only after both writes; until then the message says the token was not updated.
            returnMsg =getString(R.string.token_update_error);
            if(mySecuritystore.updateDynamicVector(response.getDynamicVector(),this) =="Successful"){
                counter=counter+1;
                if(mySecuritystore.updateCounter(Long.toString(counter),this) =="Successful"){
                    returnMsg =response.getResponse();
                }
            }


        }else{
            returnMsg =getString(R.string.missing_fingerprint);    }
        // Fingerprints are reset after every call, so a later call whose fingerprint computation
        // fails compares against the empty string and gets missing_fingerprint rather than reusing
        // an old value.
        platformFingerprint="";
        storageFingerprint="";
        sno="";
        deviceFingerprint="";
        SecureStoragedeviceFingerprint="";

        return returnMsg;
    }
    /**
     * Computes one fingerprint with SALT and the Android ID and copies it into both fields. On an
     * SDK error the fields keep their previous, usually empty, values and a dialog names the
     * error; codes outside -4400 to -4405 show nothing.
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
     * Shows a modal message with an empty title and one OK button whose listener does nothing, so
     * the button only dismisses the dialog.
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
