package com.cyvevex.digipass.sdk.utils.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex, string and crypto helpers of the SDK, on javax.crypto. The crypto calls never throw: they
 * return a UtilitiesSDKCryptoResponse with 0 and the output, or one of the codes below.
 * Algorithm byte 3 is SHA-256 (hash, hmac, deriveKey) or AES (encrypt, decrypt); mode byte 3 is
 * CBC with PKCS#5 padding, mode 4 is CTR.
 */
public final class UtilitiesSDK {
    private static final byte ALGORITHM_SHA256_OR_AES = 3;
    private static final byte MODE_CBC = 3;
    private static final byte MODE_CTR = 4;

    private static final int INTERNAL_ERROR = -4200;
    private static final int UNKNOWN_ALGORITHM = -4201;
    private static final int UNKNOWN_MODE = -4202;
    private static final int INVALID_INPUT = -4203;

    /** The SDK's master key (placeholder value, like SecureStorageSDK's key seeds). */
    private static final byte[] masterKey = new byte[32];

    private static final SecureRandom random = new SecureRandom();

    private UtilitiesSDK() {
    }

    /**
     * The hidden-string call: one character per hex pair, the character being the pair's value.
     */
    public static String decodeString(String hex) {
        final byte[] bytes = hexaToBytes(hex);
        final StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            sb.append((char) (b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Same as decodeString.
     */
    public static String xsVUhL4q6C(String hex) {
        return decodeString(hex);
    }

    /**
     * Two characters a byte, each read with Character.digit; never throws. A character that is
     * not hex reads as -1, and a last odd character is ignored.
     */
    public static byte[] hexaToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    /**
     * Upper-case hex, two characters a byte.
     */
    public static String bytesToHexa(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
        }
        return sb.toString();
    }

    /**
     * True when every character is an ASCII letter or digit (so also for ""); false for null.
     */
    public static boolean isAlphanumeric(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Overwrites the array with zeros; null is ignored.
     */
    public static void resetBytesArray(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    public static UtilitiesSDKCryptoResponse generateRandomByteArray(int length) {
        if (length < 0) {
            return new UtilitiesSDKCryptoResponse(INVALID_INPUT, null);
        }
        final byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return new UtilitiesSDKCryptoResponse(0, bytes);
    }

    public static UtilitiesSDKCryptoResponse hash(byte algorithm, byte[] data) {
        if (algorithm != ALGORITHM_SHA256_OR_AES) {
            return new UtilitiesSDKCryptoResponse(UNKNOWN_ALGORITHM, null);
        }
        try {
            return new UtilitiesSDKCryptoResponse(0, MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            return new UtilitiesSDKCryptoResponse(INTERNAL_ERROR, null);
        }
    }

    /**
     * HMAC-SHA256: a 32-byte result.
     */
    public static UtilitiesSDKCryptoResponse hmac(byte algorithm, byte[] data, byte[] key) {
        if (algorithm != ALGORITHM_SHA256_OR_AES) {
            return new UtilitiesSDKCryptoResponse(UNKNOWN_ALGORITHM, null);
        }
        if (data == null || key == null || key.length == 0) {
            return new UtilitiesSDKCryptoResponse(INVALID_INPUT, null);
        }
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return new UtilitiesSDKCryptoResponse(0, mac.doFinal(data));
        } catch (Exception e) {
            return new UtilitiesSDKCryptoResponse(INTERNAL_ERROR, null);
        }
    }

    /**
     * PBKDF2 with HMAC-SHA256 of the password (UTF-8 bytes) and salt, outputSize bytes long.
     */
    public static UtilitiesSDKCryptoResponse deriveKey(byte algorithm, byte[] password, byte[] salt, int iterationCount, int outputSize) {
        if (algorithm != ALGORITHM_SHA256_OR_AES) {
            return new UtilitiesSDKCryptoResponse(UNKNOWN_ALGORITHM, null);
        }
        if (password == null || salt == null || salt.length == 0 || iterationCount <= 0 || outputSize <= 0) {
            return new UtilitiesSDKCryptoResponse(INVALID_INPUT, null);
        }
        final char[] chars = new String(password, StandardCharsets.UTF_8).toCharArray();
        final PBEKeySpec spec = new PBEKeySpec(chars, salt, iterationCount, 8 * outputSize);
        try {
            return new UtilitiesSDKCryptoResponse(0, SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            return new UtilitiesSDKCryptoResponse(INTERNAL_ERROR, null);
        } finally {
            spec.clearPassword();
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * AES (algorithm 3) in CBC (mode 3; a null IV is all zeros) or CTR (mode 4).
     */
    public static UtilitiesSDKCryptoResponse encrypt(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return aes(Cipher.ENCRYPT_MODE, algorithm, mode, key, iv, data);
    }

    public static UtilitiesSDKCryptoResponse decrypt(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return aes(Cipher.DECRYPT_MODE, algorithm, mode, key, iv, data);
    }

    /**
     * AES-CTR decryption with the SDK's master key; the counter block is the first 16 bytes of iv.
     */
    public static UtilitiesSDKCryptoResponse decryptAESCTRWithMasterKey(byte[] data, byte[] iv) {
        if (iv == null || iv.length < 16) {
            return new UtilitiesSDKCryptoResponse(INVALID_INPUT, null);
        }
        return aes(Cipher.DECRYPT_MODE, ALGORITHM_SHA256_OR_AES, MODE_CTR, masterKey, Arrays.copyOf(iv, 16), data);
    }

    private static UtilitiesSDKCryptoResponse aes(int opmode, byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        if (algorithm != ALGORITHM_SHA256_OR_AES) {
            return new UtilitiesSDKCryptoResponse(UNKNOWN_ALGORITHM, null);
        }
        if (mode != MODE_CBC && mode != MODE_CTR) {
            return new UtilitiesSDKCryptoResponse(UNKNOWN_MODE, null);
        }
        if (key == null || data == null || (iv == null && mode == MODE_CTR)) {
            return new UtilitiesSDKCryptoResponse(INVALID_INPUT, null);
        }
        try {
            final Cipher cipher = Cipher.getInstance(mode == MODE_CBC ? "AES/CBC/PKCS5Padding" : "AES/CTR/NoPadding");
            cipher.init(opmode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv == null ? new byte[16] : iv));
            return new UtilitiesSDKCryptoResponse(0, cipher.doFinal(data));
        } catch (Exception e) {
            return new UtilitiesSDKCryptoResponse(INTERNAL_ERROR, null);
        }
    }
}
