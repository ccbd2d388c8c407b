package com.MelteVio.lotustoken;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK;

/**
 * Removes the token from this device once the PIN is confirmed: deletes the secure storage, clears
 * the activation and PIN-creation status and starts again at customer-type selection.
 */
public class TokenResetActivity extends SecureStorageScreen {
    EditText txtpin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_reset);

        txtpin=findViewById(R.id.pin);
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
}
