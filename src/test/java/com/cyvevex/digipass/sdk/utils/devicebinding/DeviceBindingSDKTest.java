/*
 * Checks that DeviceBindingSDK's fingerprint stays the same for the same salt and device data and
 * changes when the salt, the Android ID or the chosen source changes. It also checks the error
 * code for each bad parameter. withAndroidId builds fresh params with useAndroidId(true), and
 * assertError sets the flag as given and expects getFingerprint to throw that code.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindingSDKTest {
    private static final String SALT = "DEVICE_BINDING_SALT_PLACEHOLDER";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sameInputsGiveTheSameFingerprintOtherSaltOrAndroidIdAnother() throws Exception {
        final String fingerprint = withAndroidId(SALT);
        assertEquals(fingerprint, withAndroidId(SALT));
        // The result is 64 characters long for this input.
        assertEquals(64, fingerprint.length());
        assertNotEquals(fingerprint, withAndroidId(SALT + "2"));

        // After ANDROID_ID is set, the Android ID path gives a new but stable value, which shows
        // the ID feeds into it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        final String withId = withAndroidId(SALT);
        assertNotEquals(fingerprint, withId);
        assertEquals(withId, withAndroidId(SALT));

        // With READ_PHONE_STATE granted, the default path works. getDeviceFingerprint matches
        // getFingerprint on fresh params, and both differ from the Android ID path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        final String device = DeviceBindingSDK.getDeviceFingerprint(SALT, app);
        assertEquals(device, DeviceBindingSDK.getFingerprint(new DeviceBindingSDKParams(SALT, app)));
        assertNotEquals(withId, device);
    }

    @Test
    public void errorCodes() {
        // A null context gives -4401, a null salt -4403, and the 10-character "SHORT_SALT" -4404.
        assertError(-4401, new DeviceBindingSDKParams(SALT, null), false);
        assertError(-4403, new DeviceBindingSDKParams(null, app), true);
        assertError(-4404, new DeviceBindingSDKParams("SHORT_SALT", app), true);
        // Without the Android ID the serial number is read, which needs READ_PHONE_STATE.
        assertError(-4402, new DeviceBindingSDKParams(SALT, app), false);

        // With every Build field empty and the device null, the Android ID path fails with -4405.
        ShadowBuild.setManufacturer("");
        ShadowBuild.setBrand("");
        ShadowBuild.setModel("");
        ShadowBuild.setDevice(null);
        ShadowBuild.setProduct("");
        ShadowBuild.setHardware("");
        assertError(-4405, new DeviceBindingSDKParams(SALT, app), true);
    }

    private String withAndroidId(String salt) throws DeviceBindingSDKException {
        final DeviceBindingSDKParams params = new DeviceBindingSDKParams(salt, app);
        params.useAndroidId(true);
        return DeviceBindingSDK.getFingerprint(params);
    }

    /**
     * The flag is set on the given params before the call; the AssertionError from fail is not
     * caught.
     */
    private static void assertError(int code, DeviceBindingSDKParams params, boolean useAndroidId) {
        params.useAndroidId(useAndroidId);
        try {
            DeviceBindingSDK.getFingerprint(params);
            fail("expected " + code);
        } catch (DeviceBindingSDKException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
