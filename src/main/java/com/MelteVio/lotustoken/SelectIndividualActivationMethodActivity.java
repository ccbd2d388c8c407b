package com.MelteVio.lotustoken;

import android.content.Intent;
import android.view.View;

/**
 * Lets an individual customer choose an activation route. The screen, its in-branch popup and its
 * system back are the business one's; only the screens it opens differ.
 */
public class SelectIndividualActivationMethodActivity extends SelectBusinessActivationMethodActivity {
    /**
     * Reached from the popup's new-user button; existing users go to the reactivation screen as
     * business users do.
     */
    @Override
    public void ProceedForInBranch(){
        startActivity(new Intent(this, IndividualInBranchActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
    @Override
    public void proceedToHardToken(View view) { startActivity(new Intent(this, IndividualHardTokenActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
    @Override
    public void proceedToDebitCard(View view) { startActivity(new Intent(this, IndividualDebitCardActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
    @Override
    public void goBack(View view) { startActivity(new Intent(this, SelectCustomerTypeActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
}
