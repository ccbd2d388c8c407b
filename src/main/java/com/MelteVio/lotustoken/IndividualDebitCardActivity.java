package com.MelteVio.lotustoken;

import android.content.Intent;

/**
 * Activation of an individual customer with a debit card: the form and flow of
 * BusinessDebitCardActivity; system back returns to the individual's method choice.
 */
public class IndividualDebitCardActivity extends BusinessDebitCardActivity {
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(this, SelectIndividualActivationMethodActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }
}
