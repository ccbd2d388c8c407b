/*
 * Shows the launch screen and picks the first screen to open. onCreate fades in the logo, reveals
 * the ll1 layout after two seconds and turns an "Activated" flag in the ACTIVATION_STATUS2
 * preferences into a displaypage value of "1". updateUI then starts a worker thread that waits two
 * seconds and routes on displaypage. On the activated path the thread computes two device
 * fingerprints, opens the secure store with the storage one, reads the failed PIN count and opens
 * Login or Create_Pin; otherwise it opens SelectCustomerTypeActivity. returnMsg collects error
 * text from each step but is not shown by this class.
 */
package com.MelteVio.lotustoken;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK;

public class Flashscreen extends AppCompatActivity {

    private final int SPLASH_DISPLAY_LENGTH = 10000;
    private static final String TAG = "Flashscreen";
    private static final String SALT = "DEVICE_BINDING_SALT_PLACEHOLDER";
    private static final String STORAGESALT = "STORAGE_BINDING_SALT_PLACEHOLDER";
    private ImageView imgLogo;
    private SecureStorageSDK secureStorage;
    /**
     * Opened on each routing run with the STORAGESALT fingerprint, so it depends on the
     * fingerprint computed just before it.
     */
    MainSecurestorage.SecureStorage mySecuritystore;
    /**
     * Set from preferences before the worker starts; the worker compares it to "1" to choose
     * between the PIN screens and customer type selection.
     */
    String displaypage="";
    TextView df;
    String returnMsg="";
    String platformFingerprint="";
    String storageFingerprint="";
    String sno="";
    String deviceFingerprint="";
    String SecureStoragedeviceFingerprint="";
    /**
     * Failed PIN entries read from secure storage; stays 0 when the read or parse throws, so a
     * storage failure still leads on to the PIN screens.
     */
    long storedpincount=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashscreen);

        final LinearLayout ll1=findViewById(R.id.ll1);
        imgLogo =  findViewById(R.id.lotusimg);
        Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_fade_in);
        imgLogo.startAnimation(fadeIn);  // start animation

        // Only the exact string "Activated" counts; a missing key yields the empty default and
        // leaves displaypage empty.
        SharedPreferences sharedPreferences = getSharedPreferences("ACTIVATION_STATUS2", Context.MODE_PRIVATE);
        String storedvalue = sharedPreferences.getString("Status", "");
        if("Activated".equals(storedvalue)){
            displaypage="1";
        }
        // Runs on the main thread after 2000 ms, separately from the worker thread, which also
        // sleeps 2000 ms before navigating.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                ll1.setVisibility(View.VISIBLE);
            }
        }, 2000);

        // Called last, after displaypage has been set from preferences, because the worker reads
        // it.
        updateUI();

    }
    void updateUI() {
        try {
            Thread thread = new Thread() {
                @SuppressLint("ResourceType")
                @Override
                public void run() {
                    try {
                        // The routing sits in the finally block, so it still runs if this sleep is
                        // interrupted.
                        sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        returnMsg =getString(R.string.details_retrieval_error);
                    } finally {
                            if (displaypage.trim() == "1") {

                                try {
                                    // Two fingerprints with different salts; only the STORAGESALT
                                    // one is passed to the secure store below. If this throws,
                                    // both keep their empty defaults and returnMsg gets the device
                                    // binding error.
                                    deviceFingerprint = DeviceBindingSDK.getDeviceFingerprint(SALT, Flashscreen.this);
                                    SecureStoragedeviceFingerprint = DeviceBindingSDK.getDeviceFingerprint(STORAGESALT, Flashscreen.this);
                                } catch (DeviceBindingSDKException e) {
                                    // An error occurred during fingerprint computation
                                    e.printStackTrace();
                                    returnMsg =getString(R.string.device_binding_error);
                                }
                                try {
                                    // Any failure here, including a non-numeric stored count,
                                    // leaves storedpincount at 0 and records
                                    // details_retrieval_error.
                                    mySecuritystore = new MainSecurestorage.SecureStorage(Flashscreen.this, SecureStoragedeviceFingerprint);
                                    platformFingerprint = mySecuritystore.getFingerprint();
                                    storageFingerprint = mySecuritystore.getSecureDeviceFingerprint();
                                    storedpincount = Long.parseLong(mySecuritystore.getStoredPinCount());
                                }catch (Exception e) {
                                    returnMsg =getString(R.string.details_retrieval_error);
                                }
                                // With four or more failed attempts neither PIN screen is started
                                // and the worker ends, so the app stays on this screen.
                                if(storedpincount<4){
                                    SharedPreferences sharedPreferences= getSharedPreferences("CREATE_PIN", Context.MODE_PRIVATE);
                                    String storedcreatePin = sharedPreferences.getString("isCreatePin", "");
                                    // Only the value "0" leads to Login; any other value,
                                    // including the empty default for a missing key, opens
                                    // Create_Pin.
                                    if ("0".equals(storedcreatePin)) {
                                        Intent intent = new Intent(Flashscreen.this, Login.class);
                                        startActivity(intent);
                                        finish();
                                    }else{

                                        Intent intent = new Intent(Flashscreen.this, Create_Pin.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }

                            } else {
                                // Without the activation flag the user goes to customer type
                                // selection.
                                final Intent intent = new Intent(Flashscreen.this, SelectCustomerTypeActivity.class);
                                startActivity(intent);
                                finish();
                            }

                    }
                }
            };
            thread.start();

        }catch (Exception e){
            e.toString();
            returnMsg =getString(R.string.details_retrieval_error);
        }
    }
}
