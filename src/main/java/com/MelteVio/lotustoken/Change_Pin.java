/*
 * Changes the app PIN in two stages. First the three fields are checked on the screen. Then the
 * device fingerprint opens the secure storage, and the new PIN is written only when the current
 * PIN equals the stored one. Success closes the screen with a toast; every other outcome keeps the
 * screen open and shows an alert.
 */
package com.MelteVio.lotustoken;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Replaces the stored PIN once the current PIN matches the one in secure storage.
 */
public class Change_Pin extends SecureStorageScreen {
    EditText txtcurrentpin;
    EditText txtnewpin;
    EditText txtconfirmpin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        txtcurrentpin=findViewById(R.id.currentpin);
        txtnewpin=findViewById(R.id.newpin);
        txtconfirmpin=findViewById(R.id.confirmpin);
    }

    public void changePin(View view){
        String newpin = txtnewpin.getText().toString();
        // All three fields must be non-empty before new and confirm are compared, so two empty
        // fields can never pass as a match.
        if(txtcurrentpin.getText().toString().length() == 0 || newpin.length() == 0
                || txtconfirmpin.getText().toString().length() == 0){
            popUpAlert(getString(R.string.pin_fields_validation));
        }
        else if(!newpin.equals(txtconfirmpin.getText().toString())){
            popUpAlert(getString(R.string.pin_mismatch));
        }
        else{
            String storedpin="";
            String result="";
            // Fills SecureStoragedeviceFingerprint, which the storage constructor below needs; on
            // an SDK error this shows its own alert and the field keeps its previous value.
            getFingerprint();
            try{
                mySecuritystore = new MainSecurestorage.SecureStorage(this, SecureStoragedeviceFingerprint);
                storedpin = mySecuritystore.getStoredPin();
                if(txtcurrentpin.getText().toString().equals(storedpin)){
                    result = mySecuritystore.updateAppPin(newpin, this);
                }
                else{
                    result = getString(R.string.incorrect_pin);
                }
            }catch (Exception e){
                result = getString(R.string.details_retrieval_error);
            }
            // result is updateAppPin's own message, incorrect_pin or details_retrieval_error, and
            // only the exact string "Successful" counts as success; any other text becomes the
            // alert message.
            if("Successful".equals(result)){
                Toast.makeText(this, getString(R.string.pin_changed), Toast.LENGTH_LONG).show();
                finish();
            }
            else{
                popUpAlert(result);
            }
        }
    }
}
