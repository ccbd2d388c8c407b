/*
 * Saves the first PIN. Once the two fields are checked, the device fingerprint opens the secure
 * storage and the PIN is written. The CREATE_PIN preference is then set, and Login is started in
 * place of this screen.
 */
package com.MelteVio.lotustoken;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * First PIN after activation: saves the new PIN in secure storage, marks CREATE_PIN done and opens
 * Login.
 */
public class Create_Pin extends SecureStorageScreen {
    EditText txtnewpin;
    EditText txtconfirmpin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pin);

        txtnewpin=findViewById(R.id.newpin);
        txtconfirmpin=findViewById(R.id.confirmpin);
    }

    public void createPin(View view){
        String newpin = txtnewpin.getText().toString();
        if(newpin.length() == 0 || txtconfirmpin.getText().toString().length() == 0){
            popUpAlert(getString(R.string.pin_fields_validation));
        }
        else if(!newpin.equals(txtconfirmpin.getText().toString())){
            popUpAlert(getString(R.string.pin_mismatch));
        }
        else{
            String result="";
            getFingerprint();
            try{
                mySecuritystore = new MainSecurestorage.SecureStorage(this, SecureStoragedeviceFingerprint);
                // Unlike Change_Pin, no current PIN is checked; the new PIN is written directly.
                result = mySecuritystore.updateAppPin(newpin, this);
            }catch (Exception e){
                // An exception leaves result empty, so the flow falls through to the
                // secure_storage_error alert below.
                e.printStackTrace();
            }
            if("Successful".equals(result)){
                SharedPreferences sharedPreferences = getSharedPreferences("CREATE_PIN", Context.MODE_PRIVATE);
                // isCreatePin is set to "0" only after the store reports success;
                // TokenResetActivity clears this whole preference file.
                sharedPreferences.edit().putString("isCreatePin", "0").apply();
                startActivity(new Intent(this, Login.class));
                // finish removes this screen, so Back from Login does not return to it.
                finish();
            }
            else{
                popUpAlert(getString(R.string.secure_storage_error));
            }
        }
    }
}
