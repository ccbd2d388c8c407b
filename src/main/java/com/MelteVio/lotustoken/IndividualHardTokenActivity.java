package com.MelteVio.lotustoken;

import android.content.Intent;

/**
 * Activation of an individual customer with a hard token: the form and flow of
 * BusinessHardTokenActivity; system back returns to the individual's method choice.
 */
public class IndividualHardTokenActivity extends BusinessHardTokenActivity {
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(this, SelectIndividualActivationMethodActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }
}
