package com.MelteVio.lotustoken;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown once an activation screen has stored the token; the user goes on to create a PIN.
 */
public class Success extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);
    }

    public void proceedToCreatePin(View view) {
        startActivity(new Intent(this, Create_Pin.class));
        finish();
    }
}
