/*
 * Reads the serial number and user ID from the secure storage and shows them. The storage is
 * opened with the device fingerprint as soon as the screen is created.
 */
package com.MelteVio.lotustoken;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the token's serial number and the user ID it was activated for.
 */
public class Token_details extends SecureStorageScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_details);

        getFingerprint();
        try{
            mySecuritystore = new MainSecurestorage.SecureStorage(this, SecureStoragedeviceFingerprint);
            ((TextView)findViewById(R.id.txtsno)).setText(mySecuritystore.getSno());
            ((TextView)findViewById(R.id.txtuserid)).setText(mySecuritystore.getUserID());
        }catch (Exception e){
            // Any failure while opening or reading shows a single alert; a value already set stays
            // on screen.
            popUpAlert(getString(R.string.details_retrieval_error));
        }
    }
}
