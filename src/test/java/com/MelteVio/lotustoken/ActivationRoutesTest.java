/*
 * Drives every activation form end to end in Robolectric against ActivationServer, which
 * startServer launches once for the class and stopServer shuts down afterwards. Each route builds
 * its form with form(), which types view ID and text pairs through Screens.type, and then calls
 * initiateActivationProcess directly. await then idles the main looper until the form either
 * starts its next screen or shows an alert. assertActivated follows the stored token through
 * Login, GenerateOTP and OTPDisplay, while assertRefused and assertNotActivated check the alert
 * text and that no activation status was written. The last test posts straight to the server to
 * pin down the refusals the screens show.
 */
package com.MelteVio.lotustoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * Every activation route through its real form and the running activation server stand-in (customers as in
 * stubs/activation-server/customers.txt), then the server's refusals the screens rest on. Conscrypt is off so
 * that the JDK's own TLS talks to the stand-in on every platform.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivationRoutesTest {
    // user ID, password, corporate ID, account, card last four, card PIN, expiry as typed, hard-token secret, code
    private static final String[] BUSINESS = {"adaeze.okafor", "Lotus#2024", "CORP1001", "0123456789", "4821", "1357",
            "0927", "3132333435363738393031323334353637383930", "48213579"};
    /**
     * Same field order as BUSINESS; only the in-branch business route uses it, and index 8 is the
     * code it types.
     */
    private static final String[] NEW_BUSINESS = {"bola.james", "Sunrise55", "CORP2002", "1029384756", "7310", "2468",
            "0328", "0A1B2C3D4E5F60718293A4B5C6D7E8F901234567", "73102468"};
    /**
     * The corporate ID is a single dash, and the helpers type it into the corporate ID field like
     * any other value.
     */
    private static final String[] INDIVIDUAL = {"chidi.eze", "Harbour!9", "-", "5566778899", "1994", "8080",
            "1226", "FEDCBA9876543210FEDCBA9876543210FEDCBA98", "19948080"};

    /**
     * One server serves the whole class, so every test that reaches the network depends on this
     * having run first.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ActivationServer.start();
    }

    @AfterClass
    public static void stopServer() {
        ActivationServer.stop();
    }

    /**
     * Granted before each test, because Robolectric gives each test a fresh application.
     */
    @Before
    public void grantPhoneState() {
        // The permission goes to the application, so every form built later in the test sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void businessDebitCard() throws Exception {
        // A correct card route must end on Success with a token that Login and GenerateOTP can
        // open.
        assertActivated(card(BusinessDebitCardActivity.class, BUSINESS));
    }

    @Test
    public void businessHardToken() throws Exception {
        // The OTP is computed from the clock when the test runs, so it matches only if the server
        // uses the same time step.
        assertActivated(hardToken(BusinessHardTokenActivity.class, BUSINESS, otpNow(BUSINESS)));
    }

    @Test
    public void businessReactivation() throws Exception {
        // Reactivation goes by code; afterwards Token_details must show the user ID stored by that
        // activation.
        assertActivated(code(BusinessReactReauthCodeActivity.class, BUSINESS, BUSINESS[8]));
        Token_details details = Robolectric.buildActivity(Token_details.class).setup().get();
        assertEquals(BUSINESS[0], ((TextView) details.findViewById(R.id.txtuserid)).getText().toString());
    }

    @Test
    public void businessInBranch() throws Exception {
        // Uses a separate customer, so this in-branch route does not share account data with the
        // BUSINESS routes.
        assertActivated(code(BusinesInBranchActivity.class, NEW_BUSINESS, NEW_BUSINESS[8]));
    }

    @Test
    public void individualInBranch() throws Exception {
        assertActivated(code(IndividualInBranchActivity.class, INDIVIDUAL, INDIVIDUAL[8]));
    }

    @Test
    public void individualHardToken() throws Exception {
        assertActivated(hardToken(IndividualHardTokenActivity.class, INDIVIDUAL, otpNow(INDIVIDUAL)));
    }

    @Test
    public void individualDebitCard() throws Exception {
        assertActivated(card(IndividualDebitCardActivity.class, INDIVIDUAL));
    }

    @Test
    public void wrongDetailsEndInTheServersMessageWithNothingStored() throws Exception {
        // Clones keep the shared customer arrays unchanged for the other tests in this class.
        String[] wrongCard = BUSINESS.clone();
        // Index 5 is the card PIN, so only the PIN is wrong here.
        wrongCard[5] = "9999";
        assertRefused(card(BusinessDebitCardActivity.class, wrongCard), "Wrong card details");
        String[] stranger = BUSINESS.clone();
        stranger[0] = "nobody";
        // The OTP is BUSINESS's own, so the only wrong value is the user ID.
        assertRefused(hardToken(BusinessHardTokenActivity.class, stranger, otpNow(BUSINESS)), "Unknown user");
        assertRefused(code(IndividualInBranchActivity.class, INDIVIDUAL, "11111111"), "Wrong activation code");
        String[] empty = BUSINESS.clone();
        empty[0] = "";
        // An empty user ID yields the form's own message, and nothing may be stored.
        assertRefused(card(BusinessDebitCardActivity.class, empty), "Internet Banking ID must be provided");
    }

    @Test
    public void aStorageThatWillNotOpenEndsActivationInItsAlertWithNothingMarked() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Writes a storage under the forms' storage name with a different fingerprint, so a form
        // that opens it with this device's fingerprint gets the storage error.
        SecureStorageSDK.init("mySecureStorage", "another device", 300, app).write("another device", 300, app);
        String alert = "Activation Unsuccessful- ERROR: Secure Storage";
        assertNotActivated(hardToken(BusinessHardTokenActivity.class, BUSINESS, otpNow(BUSINESS)), alert);
        assertNotActivated(card(BusinessDebitCardActivity.class, BUSINESS), alert);
        // The reactivation screen shows its own string resource rather than the "Activation
        // Unsuccessful" text of the other two forms.
        assertNotActivated(code(BusinessReactReauthCodeActivity.class, BUSINESS, BUSINESS[8]),
                app.getString(R.string.secure_storage_error));
    }

    /** A first try derives a code that the server refuses; a retry whose activation fails must not post it again. */
    @Test
    public void aRetryWhoseActivationFailsPostsNoEarlierDerivationCode() {
        // Tasks then run synchronously on the calling thread, so any request that onPostExecute
        // starts has finished before assertLatestAlert reads the alert.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Activation data with retCode 0, a ten-byte serial part and a twenty-byte secret of
        // repeated 0x11 bytes. The serial 0000000001 is unknown to the server, so posting its
        // derivation code is refused.
        String derived = "<response><retCode>0</retCode><xfad>30303030303030303031" + "11".repeat(20)
                + "</xfad><serialNo>0000000001</serialNo></response>";
        // An xfad one byte long cannot activate. The alert must therefore be the activation error,
        // not a second "Unknown serial number" from reposting the first try's derivation code.
        String invalid = "<response><retCode>0</retCode><xfad>00</xfad></response>";
        BusinessHardTokenActivity token = form(BusinessHardTokenActivity.class);
        token.new SendPostRequestToValidateDetails().onPostExecute(derived);
        assertLatestAlert("Unknown serial number");
        token.new SendPostRequestToValidateDetails().onPostExecute(invalid);
        assertLatestAlert("ERROR: Digipass not successfully activated. Try again");
        BusinessDebitCardActivity card = form(BusinessDebitCardActivity.class);
        card.new SendPostRequestToValidateDetails().onPostExecute(derived);
        assertLatestAlert("Unknown serial number");
        card.new SendPostRequestToValidateDetails().onPostExecute(invalid);
        assertLatestAlert("ERROR: Digipass not successfully activated. Try again");
        BusinessReactReauthCodeActivity code = form(BusinessReactReauthCodeActivity.class);
        code.new SendPostRequestPre().onPostExecute(derived);
        assertLatestAlert("Unknown serial number");
        code.new SendPostRequestPre().onPostExecute(invalid);
        // The reactivation screen appends the SDK's ACTIVATION_DATA_INVALID constant to its
        // unsuccessful-activation string.
        assertLatestAlert(code.getString(R.string.unsuccessful_activation) + DigipassSDKConstants.ACTIVATION_DATA_INVALID);
    }

    @Test
    public void serverRefusesWrongPasswordWrongOtpAndUnknownSerial() throws Exception {
        // The body carries only a user ID and a wrong password, and the server rejects the
        // password before any other field.
        assertEquals("Wrong password", post("OnlineActivationWithCard", "InternetBnkUserId=adaeze.okafor&InternetBnkPwd=x"));
        // %23 is the URL encoding of '#'. The OTP comes from INDIVIDUAL's secret, so it is wrong
        // for this user.
        assertEquals("Wrong OTP", post("ActivationWithHardwareToken",
                "InternetBnkUserId=adaeze.okafor&InternetBnkPwd=Lotus%232024&corporate_id=CORP1001&otp=" + otpNow(INDIVIDUAL)));
        // The route path carries an account number, a serial and a user ID, and this serial is not
        // one the server knows.
        assertEquals("Unknown serial number", post("OnlinePostActivation/0123456789/0123456789ABCDEF/adaeze.okafor", ""));
    }

    /**
     * setup() runs create, start and resume, so the views exist before the ID and text pairs are
     * typed.
     */
    private static <T extends Activity> T form(Class<T> screen, Object... idsAndTexts) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        Screens.type(activity, idsAndTexts);
        return activity;
    }

    private static Activity card(Class<? extends BusinessDebitCardActivity> screen, String[] c) {
        BusinessDebitCardActivity form = form(screen, R.id.internetbankingid, c[0], R.id.internetbankingpassword, c[1],
                R.id.corporateid, c[2], R.id.accountnum, c[3], R.id.lastfourdigit, c[4], R.id.cardpin, c[5],
                R.id.expirydate, c[6]);
        // Calls the Activate handler directly with a null view instead of clicking the button.
        form.initiateActivationProcess(null);
        return form;
    }

    private static Activity hardToken(Class<? extends BusinessHardTokenActivity> screen, String[] c, String otp) {
        BusinessHardTokenActivity form = form(screen, R.id.internetbankingid, c[0], R.id.internetbankingpassword, c[1],
                R.id.corporateid, c[2], R.id.accountnum, c[3], R.id.otptxt, otp);
        form.initiateActivationProcess(null);
        return form;
    }

    private static Activity code(Class<? extends BusinessReactReauthCodeActivity> screen, String[] c, String code) {
        BusinessReactReauthCodeActivity form = form(screen, R.id.internetbankingid, c[0], R.id.internetbankingpassword,
                c[1], R.id.corporateid, c[2], R.id.accountnum, c[3], R.id.authcodetxt, code);
        form.initiateActivationProcess(null);
        return form;
    }

    /** The code the customer's hard token shows now. */
    private static String otpNow(String[] c) throws Exception {
        // Unix time in milliseconds divided by 30000 gives the 30-second step counter; for
        // example, 1,700,000,000,000 ms gives step 56,666,666. hex turns the stored hex secret
        // into its bytes.
        return ActivationServer.totp(ActivationServer.hex(c[7]), System.currentTimeMillis() / 30000);
    }

    /** Lets the form's requests run until it opens the next screen (returned) or shows an alert (null). */
    private static Intent await(Activity form) throws InterruptedException {
        // 600 rounds of about 50 ms each allow roughly thirty seconds for the network reply before
        // the test fails.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // peek leaves the intent queued, so callers can still read it.
            Intent next = shadowOf(form).peekNextStartedActivity();
            if (next != null) {
                return next;
            }
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so the loading dialog has to be
            // excluded or it would end the wait early.
            if (alert != null && !(alert instanceof ProgressDialog) && alert.isShowing()) {
                return null;
            }
            Thread.sleep(50);
        }
        fail("the form got no answer");
        // Never reached after fail; it exists only so the method returns on every path.
        return null;
    }

    /** Success, then the stored token opens in Login (PIN 1111 from activation), GenerateOTP and OTPDisplay. */
    private static void assertActivated(Activity form) throws Exception {
        Intent next = await(form);
        if (next == null) {
            fail("alert instead of Success: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        assertEquals(Success.class.getName(), next.getComponent().getClassName());
        // 1111 is the PIN that activation stores.
        Login login = form(Login.class, R.id.pin, "1111");
        // Calls the login handler directly with a null view.
        login.Login(null);
        assertEquals(GenerateOTP.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        GenerateOTP generate = form(GenerateOTP.class);
        generate.generateOTP(null);
        // OTPDisplay is built from the intent GenerateOTP started, so it receives whatever extras
        // GenerateOTP put in it.
        OTPDisplay display = Robolectric.buildActivity(OTPDisplay.class, shadowOf(generate).getNextStartedActivity())
                .setup().get();
        String otp = ((TextView) display.findViewById(R.id.txtotp)).getText().toString();
        // The assertion message is the OTP itself, so a failure shows the text the screen
        // displayed.
        assertTrue(otp, otp.matches("[0-9]{6,}"));
    }

    /** The message shows, nothing is stored, and after OK no loading dialog is left over the form. */
    private static void assertRefused(Activity form, String message) throws Exception {
        assertNull(await(form));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(alert).getMessage().toString());
        // An empty file list means the app wrote no file in its private directory, so no storage
        // was created.
        assertEquals(0, form.fileList().length);
        assertFalse(form.getSharedPreferences("ACTIVATION_STATUS2", 0).contains("Status"));
        // Presses OK and idles the looper so the dismiss handlers run before the dialogs are
        // checked.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every dialog shown during the test, the loading dialog included, must be closed once the
        // alert is gone.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** The storage's alert, no Success and no activation status. */
    private static void assertNotActivated(Activity form, String message) throws Exception {
        assertNull(await(form));
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(form.getSharedPreferences("ACTIVATION_STATUS2", 0).contains("Status"));
    }

    private static void assertLatestAlert(String message) {
        // Idles first so that alerts posted to the main looper are showing before the latest one
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static String post(String route, String body) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(
                "https://etoken.bank.example/itokenrest/api/maxutdigipass/" + route).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Only the first line of the reply is read, and the checks and parsing below work on it
        // alone.
        String answer = new Scanner(conn.getInputStream(), "UTF-8").nextLine();
        // retCode 0 is success, so every reply here must be a refusal.
        assertTrue(answer, answer.startsWith("<response><retCode>") && !answer.contains("<retCode>0<"));
        // Extracts the retMsg text; if the reply has no retMsg, the whole line comes back
        // unchanged and the caller's assertEquals fails on it.
        return answer.replaceAll(".*<retMsg>(.*)</retMsg>.*", "$1");
    }
}
