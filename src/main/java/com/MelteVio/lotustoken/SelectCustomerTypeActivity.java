/*
 * The first activation step: an individual customer goes to
 * SelectIndividualActivationMethodActivity and a business customer to
 * SelectBusinessActivationMethodActivity, each with fade animations.
 */
package com.MelteVio.lotustoken;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class SelectCustomerTypeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_customer_type);
    }

    public void proceedToIndividualUser(View view) { startActivity(new Intent(this, SelectIndividualActivationMethodActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
    /**
     * Goes straight to the activation-method screen, bypassing the enroll or re-enroll choice in
     * SelectBusinessActivity.
     */
    public void proceedToBusiness(View view) { startActivity(new Intent(this, SelectBusinessActivationMethodActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
}
