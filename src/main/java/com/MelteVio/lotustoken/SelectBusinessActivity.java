/*
 * Asks a business customer whether to enroll or re-enroll. Enrollment leads to
 * SelectBusinessActivationMethodActivity, and re-enrollment goes straight to
 * BusinessReactReauthCodeActivity, with the fade animations on each move.
 */
package com.MelteVio.lotustoken;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class SelectBusinessActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_business);
    }
    @Override
    public void onBackPressed(){
        // Back finishes this screen, then opens SelectCustomerTypeActivity, the same screen goBack
        // opens.
        super.onBackPressed(); startActivity(new Intent(this, SelectCustomerTypeActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
    public void ProceedToEnrollment(View view) { startActivity(new Intent(this, SelectBusinessActivationMethodActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
    public void proceedToReEnrollment(View view) { startActivity(new Intent(this, BusinessReactReauthCodeActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
    public void goBack(View view) { startActivity(new Intent(this, SelectCustomerTypeActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
}
