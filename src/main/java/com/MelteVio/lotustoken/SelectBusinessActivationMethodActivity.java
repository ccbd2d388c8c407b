/*
 * Lets a business customer choose how to activate: hard token, debit card, or in branch. The
 * hard-token, debit-card and popup buttons call the methods that take a View. The in-branch choice
 * opens a popup whose buttons lead to BusinesInBranchActivity for a new user or
 * BusinessReactReauthCodeActivity for an existing one. Every move between screens uses the same
 * fade-in and fade-out animations.
 */
package com.MelteVio.lotustoken;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

public class SelectBusinessActivationMethodActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_business_activation_method);
    }
    @Override
    public void onBackPressed(){
        // super.onBackPressed finishes this screen first, then SelectCustomerTypeActivity is
        // started. Back therefore lands there rather than on whatever launched this activity.
        super.onBackPressed(); startActivity(new Intent(this, SelectCustomerTypeActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
    /**
     * Takes no View; it is called from the popup's new-user button, as ProceedForInBranchReact is
     * from the existing-user button.
     */
    public void ProceedForInBranch(){
        startActivity(new Intent(this, BusinesInBranchActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
    public void ProceedForInBranchReact(){
        startActivity(new Intent(this, BusinessReactReauthCodeActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
    public void proceedToHardToken(View view) { startActivity(new Intent(this, BusinessHardTokenActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
    public void proceedToDebitCard(View view) { startActivity(new Intent(this, BusinessDebitCardActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }
    /**
     * Opens SelectBusinessActivity, while the back key opens SelectCustomerTypeActivity.
     */
    public void goBack(View view) { startActivity(new Intent(this, SelectBusinessActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out); }

    public void showPopUp(View view) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.custompop, null);
        // The final true makes the popup focusable, so it takes input ahead of the screen beneath
        // it.
        final PopupWindow popupWindow = new PopupWindow(popupView,LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,true);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        ImageButton closeButton = popupView.findViewById(R.id.closebuton);
        Button newUserBtn = popupView.findViewById(R.id.newUser);
        Button existingUserBtn = popupView.findViewById(R.id.existingUser);
        // The popup stays open after either choice; only the close button dismisses it.
        newUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProceedForInBranch();
            }
        });
        existingUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProceedForInBranchReact();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        popupWindow.dismiss();
        }
        });
        // Returning true consumes touches on the popup's own background so they go no further. The
        // buttons inside still get their clicks.
        popupView.setOnTouchListener(new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // i'm disabling the touch event
        return true;
    }
});
    }
}
