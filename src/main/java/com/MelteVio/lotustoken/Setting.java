package com.MelteVio.lotustoken;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings reached from GenerateOTP: change the PIN, view the token's details, or reset the token.
 */
public class Setting extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }

    public void goToChangePin(View view) { startActivity(new Intent(this, Change_Pin.class)); }
    public void goToTokenDetails(View view) { startActivity(new Intent(this, Token_details.class)); }
    public void goToTokenReset(View view) { startActivity(new Intent(this, TokenResetActivity.class)); }
}
