/*
 * Exercises DigipassSDK's activation, derivation-code and OTP calls against an activation string
 * built here, and checks the return codes for bad input. XFAD is the hex of the ASCII serial
 * followed by the 40-hex-digit secret, so "1234567890" becomes 31323334353637383930 and then
 * SECRET. The first test chains the calls: the vectors returned by activation feed the derivation,
 * and the derivation's dynamic vector feeds the OTPs. The second test feeds in malformed
 * activation data, wrong or missing fingerprints, unknown application numbers, and null or altered
 * vectors.
 */
package com.cyvevex.digipass.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DigipassSDKTest {
    private static final String SERIAL = "1234567890";
    private static final String SECRET = "00112233445566778899AABBCCDDEEFF01234567";
    private static final String XFAD = UtilitiesSDK.bytesToHexa(SERIAL.getBytes(StandardCharsets.US_ASCII)) + SECRET;
    private static final String FINGERPRINT = "A1B2C3";

    @Test
    public void activationDerivationAndOtps() throws Exception {
        // Activates with an empty password and nulls for the other optional arguments. The same
        // FINGERPRINT must be passed to every later call on these vectors, or they return
        // FINGERPRINT_MISMATCH.
        final ActivationResponse activation = DigipassSDK.activateOnlineWithFingerprint(XFAD, null, "", "nonce", null, FINGERPRINT, null);
        assertEquals(0, activation.getReturnCode());

        // The code the server computes: HMAC-SHA256(secret, "DERIVATION" + serial), first 8 bytes.
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(UtilitiesSDK.hexaToBytes(SECRET), "HmacSHA256"));
        // Arrays.copyOf keeps 8 of the 32 MAC bytes, and bytesToHexa prints them as 16 uppercase
        // hex digits, which is what the regex below requires.
        final String expected = UtilitiesSDK.bytesToHexa(Arrays.copyOf(mac.doFinal(("DERIVATION" + SERIAL).getBytes(StandardCharsets.US_ASCII)), 8));
        // Takes the activation's dynamic vector and returns a new one; the OTP calls below start
        // from that returned vector, not the activation's.
        final GenerateDerivationCodeResponse derivation = DigipassSDK.generateDerivationCode(activation.getStaticVector(),
                activation.getDynamicVector(), "banking password", 0, 1L, FINGERPRINT, "");
        assertEquals(0, derivation.getReturnCode());
        assertEquals(expected, derivation.getDerivationCode());
        assertTrue(derivation.getDerivationCode().matches("[0-9A-F]{16}"));

        // Mid-way through a 60-second step, so the step cannot change during the test.
        final long shift = 30 - Math.floorMod(System.currentTimeMillis() / 1000, 60);
        final byte[] staticVector = activation.getStaticVector();
        final GenerationResponse first = DigipassSDK.generateResponseOnly(staticVector, derivation.getDynamicVector(), null, shift, 1, FINGERPRINT);
        assertEquals(0, first.getReturnCode());
        assertTrue(first.getResponse().matches("[0-9]{6}"));
        // The returned vector differs from the input at index 8, so each generation hands back an
        // advanced vector that the caller has to keep for the next OTP.
        assertNotEquals(derivation.getDynamicVector()[8], first.getDynamicVector()[8]);
        // The same vector and time give the same OTP; the advanced vector or another time step another one.
        assertEquals(first.getResponse(), DigipassSDK.generateResponseOnly(staticVector, derivation.getDynamicVector(), null, shift, 1, FINGERPRINT).getResponse());
        assertNotEquals(first.getResponse(), DigipassSDK.generateResponseOnly(staticVector, first.getDynamicVector(), null, shift, 1, FINGERPRINT).getResponse());
        assertNotEquals(first.getResponse(), DigipassSDK.generateResponseOnly(staticVector, derivation.getDynamicVector(), null, shift + 60, 1, FINGERPRINT).getResponse());
    }

    @Test
    public void errorCodes() {
        // Each value is rejected: null, the first serial byte "31" dropped, lowercase hex, the
        // first byte replaced by 4A, and every 'A' turned into the non-hex 'G'.
        for (String xfad : new String[] {null, XFAD.substring(2), XFAD.toLowerCase(), "4A" + XFAD.substring(2), XFAD.replace('A', 'G')}) {
            assertEquals(xfad, DigipassSDKConstants.ACTIVATION_DATA_INVALID,
                    DigipassSDK.activateOnlineWithFingerprint(xfad, null, "", "", null, FINGERPRINT, null).getReturnCode());
        }
        assertEquals(DigipassSDKConstants.FINGERPRINT_NULL_OR_EMPTY, DigipassSDK.activateOnlineWithFingerprint(XFAD, null, "", "", null, "", null).getReturnCode());

        final ActivationResponse activation = DigipassSDK.activateOnlineWithFingerprint(XFAD, null, "", "", null, FINGERPRINT, null);
        final byte[] sv = activation.getStaticVector();
        final byte[] dv = activation.getDynamicVector();
        // A fingerprint with one extra character is a mismatch for generation, and a different one
        // is a mismatch for derivation.
        assertEquals(DigipassSDKConstants.FINGERPRINT_MISMATCH, DigipassSDK.generateResponseOnly(sv, dv, null, 0, 1, FINGERPRINT + "0").getReturnCode());
        assertEquals(DigipassSDKConstants.FINGERPRINT_MISMATCH, DigipassSDK.generateDerivationCode(sv, dv, "", 0, 1, "B1B2C3", "").getReturnCode());
        assertEquals(DigipassSDKConstants.FINGERPRINT_NULL_OR_EMPTY, DigipassSDK.generateResponseOnly(sv, dv, null, 0, 1, null).getReturnCode());
        // Application 1 succeeds in the first test, while 2 and 100 give APPLICATION_NOT_FOUND for
        // this activation data.
        assertEquals(DigipassSDKConstants.APPLICATION_NOT_FOUND, DigipassSDK.generateResponseOnly(sv, dv, null, 0, 2, FINGERPRINT).getReturnCode());
        assertEquals(DigipassSDKConstants.APPLICATION_NOT_FOUND, DigipassSDK.generateResponseOnly(sv, dv, null, 0, 100, FINGERPRINT).getReturnCode());
        assertEquals(DigipassSDKConstants.STATIC_VECTOR_INVALID, DigipassSDK.generateResponseOnly(null, dv, null, 0, 1, FINGERPRINT).getReturnCode());
        assertEquals(DigipassSDKConstants.DYNAMIC_VECTOR_INVALID, DigipassSDK.generateResponseOnly(sv, null, null, 0, 1, FINGERPRINT).getReturnCode());
        // This changes the array returned by activation in place, so it comes last, after every
        // call that needs an intact vector; a first byte of 0 makes generation report
        // NOT_ACTIVATED.
        dv[0] = 0;
        assertEquals(DigipassSDKConstants.NOT_ACTIVATED, DigipassSDK.generateResponseOnly(sv, dv, null, 0, 1, FINGERPRINT).getReturnCode());
    }
}
