/*
 * Covers what a new install sees with no stored token: the splash screen's routing, the
 * customer-type and method screens' navigation, the forms' refusals of empty or short fields, and
 * ExpiryDateWatcher's formatting. Navigation is checked through the started intents with
 * assertOpened. A screen is built from an intent only when the next step needs it. refuses presses
 * Activate and expects an alert, a closed loading dialog and no next screen.
 */
package com.MelteVio.lotustoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.MelteVio.lotustoken.Screens.click;
import static com.MelteVio.lotustoken.Screens.type;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The first screens of a new install: splash routing, the customer-type and method choices, the
 * activation forms' field checks and the card expiry formatting.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {

    @Test
    public void newInstallGoesFromSplashToCustomerType() throws Exception {
        // setup() runs the splash screen up to resume, so its delayed view change and routing
        // thread have both started.
        Flashscreen splash = Robolectric.buildActivity(Flashscreen.class).setup().get();
        View ll1 = splash.findViewById(R.id.ll1);
        // ll1 starts hidden and becomes visible after two seconds of looper time.
        assertEquals(View.INVISIBLE, ll1.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, ll1.getVisibility());
        // The routing thread sleeps two real seconds before it starts the next screen.
        Intent next = null;
        // The routing thread runs in real time, so up to 200 rounds of 50 ms, about ten seconds,
        // are allowed for it.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).peekNextStartedActivity();
        }
        assertOpened(SelectCustomerTypeActivity.class, next);
    }

    @Test
    public void businessCustomerReachesEveryActivationForm() {
        SelectCustomerTypeActivity type = Robolectric.buildActivity(SelectCustomerTypeActivity.class).setup().get();
        assertOpened(SelectIndividualActivationMethodActivity.class, click(type, R.string.btn_individual));
        Intent toMethod = click(type, R.string.btn_business);
        assertOpened(SelectBusinessActivationMethodActivity.class, toMethod);

        SelectBusinessActivationMethodActivity method =
                Robolectric.buildActivity(SelectBusinessActivationMethodActivity.class, toMethod).setup().get();
        assertOpened(BusinessHardTokenActivity.class, click(method, R.string.btn_hard_token));
        Intent toCard = click(method, R.string.btn_debit_card);
        assertOpened(BusinessDebitCardActivity.class, toCard);
        Intent toSelectBusiness = click(method, R.string.btn_back);
        assertOpened(SelectBusinessActivity.class, toSelectBusiness);

        // In Branch starts no screen; it shows a popup whose buttons do the routing.
        click(method, R.string.btn_in_branch);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // New user leads to the in-branch enrolment form.
        content.findViewById(R.id.newUser).performClick();
        assertOpened(BusinesInBranchActivity.class, shadowOf(method).getNextStartedActivity());
        // Existing user leads to the reactivation form.
        content.findViewById(R.id.existingUser).performClick();
        assertOpened(BusinessReactReauthCodeActivity.class, shadowOf(method).getNextStartedActivity());
        // The close button must dismiss the popup.
        content.findViewById(R.id.closebuton).performClick();
        assertFalse(popup.isShowing());

        // The screen is built from the Back intent, and its buttons lead to new enrolment or
        // re-enrolment.
        SelectBusinessActivity business =
                Robolectric.buildActivity(SelectBusinessActivity.class, toSelectBusiness).setup().get();
        assertOpened(SelectBusinessActivationMethodActivity.class, click(business, R.string.btn_new_enrolment));
        assertOpened(BusinessReactReauthCodeActivity.class, click(business, R.string.btn_re_enrolment));

        // The card form reached from the method screen must have its expiry field.
        BusinessDebitCardActivity form = Robolectric.buildActivity(BusinessDebitCardActivity.class, toCard).setup().get();
        assertNotNull(form.findViewById(R.id.expirydate));
    }

    @Test
    public void formsRefuseEmptyOrShortFieldsBeforeAnyRequest() {
        // Granted so the forms get as far as their field checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The debit card form's empty ID is checked in ActivationRoutesTest.
        refuses(Robolectric.buildActivity(BusinessReactReauthCodeActivity.class).setup().get(),
                "Account number must contain 10 digits");
        // On the empty hard-token form, the user ID is the first thing reported.
        BusinessHardTokenActivity hardToken = Robolectric.buildActivity(BusinessHardTokenActivity.class).setup().get();
        refuses(hardToken, "Internet Banking ID must be provided");
        // A short account number, every other field filled in.
        type(hardToken, R.id.internetbankingid, "user1");
        type(hardToken, R.id.corporateid, "corp1");
        type(hardToken, R.id.internetbankingpassword, "secret");
        type(hardToken, R.id.otptxt, "123456");
        // Five digits against the ten required, with every other field filled so that this is the
        // only fault.
        type(hardToken, R.id.accountnum, "12345");
        refuses(hardToken, "Account number must contain 10 digits");
    }

    @Test
    public void expiryWatcherKeepsMonthSlashYear() {
        EditText expiry = new EditText(RuntimeEnvironment.getApplication());
        expiry.addTextChangedListener(new ExpiryDateWatcher());
        // Characters are appended one at a time so the watcher sees each change, as it would while
        // a user types.
        for (char c : "12259".toCharArray()) {
            expiry.append(String.valueOf(c));
        }
        // The slash goes in after the month, and the fifth typed digit is dropped because the
        // field holds only month and two-digit year.
        assertEquals("12/25", expiry.getText().toString());
        Editable text = expiry.getText();
        // Deleting the last year digit leaves the slash in place.
        text.delete(text.length() - 1, text.length());
        assertEquals("12/2", text.toString());
        // Deleting the other year digit also removes the slash.
        text.delete(text.length() - 1, text.length());
        assertEquals("12", text.toString());
        // Text set in one go is formatted too, so "0127" becomes "01/27".
        expiry.setText("0127");
        assertEquals("01/27", expiry.getText().toString());
    }

    /** Presses the form's Activate button and checks the alert and that the loading dialog closed. */
    private static void refuses(Activity form, String message) {
        click(form, R.string.btn_activate);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(alert).getMessage().toString());
        // Only loading dialogs are checked; the alert itself stays open.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog) {
                assertFalse(shown.isShowing());
            }
        }
        // No next screen may have started, so no request led anywhere.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /**
     * The message names the expected screen when nothing was started at all.
     */
    private static void assertOpened(Class<?> screen, Intent intent) {
        assertNotNull("nothing opened, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }
}
