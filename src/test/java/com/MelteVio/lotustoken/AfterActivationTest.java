/*
 * Starts each test from the token that storeActivatedToken builds with the Digipass SDK. The token
 * is written into the secure storage "mySecureStorage" under this device's fingerprint, and the
 * Activated status goes into ACTIVATION_STATUS2. Tests open screens with open(), which also checks
 * that a click's intent targets the expected class, and drive them with Screens.type and
 * Screens.click. Outcomes are read back through stored(), which reopens the storage with the same
 * name and arguments the setup used. assertAlert dismisses each alert it checks, so a later check
 * cannot match an older alert.
 */
package com.MelteVio.lotustoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.MelteVio.lotustoken.Screens.click;
import static com.MelteVio.lotustoken.Screens.type;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvevex.digipass.sdk.DigipassSDK;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKParams;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The screens after activation, on a real token stored as the activation screens store it (PIN
 * 1111, serial 1234567890, user ID ada.obi); and the individual customer's choice of method.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterActivationTest {
    /**
     * Set in setup and shared by all tests, because stored() and the storage edits need the same
     * context.
     */
    private Application app;
    /**
     * Every storage write and read in this class passes this fingerprint, so it must match the one
     * the screens use to open the storage.
     */
    private String fingerprint;

    @Before
    public void storeActivatedToken() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The salt and the Android ID option decide the fingerprint, so these have to stay as they
        // are for the screens to read what setup writes.
        DeviceBindingSDKParams params = new DeviceBindingSDKParams("DEVICE_BINDING_SALT_PLACEHOLDER", app);
        params.useAndroidId(true);
        fingerprint = DeviceBindingSDK.getFingerprint(params);
        // Activation data as the server sends it: the serial's ASCII digits, then a 20-byte secret, in hex.
        String xfad = "31323334353637383930" + "00112233445566778899AABBCCDDEEFF01234567";
        // The return code must be 0, or the static and dynamic vectors used below are not valid.
        ActivationResponse activation = DigipassSDK.activateOnlineWithFingerprint(xfad, null, "", "", null, fingerprint, null);
        assertEquals(0, activation.getReturnCode());
        // The derivation step yields a new dynamic vector. That vector, not the activation's, is
        // the one stored, and it goes with Counter 1.
        GenerateDerivationCodeResponse derivation = DigipassSDK.generateDerivationCode(activation.getStaticVector(),
                activation.getDynamicVector(), "", 0, 1, fingerprint, "");
        SecureStorageSDK storage = SecureStorageSDK.init("mySecureStorage", fingerprint, 300, app);
        storage.putString("Pin", "1111");
        storage.putString("PinCount", "0");
        storage.putBytes("DynamicVector", derivation.getDynamicVector());
        storage.putBytes("StaticVector", activation.getStaticVector());
        storage.putString("DeviceFingerprint", fingerprint);
        storage.putString("SerialNumber", "1234567890");
        storage.putString("SecureStoragedeviceFingerprint", fingerprint);
        storage.putString("UserID", "ada.obi");
        storage.putString("TimeShift", "0");
        storage.putString("Counter", "1");
        // None of the values put above is persisted until this write.
        storage.write(fingerprint, 300, app);
        // Without this status the screens would treat the install as not activated.
        app.getSharedPreferences("ACTIVATION_STATUS2", 0).edit().putString("Status", "Activated").apply();
    }

    @Test
    public void successCreatePinLoginGenerateOtpDisplay() throws Exception {
        // Success's Create PIN button must open Create_Pin; open() asserts the target class.
        Create_Pin createPin = open(Create_Pin.class, click(open(Success.class, null), R.string.btn_create_pin));
        // The confirmation differs from the new PIN by two swapped digits, so the mismatch alert
        // is expected.
        type(createPin, R.id.newpin, "2468", R.id.confirmpin, "2486");
        assertNull(click(createPin, R.string.btn_create_pin));
        assertAlert(R.string.pin_mismatch);
        // An empty confirmation is reported with the fields message rather than the mismatch
        // message.
        type(createPin, R.id.confirmpin, "");
        assertNull(click(createPin, R.string.btn_create_pin));
        assertAlert(R.string.pin_fields_validation);
        type(createPin, R.id.confirmpin, "2468");
        Login login = open(Login.class, click(createPin, R.string.btn_create_pin));
        // Creating the PIN sets isCreatePin to "0" and replaces the stored PIN.
        assertEquals("0", app.getSharedPreferences("CREATE_PIN", 0).getString("isCreatePin", ""));
        assertEquals("2468", stored("Pin"));

        type(login, R.id.pin, "2468");
        GenerateOTP generate = open(GenerateOTP.class, click(login, R.string.btn_login));
        OTPDisplay display = open(OTPDisplay.class, click(generate, R.string.btn_generate_otp));
        String otp = ((TextView) display.findViewById(R.id.txtotp)).getText().toString();
        assertTrue(otp, otp.matches("[0-9]{6,}"));
        // One generated OTP moves the stored counter from 1 to 2.
        assertEquals("2", stored("Counter"));
    }

    @Test
    public void settingsOpenChangePinTokenDetailsAndReset() throws Exception {
        // A null intent builds the screen the way a launch would, without extras.
        Setting setting = open(Setting.class, click(open(GenerateOTP.class, null), R.string.btn_settings));
        Change_Pin changePin = open(Change_Pin.class, click(setting, R.string.btn_change_pin));
        type(changePin, R.id.currentpin, "1111", R.id.newpin, "9753", R.id.confirmpin, "9753");
        // A successful change finishes the screen and stores the new PIN.
        click(changePin, R.string.btn_change_pin);
        assertTrue(changePin.isFinishing());
        assertEquals("9753", stored("Pin"));

        Token_details details = open(Token_details.class, click(setting, R.string.btn_token_details));
        assertEquals("1234567890", ((TextView) details.findViewById(R.id.txtsno)).getText().toString());
        assertEquals("ada.obi", ((TextView) details.findViewById(R.id.txtuserid)).getText().toString());

        // Reset needs the PIN that was just changed, and it returns to the customer-type choice.
        TokenResetActivity reset = open(TokenResetActivity.class, click(setting, R.string.btn_reset_token));
        type(reset, R.id.pin, "9753");
        assertEquals(SelectCustomerTypeActivity.class.getName(),
                click(reset, R.string.btn_reset_token).getComponent().getClassName());
    }

    @Test
    public void loginRefusesEmptyAndWrongPinsAndLocksAfterFourFailures() throws Exception {
        Login login = open(Login.class, null);
        assertNull(click(login, R.string.btn_login));
        assertAlert(R.string.login_pin_field_validation);
        // A failure counts, a correct PIN clears the count.
        type(login, R.id.pin, "0000");
        // A failed login stays on the screen and adds one to PinCount.
        assertNull(click(login, R.string.btn_login));
        assertAlert(R.string.incorrect_pin);
        assertEquals("1", stored("PinCount"));
        type(login, R.id.pin, "1111");
        assertEquals(GenerateOTP.class.getName(), click(login, R.string.btn_login).getComponent().getClassName());
        assertEquals("0", stored("PinCount"));
        // After the correct PIN reset the count to 0, four failures take it from 1 to 4.
        for (int failures = 1; failures <= 4; failures++) {
            type(login, R.id.pin, "0000");
            assertNull(click(login, R.string.btn_login));
            assertEquals(Integer.toString(failures), stored("PinCount"));
        }
        // With the count at 4, even the correct PIN is refused, and the count neither rises nor
        // resets.
        type(login, R.id.pin, "1111");
        assertNull(click(login, R.string.btn_login));
        assertAlert(R.string.incorrect_pin);
        assertEquals("4", stored("PinCount"));
    }

    /** A stored value that can't be read (here the time shift is gone) ends in a message, not an OTP from defaults. */
    @Test
    public void aTimeShiftThatCannotBeReadGeneratesNoOtp() throws Exception {
        // Removing TimeShift and writing the storage leaves the token without a value that OTP
        // generation reads.
        SecureStorageSDK storage = SecureStorageSDK.init("mySecureStorage", fingerprint, 300, app);
        storage.remove("TimeShift");
        storage.write(fingerprint, 300, app);
        // The first display and the New OTP press must both show the retrieval error text instead
        // of a code.
        OTPDisplay display = open(OTPDisplay.class, click(open(GenerateOTP.class, null), R.string.btn_generate_otp));
        assertEquals(app.getString(R.string.details_retrieval_error), ((TextView) display.findViewById(R.id.txtotp)).getText().toString());
        assertEquals(app.getString(R.string.details_retrieval_error), newOtp(display));
        // Counter stays at 1, so no OTP was generated from defaults.
        assertEquals("1", stored("Counter"));
    }

    @Test
    public void changePinRefusesAWrongCurrentPin() throws Exception {
        Change_Pin changePin = open(Change_Pin.class, null);
        // The current PIN is wrong while the new and confirmed PINs agree, so only the current PIN
        // is at fault.
        type(changePin, R.id.currentpin, "2222", R.id.newpin, "9753", R.id.confirmpin, "9753");
        click(changePin, R.string.btn_change_pin);
        assertAlert(R.string.incorrect_pin);
        // The screen stays open and the stored PIN is unchanged.
        assertFalse(changePin.isFinishing());
        assertEquals("1111", stored("Pin"));
    }

    @Test
    public void tokenResetNeedsThePinThenClearsTheActivation() throws Exception {
        // Set beforehand so the test can check that the reset clears it.
        app.getSharedPreferences("CREATE_PIN", 0).edit().putString("isCreatePin", "0").apply();
        TokenResetActivity reset = open(TokenResetActivity.class, null);
        type(reset, R.id.pin, "2222");
        assertNull(click(reset, R.string.btn_reset_token));
        assertAlert(R.string.incorrect_pin);
        assertEquals("1111", stored("Pin"));

        type(reset, R.id.pin, "1111");
        click(reset, R.string.btn_reset_token);
        assertFalse(app.getSharedPreferences("ACTIVATION_STATUS2", 0).contains("Status"));
        assertFalse(app.getSharedPreferences("CREATE_PIN", 0).contains("isCreatePin"));
        // Deleting the storage again must throw, which shows the reset already removed it; the
        // expected error code is -4304.
        try {
            SecureStorageSDK.delete("mySecureStorage", app);
            fail("the storage is still there");
        } catch (SecureStorageSDKException e) {
            assertEquals(-4304, e.getErrorCode());
        }
    }

    @Test
    public void individualMethodChoiceOpensTheIndividualForms() {
        SelectIndividualActivationMethodActivity method = open(SelectIndividualActivationMethodActivity.class, null);
        open(IndividualHardTokenActivity.class, click(method, R.string.btn_hard_token));
        open(IndividualDebitCardActivity.class, click(method, R.string.btn_debit_card));
        open(SelectCustomerTypeActivity.class, click(method, R.string.btn_back));
        // In Branch opens a popup instead of starting a screen; the popup's two buttons pick the
        // form.
        assertNull(click(method, R.string.btn_in_branch));
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.newUser).performClick();
        open(IndividualInBranchActivity.class, shadowOf(method).getNextStartedActivity());
        // Existing individual users also go to the business reactivation screen.
        popup.findViewById(R.id.existingUser).performClick();
        open(BusinessReactReauthCodeActivity.class, shadowOf(method).getNextStartedActivity());
    }

    /** Presses New OTP and waits out its one-second delay; returns what the screen then shows. */
    private static String newOtp(OTPDisplay display) {
        // New OTP updates the text after a one-second delay, so the looper is advanced by that
        // much.
        click(display, R.string.btn_new_otp);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) display.findViewById(R.id.txtotp)).getText().toString();
    }

    /**
     * Reopens the storage each time, so the value read is the one last written to it, not a copy
     * held in memory.
     */
    private String stored(String key) throws Exception {
        return SecureStorageSDK.init("mySecureStorage", fingerprint, 300, app).getString(key);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        if (intent != null) {
            assertEquals(screen.getName(), intent.getComponent().getClassName());
        }
        // A null intent makes Robolectric use a default launch intent for the screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void assertAlert(int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no alert", alert != null && alert.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(alert).getMessage().toString());
        // Dismissing the alert means a later assertAlert cannot pass on this same alert.
        alert.dismiss();
    }
}
