package com.cyvevex.digipass.sdk;

/*
 * The token engine. Formats it shares with the activation server stand-in
 * (stubs/activation-server):
 *
 * Activation data (xfad, read by activateOnlineWithFingerprint): UPPERCASE hex of serialNo (exactly
 *   10 ASCII decimal digits, the same digits the server sends in <serialNo>) followed by the token
 *   secret (exactly 20 bytes): 60 hex characters. Anything else (null, another length, non-hex or
 *   lower-case characters, a serial with a non-digit) is ACTIVATION_DATA_INVALID. xerc, the
 *   activation password and the nonce are not part of this format.
 * Derivation code (generateDerivationCode, checked by the server in OnlinePostActivation):
 *   UPPERCASE hex of the first 8 bytes of HMAC-SHA256(key = secret, ASCII "DERIVATION" + serialNo):
 *   16 characters.
 *
 * The engine's own formats (the server never reads them):
 * Static vector, 39 bytes, fixed at activation:
 *   0-9    serialNo (ASCII digits)
 *   10-29  secret XOR the first 20 bytes of HMAC-SHA256(key = fingerprint, "MASK" + serialNo)
 *   30-37  first 8 bytes of HMAC-SHA256(key = secret, "BIND" + fingerprint)
 *   38     id of the token's application (1)
 *   Another fingerprint unmasks another secret, whose bytes 30-37 do not match: FINGERPRINT_MISMATCH.
 * Dynamic vector, 9 bytes: status (1 = activated), then a big-endian event counter that every
 *   derivation and generation raises by one.
 * OTP: 6 decimal digits, the RFC 4226 truncation of HMAC-SHA256(key = secret, application id (1
 *   byte) + time step (8 bytes) + event counter (8 bytes)); time step = (device time in seconds +
 *   client/server time shift) / 60, the validity OTPDisplay counts down.
 *
 * This engine's tokens have no password: the password arguments are not read.
 */

import com.cyvevex.digipass.sdk.models.EntryRegistry;
import com.cyvevex.digipass.sdk.obfuscated.DigipassBlock;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class DigipassSDK implements DigipassSDKConstants {
    private static final int SERIAL_LENGTH = 10;
    private static final int SECRET_LENGTH = 20;
    private static final int CHECK_LENGTH = 8;
    private static final int STATIC_VECTOR_LENGTH = SERIAL_LENGTH + SECRET_LENGTH + CHECK_LENGTH + 1;
    private static final int DYNAMIC_VECTOR_LENGTH = 1 + 8;
    private static final byte APPLICATION_ID = 1;
    private static final int STATUS_ACTIVATED = 1;
    private static final int TIME_STEP_SECONDS = 60;

    private DigipassSDK() {
    }

    /**
     * @return the server time less this device's time, in seconds.
     */
    public static long computeClientServerTimeShiftFromServerTime(long serverTime) {
        return serverTime - System.currentTimeMillis() / 1000;
    }

    /**
     * Reads the activation data and binds the token to the fingerprint. extra1 and extra2 are not
     * read (callers pass null or "").
     */
    public static ActivationResponse activateOnlineWithFingerprint(String xfad, String xerc, String activationPassword,
            String nonce, String extra1, String fingerprint, String extra2) {
        if (xfad == null || !xfad.matches("[0-9A-F]{" + 2 * (SERIAL_LENGTH + SECRET_LENGTH) + "}")) {
            return new ActivationResponse(ACTIVATION_DATA_INVALID);
        }
        final byte[] data = UtilitiesSDK.hexaToBytes(xfad);
        for (int i = 0; i < SERIAL_LENGTH; i++) {
            if (data[i] < '0' || data[i] > '9') {
                return new ActivationResponse(ACTIVATION_DATA_INVALID);
            }
        }
        if (UtilitiesSDK.isNullOrEmpty(fingerprint)) {
            return new ActivationResponse(FINGERPRINT_NULL_OR_EMPTY);
        }

        final EntryRegistry registry = new EntryRegistry();
        try {
            final byte[] staticVector = new byte[STATIC_VECTOR_LENGTH];
            System.arraycopy(data, 0, staticVector, 0, SERIAL_LENGTH);
            registry.state.nonce = Arrays.copyOf(data, SERIAL_LENGTH);
            registry.header.key = Arrays.copyOfRange(data, SERIAL_LENGTH, SERIAL_LENGTH + SECRET_LENGTH);
            registry.state.key = hmac(fingerprint.getBytes(StandardCharsets.UTF_8), "MASK", registry.state.nonce);
            for (int i = 0; i < SECRET_LENGTH; i++) {
                staticVector[SERIAL_LENGTH + i] = (byte) (registry.header.key[i] ^ registry.state.key[i]);
            }
            registry.state.mac = hmac(registry.header.key, "BIND", fingerprint.getBytes(StandardCharsets.UTF_8));
            System.arraycopy(registry.state.mac, 0, staticVector, SERIAL_LENGTH + SECRET_LENGTH, CHECK_LENGTH);
            staticVector[STATIC_VECTOR_LENGTH - 1] = APPLICATION_ID;
            registry.state.status = STATUS_ACTIVATED;

            final byte[] dynamicVector = ByteBuffer.allocate(DYNAMIC_VECTOR_LENGTH).put((byte) registry.state.status).putLong(0).array();
            final ActivationResponse response = new ActivationResponse(RETURN_CODE_SUCCESS, registry.state.status, dynamicVector, 0);
            response.setStaticVector(staticVector);
            return response;
        } catch (GeneralSecurityException e) {
            return new ActivationResponse(INTERNAL_ERROR, e);
        } finally {
            registry.resetBuffers();
            UtilitiesSDK.resetBytesArray(data);
        }
    }

    /**
     * The code the server checks after activation (see the top of this file), with the advanced
     * dynamic vector. password, clientServerTimeShift and extra are not read.
     */
    public static GenerateDerivationCodeResponse generateDerivationCode(byte[] staticVector, byte[] dynamicVector, String password,
            long clientServerTimeShift, long index, String fingerprint, String extra) {
        final EntryRegistry registry = new EntryRegistry();
        try {
            final int returnCode = load(registry, staticVector, dynamicVector, fingerprint, index);
            if (returnCode != RETURN_CODE_SUCCESS) {
                return new GenerateDerivationCodeResponse(returnCode);
            }
            registry.state.response = hmac(registry.header.key, "DERIVATION", registry.state.nonce);
            final String derivationCode = UtilitiesSDK.bytesToHexa(Arrays.copyOf(registry.state.response, 8));
            return new GenerateDerivationCodeResponse(RETURN_CODE_SUCCESS, derivationCode, nextDynamicVector(registry));
        } catch (GeneralSecurityException e) {
            return new GenerateDerivationCodeResponse(INTERNAL_ERROR, e);
        } finally {
            registry.resetBuffers();
        }
    }

    /**
     * The one-time password of the application at index (see the top of this file), with the
     * advanced dynamic vector. password is not read.
     */
    public static GenerationResponse generateResponseOnly(byte[] staticVector, byte[] dynamicVector, String password,
            long clientServerTimeShift, long index, String fingerprint) {
        final EntryRegistry registry = new EntryRegistry();
        try {
            final int returnCode = load(registry, staticVector, dynamicVector, fingerprint, index);
            if (returnCode != RETURN_CODE_SUCCESS) {
                return new GenerationResponse(returnCode);
            }
            final byte[] nextDynamicVector = nextDynamicVector(registry);
            final long timeStep = Math.floorDiv(System.currentTimeMillis() / 1000 + clientServerTimeShift, TIME_STEP_SECONDS);
            registry.state.challenge = ByteBuffer.allocate(1 + 8 + 8).put((byte) index).putLong(timeStep)
                    .put(nextDynamicVector, 1, 8).array();
            registry.state.response = hmac(registry.header.key, "", registry.state.challenge);
            final byte[] h = registry.state.response;
            final int offset = h[h.length - 1] & 0x0F;
            final int binary = ((h[offset] & 0x7F) << 24) | ((h[offset + 1] & 0xFF) << 16) | ((h[offset + 2] & 0xFF) << 8) | (h[offset + 3] & 0xFF);
            return new GenerationResponse(RETURN_CODE_SUCCESS, String.format(Locale.US, "%06d", binary % 1000000), nextDynamicVector);
        } catch (GeneralSecurityException e) {
            return new GenerationResponse(INTERNAL_ERROR, e);
        } finally {
            registry.resetBuffers();
        }
    }

    /**
     * Fills the registry from the vectors (secret in header.key, serial in state.nonce, dynamic
     * vector in state.buffer) and checks the fingerprint, the status and the application.
     */
    private static int load(EntryRegistry registry, byte[] staticVector, byte[] dynamicVector, String fingerprint, long index)
            throws GeneralSecurityException {
        if (UtilitiesSDK.isNullOrEmpty(fingerprint)) {
            return FINGERPRINT_NULL_OR_EMPTY;
        }
        if (staticVector == null || staticVector.length != STATIC_VECTOR_LENGTH) {
            return STATIC_VECTOR_INVALID;
        }
        if (dynamicVector == null || dynamicVector.length != DYNAMIC_VECTOR_LENGTH) {
            return DYNAMIC_VECTOR_INVALID;
        }
        registry.state.nonce = Arrays.copyOf(staticVector, SERIAL_LENGTH);
        registry.state.key = hmac(fingerprint.getBytes(StandardCharsets.UTF_8), "MASK", registry.state.nonce);
        registry.header.key = new byte[SECRET_LENGTH];
        for (int i = 0; i < SECRET_LENGTH; i++) {
            registry.header.key[i] = (byte) (staticVector[SERIAL_LENGTH + i] ^ registry.state.key[i]);
        }
        registry.state.mac = hmac(registry.header.key, "BIND", fingerprint.getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(Arrays.copyOf(registry.state.mac, CHECK_LENGTH),
                Arrays.copyOfRange(staticVector, SERIAL_LENGTH + SECRET_LENGTH, SERIAL_LENGTH + SECRET_LENGTH + CHECK_LENGTH))) {
            return FINGERPRINT_MISMATCH;
        }
        registry.state.status = dynamicVector[0];
        registry.state.buffer = dynamicVector.clone();
        final DigipassBlock application = new DigipassBlock();
        application.id = staticVector[STATIC_VECTOR_LENGTH - 1];
        application.active = true;
        registry.getEntries()[0] = application;
        registry.entryCount = 1;

        if (!registry.isReady() || !registry.hasActiveEntry()) {
            return NOT_ACTIVATED;
        }
        final DigipassBlock entry = (index == (int) index) ? registry.findEntry((int) index) : null;
        return (entry != null && entry.active) ? RETURN_CODE_SUCCESS : APPLICATION_NOT_FOUND;
    }

    private static byte[] nextDynamicVector(EntryRegistry registry) {
        final long counter = ByteBuffer.wrap(registry.state.buffer, 1, 8).getLong();
        return ByteBuffer.allocate(DYNAMIC_VECTOR_LENGTH).put((byte) registry.state.status).putLong(counter + 1).array();
    }

    private static byte[] hmac(byte[] key, String label, byte[] data) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(label.getBytes(StandardCharsets.US_ASCII));
        return mac.doFinal(data);
    }
}
