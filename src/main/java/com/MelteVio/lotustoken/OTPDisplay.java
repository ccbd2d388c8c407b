/*
 * Shows a one-time password, times it out after 60 seconds, and generates a fresh one on request.
 * The countdown starts when the activity object is created. When it ends while the "LoginState"
 * status is "loggedin", the user goes back to GenerateOTP. A generation request clears the display
 * and waits one second on the main handler. getResponse then computes the device fingerprint,
 * opens the secure store with it, checks the stored fingerprints, generates the response, and
 * saves the new dynamic vector and counter before the OTP is shown. Leaving by back or goBack
 * marks the status "loggedout" and cancels the timer.
 */
package com.MelteVio.lotustoken;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvevex.digipass.sdk.DigipassSDK;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKParams;

public class OTPDisplay extends AppCompatActivity {
    TextView myotp;
    Button copy;
    Button the_otp;
    private static final String SALT = "DEVICE_BINDING_SALT_PLACEHOLDER";
    private static final String STORAGESALT = "STORAGE_SALT_PLACEHOLDER";
    byte[] staticV = null;
    byte[] dynamicV = null;
    String password = null;
    String platformFingerprint = "";
    String returnMsg = "";
    String storageFingerprint = "";
    String sno = "";
    String deviceFingerprint = "";
    /**
     * getFingerprint sets this to the same value as deviceFingerprint. It is used as the key that
     * opens the secure store and is compared with the fingerprint saved inside it.
     */
    String SecureStoragedeviceFingerprint = "";
    /**
     * These defaults are replaced in getResponse. If a stored value fails to parse, no OTP is
     * generated.
     */
    long clientServerTimeShift = -35;
    /**
     * The counter read from the store. Each successful generation saves it plus one; for example,
     * 41 is written back as "42".
     */
    long counter = 0;
    TextView txtCountTime;
    MainSecurestorage.SecureStorage mySecuritystore;
    /** Runs the delayed generation of delayOtpShow; onDestroy removes what is still pending. */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Started during field initialization, before onCreate, and restarted by every generation:
     * 60000 ms in total, with a tick every 1000 ms.
     */
    CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {

        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left; for example, 59000 ms shows "59s".
            txtCountTime.setText( (millisUntilFinished / 1000)+ "s" );
        }

        public void onFinish() {
            SharedPreferences myloginStatus = getSharedPreferences("LoginState", MODE_PRIVATE);
            String loginStatus = myloginStatus.getString("Status", "");
            // Only the "loggedin" status leads back to GenerateOTP. onBackPressed and goBack set
            // "loggedout", and the other states leave the screen as it is.
            if("loggedin".equals(loginStatus)) {
                displayExpiredToastMsg();
                Intent myIntent = new Intent(OTPDisplay.this, GenerateOTP.class);
                startActivity(myIntent);
                finish();
            }
            else if ("loggedinnew".equals(loginStatus)) {
            }
            else if("loggedout".equals(loginStatus)){
            }
        }
    }.start();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpdisplay);
        myotp = findViewById(R.id.txtotp);
        txtCountTime = findViewById(R.id.txtcounttime);
        Intent intent = getIntent();
        // An OTP passed by the starting intent is shown as is; without that extra, this method
        // sets no text.
        if (intent.hasExtra("otp")) {
            String otp = intent.getStringExtra("otp");
            myotp.setText(otp);}
        // Called directly so the label reads "60s" at once instead of waiting for the timer's
        // first callback.
        countDownTimer.onTick(60000);
        SharedPreferences myloginStatus = getSharedPreferences("LoginState", MODE_PRIVATE);
        SharedPreferences.Editor editor = myloginStatus.edit();
        // Marks the session "loggedin", the one status for which the timer's finish returns to
        // GenerateOTP.
        editor.putString("Status", "loggedin");
        editor.apply();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from starting GenerateOTP after this activity is gone.
        countDownTimer.cancel();
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        countDownTimer.cancel();
        finish();
        SharedPreferences myloginStatus = getSharedPreferences("LoginState", MODE_PRIVATE);
        SharedPreferences.Editor editor = myloginStatus.edit();
        editor.putString("Status", "loggedout");
        editor.apply();
    }


    public void delayOtpShow(View view) {
        // Clears the old OTP at once, so the one-second wait shows an empty field rather than a
        // stale code.
        myotp.setText("");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                generateOTP();
            }
        }, 1000);
    }

    public void generateOTP() {
        String theOTP = getResponse();
        myotp.setText(theOTP);
        // Cancel then start resets the countdown to a full 60 seconds for the new text, even when
        // getResponse returned an error message.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    public void copyOTP(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies whatever the field shows, which can be an error message when generation failed.
        ClipData clip = ClipData.newPlainText("label", myotp.getText().toString());
        clipboard.setPrimaryClip(clip);
        String msg = getString(R.string.lbl_copy_otp);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void displayExpiredToastMsg() {

        String expiredMsg = getString(R.string.lbl_expired_otp);
        Toast.makeText(this, expiredMsg, Toast.LENGTH_LONG).show();
    }

    String getResponse() {
        //Get the fingerprint
        try {
            // Fills deviceFingerprint and SecureStoragedeviceFingerprint. On a binding failure
            // both stay "", since they start empty and this method clears them again at its end.
            getFingerprint();
        } catch (Exception e) {
            e.printStackTrace();
            returnMsg = getString(R.string.device_binding_error);
        }
        //Retrieve your details
        boolean detailsRead = false;
        try {
            // Opens the store with the fingerprint just computed. A failure here, or in either
            // parse below, leaves detailsRead false.
            mySecuritystore = new MainSecurestorage.SecureStorage(this, SecureStoragedeviceFingerprint);
            platformFingerprint = mySecuritystore.getFingerprint();
            storageFingerprint = mySecuritystore.getSecureDeviceFingerprint();
            staticV = mySecuritystore.getStaticVector();
            dynamicV = mySecuritystore.getDynamicVector();
            // Long.parseLong throws on "" or non-numeric text, which is what a failed getter
            // returns. The catch then keeps detailsRead false.
            clientServerTimeShift = Long.parseLong(mySecuritystore.getTimeShift());
            counter = Long.parseLong(mySecuritystore.getCounter());
            // Set last, so it is true only when every read and parse above succeeded and both
            // vectors are non-null.
            detailsRead = staticV != null && dynamicV != null;
        } catch (Exception e) {
            returnMsg = getString(R.string.details_retrieval_error);
        }
        //Compare the two fingerprints, only after every stored value was read; an empty one matches nothing
        if (!detailsRead) {
            returnMsg = getString(R.string.details_retrieval_error);
        } else if (!deviceFingerprint.equals("") && platformFingerprint.equals(deviceFingerprint) && storageFingerprint.equals(SecureStoragedeviceFingerprint)) {
            // Reached only with a non-empty device fingerprint that equals the saved device
            // fingerprint, and a saved storage fingerprint that equals the key that opened the
            // store. The call passes null as the password, 1 as the fifth argument and the stored
            // fingerprint last. Its result carries both the OTP and a new dynamic vector.
            GenerationResponse generateResponse = DigipassSDK.generateResponseOnly(staticV, dynamicV, password, clientServerTimeShift, 1, platformFingerprint);
            //Save the updated Dynamic Vector; the OTP is shown only once both writes succeed
            returnMsg = getString(R.string.token_update_error);
            String yourUpdateDynamicVectorMessage = mySecuritystore.updateDynamicVector(generateResponse.getDynamicVector(),this);
            // Both sides are the same interned "Successful" literal, so the reference comparison
            // holds exactly when the update reported success.
            if ((yourUpdateDynamicVectorMessage == "Successful")) {
                // The counter rises only after the new vector is saved; for example, a stored "41"
                // is written back as "42".
                counter = counter + 1;
                String yourUpdateCounterMessage = mySecuritystore.updateCounter(Long.toString(counter), this);
                if ((yourUpdateCounterMessage == "Successful")) {
                    returnMsg = generateResponse.getResponse();
                }
            }
        }
        else {
            returnMsg = getString(R.string.missing_fingerprint);
        }
        // The fingerprints are cleared after every call, whichever branch ran, so each generation
        // computes and reads them again.
        platformFingerprint = "";
        storageFingerprint = "";
        sno = "";
        deviceFingerprint = "";
        SecureStoragedeviceFingerprint = "";
        return returnMsg;
    }
    /**
     * Unlike onBackPressed, this starts GenerateOTP before finishing. Both set "loggedout" and
     * cancel the timer.
     */
    public void goBack(View view) { startActivity(new Intent(OTPDisplay.this, GenerateOTP.class)); finish();
        SharedPreferences myloginStatus = getSharedPreferences("LoginState", MODE_PRIVATE);
        SharedPreferences.Editor editor = myloginStatus.edit();
        editor.putString("Status", "loggedout");
        editor.apply();
        countDownTimer.cancel(); }

    private void getFingerprint() {
        // Get Device Finger print
        try {
            DeviceBindingSDKParams deviceBindingSDKParams = new DeviceBindingSDKParams(SALT, this);
            deviceBindingSDKParams.useAndroidId(true);
            deviceFingerprint = DeviceBindingSDK.getFingerprint(deviceBindingSDKParams);
            SecureStoragedeviceFingerprint = deviceFingerprint;
        } catch (DeviceBindingSDKException e) {
            // Each listed error code gets a dialog with a short reason. Any other code shows
            // nothing, and the fingerprints stay empty.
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
                default:
                    break;
            }

        }
    }

    void popUpAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        SpannableStringBuilder title = new SpannableStringBuilder("");
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
        // The span covers the empty range 0 to 0 of an empty title, so the dialog title shows no
        // text.
        title.setSpan(foregroundColorSpan, 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //You don't have to do anything here if you just want it dismissed when clicked
                    }
                });

        // Create and show the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
        // The button is fetched after the first show(), because an AlertDialog creates its buttons
        // only when it is shown.
        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setBackgroundColor(Color.parseColor("#1E0089"));
        positiveButton.setTextColor(Color.parseColor("#FFFFFF"));
        dialog.show();
    }

}
