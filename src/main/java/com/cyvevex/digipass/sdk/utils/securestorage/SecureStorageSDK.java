package com.cyvevex.digipass.sdk.utils.securestorage;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * The secure storage is used to save your application's sensitive information.
 * It will seal and encrypt all the information with a secret key derived from a password and a set a parameters.
 * It is recommended to set a complex password i.e. a password composed of (upper/lower case mixed) alphanumeric and special characters.
*/

public class SecureStorageSDK {
    public static final String VERSION                    = "4.19.0";                                                                                                                                  // The SecureStorageSDK version
    public static final int    STORAGE_KEY_MAX_LENGTH     = 100;                                                                                                                                       // The maximum length of the storage key
    public static final int    FILENAME_MAX_LENGTH        = 100;                                                                                                                                       // The maximum length of the storageName

    /**
     * Neither separator may appear in a key or a string value, because entries are serialized
     * without escaping.
     */
    private static final String entrySeparator             = UtilitiesSDK.xsVUhL4q6C("AF7E");                                                                                // The entry separators
    private static final String fieldSeparator             = UtilitiesSDK.xsVUhL4q6C("AF71");                                                                                // The fields separators inside entries

    private static final byte[] keySeed1 = new byte[16];                                                                                 // The first part of the secure storage default key (placeholder value)
    private static final byte[] keySeed2 = new byte[16];                                                                                 // The second part of the secure storage default key (placeholder value)
    private static final byte[] keySeed3 = new byte[16];                                                                                 // The third part of the secure storage default key (placeholder value)
    private static final byte[] keySeed4 = new byte[16];                                                                                 // The fourth part of the secure storage default key (placeholder value)
    private static final byte[] keySeed5 = new byte[16];                                                                                 // The fifth part of the secure storage default key (placeholder value)
    private static final byte[] keySeed6 = new byte[16];                                                                                 // The sixth part of the secure storage default key (placeholder value)
    private static final byte[] keySeed7 = new byte[16];                                                                                 // The seventh part of the secure storage default key (placeholder value)
    private static final byte[] keySeed8 = new byte[16];                                                                                 // The eighth part of the secure storage default key (placeholder value)
    private static final byte[] wrappedKey = new byte[16];                                                                               // Master-key encrypted derivation salt (placeholder value)
    private static final byte[] macKeyBlob = new byte[16];                                                                               // Master-key encrypted file MAC key (placeholder value)

    // File header tags
    private static final String tagSecureHardware          = UtilitiesSDK
            .xsVUhL4q6C("5DE67824");

    private static final String tagLegacy                  = UtilitiesSDK
            .xsVUhL4q6C("5DE67827");

    private static final String tagDerived                 = UtilitiesSDK
            .xsVUhL4q6C("5DE67826");

    private static final String tagPlain                   = UtilitiesSDK
            .xsVUhL4q6C("5DE67821");

    /**
     * The reader branches on this tag. Files written here are read through the hash-id alias
     * branch.
     */
    private static final String tagCurrent                 = tagPlain;                                                                                                   // The tag written in front of newly saved files

    private static final String fileNamePrefix             = UtilitiesSDK                                                                                                // tag before each file name in the secure storage
            .xsVUhL4q6C("3B921B4A");

    private static boolean isMarshmallowOrLater            = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;                                                             // Check if the Android version is M or later

    private static final String keyStoreProvider           = UtilitiesSDK                                                                                                // default key store to use for hardware crypto
            .xsVUhL4q6C("2CB82C676B142867975AF6A413E372");

    private static final String macAlgorithm               = UtilitiesSDK                                                                                                // Algorithm to use for hardware mac
            .xsVUhL4q6C("25BB297657350D1EC715");

    /**
     * Static and shared by all instances. The last init sets it.
     */
    private static String packageName;                                                                                                                               // Used for key alias

    private byte[] encryptionKey;                                                                                                                                    // The encryption key unique to every instance
    private byte[] encryptionIv;                                                                                                                                     // The encryption IV unique to every instance
    /**
     * Both maps go from key to a value encrypted with the instance key. A key is present in at
     * most one of them.
     */
    private Map stringValues;                                                                                                                                        // The String entries
    private Map byteValues;                                                                                                                                          // The byte[] entries
    private final String storageName;                                                                                                                                // The storageName of the current storage

    /**
     * Initializes the secure storage with a storageName and loads the content if a file with storageName exists. Does not affect the persistent storage.
     * @param storageName The storageName of the storage to load. (Accepted characters (A-Za-z0-9-_.))
     * @param password The password used to seal the file.
     * @param iterationCount The iteration count used to seal the file.
     * @param context The Context used to load the storage.
     * @throws SecureStorageSDKException If an exception occurs while generating random entropy.
     * @throws SecureStorageSDKException If the content fails to load.
     * @throws SecureStorageSDKException If an unexpected error occurs.
     */
    public static SecureStorageSDK init(String storageName, String password, int iterationCount, Context context) throws SecureStorageSDKException {
        return new SecureStorageSDK(storageName, password, iterationCount, context);
    }

    private SecureStorageSDK(String storageName, String password, int iterationCount, Context context) throws SecureStorageSDKException {
        try {
            checkContext(context);
            checkStorageName(storageName);
            checkIterationCount(iterationCount);
            // packageName is static, so each init overwrites it for every instance. It is set
            // before any key derivation because the package-name alias lookup reads it.
            packageName = context.getPackageName();

            this.storageName = storageName;
            // This key and IV protect values held in memory only. They are regenerated for every
            // instance and never written to the file.
            encryptionKey = generateRandomBytes(32);
            encryptionIv = generateRandomBytes(16);

            // load back data if file exists
            if (storageFileExists(storageName, context)) {
                String fileContent = readFile(storageName, context);
                UtilitiesSDKCryptoResponse response;

                // Every readable file starts with a 4-character format tag that selects the key
                // and MAC scheme. storageFileExists only reports a file whose length is at least
                // the tag length, so this substring cannot run past the end.
                final String fileTag = fileContent.substring(0, 4);

                // No MAC appended: the rest of the file is the ciphertext
                if (fileTag.equals(tagSecureHardware)) {
                    // Files with this tag have no appended MAC and no stored IV. The key comes
                    // from the first four seeds and is never passed through the keystore.
                    final byte[] key = deriveKeyFromParts(password, iterationCount, keySeed1, keySeed2, keySeed3, keySeed4);
                    response = UtilitiesSDK.decrypt((byte) 3, (byte) 3, key, null, UtilitiesSDK.hexaToBytes(fileContent.substring(4)));
                    UtilitiesSDK.resetBytesArray(key);
                }
                // The file ends with a hex HMAC of the preceding content
                else {
                    // Drops the trailing 64 hex characters, which hold a 32-byte HMAC. The tag, IV
                    // and ciphertext are decoded together, so the tag is covered by the MAC.
                    final byte[] fileData = UtilitiesSDK.hexaToBytes(fileContent.substring(0, fileContent.length() - (2 * 32)));

                    String computedMac;
                    byte[] key;

                    // For this tag the MAC key is built from seeds five to eight instead of being
                    // unwrapped with the master key.
                    if (fileTag.equals(tagLegacy)) {
                        key = deriveKeyFromParts(password, iterationCount, keySeed1, keySeed2, keySeed3, keySeed4);

                        // Four 16-byte seeds at offsets 0, 16, 32 and 48 fill this 64-byte key
                        // exactly.
                        final byte[] macKey = new byte[64];
                        System.arraycopy(keySeed5, 0, macKey, 0, keySeed5.length);
                        System.arraycopy(keySeed6, 0, macKey, 16, keySeed6.length);
                        System.arraycopy(keySeed7, 0, macKey, 32, keySeed7.length);
                        System.arraycopy(keySeed8, 0, macKey, 48, keySeed8.length);

                        computedMac = hmacToHex(fileData, macKey);
                        UtilitiesSDK.resetBytesArray(macKey);
                    }
                    else {
                        // Only tagDerived files use the package-name keystore alias. Every other
                        // tag, including tagCurrent, uses the per-storage hash-id alias.
                        final boolean usePackageNameAlias = tagDerived.equals(fileTag);

                        final byte[] dk = decryptWithMasterKey(wrappedKey, "D60847E138D1A5D80E0EFC27208DE574C20754237EAFCF0F5D0D512BEC7FC3997B5AE0BCC7FBD1BCF5F1D1399FDA8CAC3901F2781095305CFC0B67CBC345F83C");
                        // When the selected alias exists and a probe MAC with it succeeds, the
                        // derived key is additionally HMACed inside the keystore. Otherwise the
                        // plain derived key is used.
                        key = deriveKey(password, iterationCount, dk, isKeyAvailable(usePackageNameAlias), usePackageNameAlias);
                        computedMac = computeMac(fileData);
                        UtilitiesSDK.resetBytesArray(dk);
                    }

                    // The MAC is checked before any decryption, so a tampered or truncated file
                    // fails with -4316 and is never decrypted. The comparison is on hex strings,
                    // so it relies on bytesToHexa always producing the same letter case as the
                    // stored MAC.
                    final String expectedMac = fileContent.substring(fileContent.length() - (2 * 32), fileContent.length());
                    if (!computedMac.equals(expectedMac)) {
                        throw new SecureStorageSDKException(-4316);
                    }

                    // decryptStorageBlob wipes key, so key must not be used after this call.
                    response = decryptStorageBlob(fileContent, key);
                }

                // Any failure code from decryption reaches the caller only as -4300, with the
                // original code in the cause message.
                if (response.getReturnCode() != 0) {
                    throwError(response.getReturnCode());
                }
                else {
                    try {
                        // A wrong key usually yields bytes that do not parse, and parseEntries
                        // reports that as -4305 rather than as a decryption error.
                        parseEntries(new String(response.getOutputData()));
                    }
                    // retry with a key derived without the keystore MAC
                    catch (SecureStorageSDKException e) {
                        // The fallback runs only for tagDerived files. It retries with the plain
                        // derived key, without the keystore MAC. Any other error, or any other
                        // tag, is rethrown unchanged.
                        if ((e.getErrorCode() == -4305) && tagDerived.equals(fileTag)) {
                            final byte[] dk = decryptWithMasterKey(wrappedKey, "D60847E138D1A5D80E0EFC27208DE574C20754237EAFCF0F5D0D512BEC7FC3997B5AE0BCC7FBD1BCF5F1D1399FDA8CAC3901F2781095305CFC0B67CBC345F83C");
                            final byte[] key = deriveKeyDefault(password, iterationCount, dk, false);
                            UtilitiesSDK.resetBytesArray(dk);
                            response = decryptStorageBlob(fileContent, key);

                            if (response.getReturnCode() != 0) {
                                throwError(response.getReturnCode());
                            }
                            else {
                                parseEntries(new String(response.getOutputData()));
                            }
                        }
                        else {
                            throw e;
                        }
                    }
                }
            }
            else {
                // if the storage does not exists, create an empty table with no information inside
                stringValues = new HashMap();
                byteValues = new HashMap();
            }
        }
        catch (SecureStorageSDKException e) {
            // SDK exceptions keep their specific code. Everything else is wrapped as -4300.
            throw e;
        }
        catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    private String computeHashId() throws SecureStorageSDKException {
        // The same storage name always yields the same hash, so every instance of one storage
        // finds the same keystore alias.
        final UtilitiesSDKCryptoResponse response = UtilitiesSDK.hash((byte) 3, (storageName + "329D2D6C").getBytes());

        if (response.getReturnCode() != 0) {
            throwError(response.getReturnCode());
        }

        return UtilitiesSDK.bytesToHexa(response.getOutputData());
    }

    private static byte[] generateRandomBytes(int length) throws SecureStorageSDKException {
        UtilitiesSDKCryptoResponse response;
        response = UtilitiesSDK.generateRandomByteArray(length);
        if (response.getReturnCode() != 0) {
            throwError(response.getReturnCode());
        }
        return response.getOutputData();
    }

    private static byte[] decryptWithMasterKey(byte[] data, String iv) throws SecureStorageSDKException {
        final UtilitiesSDKCryptoResponse response = UtilitiesSDK.decryptAESCTRWithMasterKey(data, UtilitiesSDK.hexaToBytes(iv));

        if (response.getReturnCode() != 0) {
            throwError(response.getReturnCode());
        }

        return response.getOutputData();
    }

    /**
     * Saves the storage to the content file.
     * @param password The password used to seal the file.
     * @param iterationCount The iteration count used to seal the file.
     * @param context The Context used to save the storage.
     * @throws SecureStorageSDKException If an exception occurs while generating random entropy.
     * @throws SecureStorageSDKException If an unexpected error occurs.
     */
    public void write(String password, int iterationCount, Context context) throws SecureStorageSDKException {
        try {
            checkContext(context);
            checkIterationCount(iterationCount);

            // The per-storage hardware HMAC key is created only when none is present, or when the
            // existing one fails its probe MAC. This keeps the key that earlier files were sealed
            // with.
            if (isProtectedBySecureHardware() && !hasKeyAlias(false)) {
                try {
                    final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(computeHashId(), KeyProperties.PURPOSE_SIGN);
                    builder.setKeySize(512);
                    builder.setUserAuthenticationRequired(false);
                    final KeyGenParameterSpec spec = builder.build();

                    final KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, keyStoreProvider);
                    keyGen.init(spec);
                    keyGen.generateKey();
                } catch (Exception e) {
                    // The cause is not kept here. Every keystore failure during key creation
                    // surfaces as a bare -4300.
                    throw new SecureStorageSDKException(-4300);
                }
            }

            byte[] dk = decryptWithMasterKey(wrappedKey, "D60847E138D1A5D80E0EFC27208DE574C20754237EAFCF0F5D0D512BEC7FC3997B5AE0BCC7FBD1BCF5F1D1399FDA8CAC3901F2781095305CFC0B67CBC345F83C");
            // Writing always uses the hash-id alias. This matches the reader, which sends
            // tagCurrent files down that same branch.
            byte[] key = deriveKeyDefault(password, iterationCount, dk, isKeyAvailable(false));

            final String entries = serializeEntries();
            // A fresh IV for every write. It is stored in the file as 32 hex characters right
            // after the tag.
            final byte[] stringEncryptionIv = generateRandomBytes(16);

            UtilitiesSDKCryptoResponse response;

            response = UtilitiesSDK.encrypt((byte) 3, (byte) 3, key, stringEncryptionIv, entries.getBytes());

            if (response.getReturnCode() != 0) {
                throwError(response.getReturnCode());
            }
            else {
                final String iv = UtilitiesSDK.bytesToHexa(stringEncryptionIv);
                final String ciphertext = UtilitiesSDK.bytesToHexa(response.getOutputData());
                // Layout: tag (4 hex chars), IV (32), ciphertext, then the MAC (64), which is
                // appended next. For a 48-byte ciphertext the file is 4 + 32 + 96 + 64 = 196
                // characters.
                String blob = tagCurrent + iv + ciphertext;

                // The MAC covers the decoded bytes of tag, IV and ciphertext, which is the same
                // input the reader recomputes.
                final String mac = computeMac(UtilitiesSDK.hexaToBytes(blob));
                blob += mac;
                writeFile(context, blob);
            }

            UtilitiesSDK.resetBytesArray(key);
            UtilitiesSDK.resetBytesArray(dk);
        }
        catch (SecureStorageSDKException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Saves a string to the storage.
     * @param key The key to save the String to. (Accepted characters (A-Za-z0-9))
     * @param value The String to save.
     * @throws SecureStorageSDKException If an unexpected error occurs.
     */
    public void putString(String key, String value) throws SecureStorageSDKException {
        try {
            checkKey(key);
            if (value == null) {
                throw new SecureStorageSDKException(-4312);
            }
            // Separators are written unescaped during serialization. A string containing one would
            // split into extra fields on the next load, so it is refused with -4314.
            if (value.contains(entrySeparator) || value.contains(fieldSeparator)) {
                throw new SecureStorageSDKException(-4314);
            }

            // A key lives in at most one of the two maps. getString and getBytes rely on this to
            // report a type mismatch as -4315.
            if (byteValues.containsKey(key)) {
                byteValues.remove(key);
            }

            stringValues.put(key, encryptValue(value.getBytes()));
        }
        catch (SecureStorageSDKException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Saves a byte[] to the storage.
     * @param key The key to save the byte[] to. (Accepted characters (A-Za-z0-9))
     * @param value The byte[] to save.
     * @throws SecureStorageSDKException If an unexpected error occurs.
     */
    public void putBytes(String key, byte[] value) throws SecureStorageSDKException {
        try {
            checkKey(key);
            if (value == null) {
                throw new SecureStorageSDKException(-4312);
            }

            // Overwriting a key that holds a string with bytes drops the string, keeping each key
            // in a single map.
            if (stringValues.containsKey(key)) {
                stringValues.remove(key);
            }

            byteValues.put(key, encryptValue(value));
        }
        catch (SecureStorageSDKException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Removes the value and the key saved in this storage for the specified key.
     * @param key The key to remove. (Accepted characters (A-Za-z0-9))
     * @throws SecureStorageSDKException If no value exist for the specified key.
     * @throws SecureStorageSDKException If an unexpected error occurs.
     */
    public void remove(String key) throws SecureStorageSDKException {
        try {
            checkKey(key);

            if (stringValues.containsKey(key)) {
                stringValues.remove(key);
            }
            else if (byteValues.containsKey(key)) {
                byteValues.remove(key);
            }
            else {
                // -4311 is raised when the key is in neither map. A valid key that is absent is
                // not ignored.
                throw new SecureStorageSDKException(-4311);
            }
        }
        catch (SecureStorageSDKException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Reads a string from the storage.
     * @param key The key of the String to read. (Accepted characters (A-Za-z0-9))
     * @return The String if one exists in the storage with a matching key.
     * @throws SecureStorageSDKException If no value exist for the specified key.
     * @throws SecureStorageSDKException If the key does not map to a String value.
     * @throws SecureStorageSDKException If an unexpected error occurs.
     */
    public String getString(String key) throws SecureStorageSDKException {
        try {
            checkKey(key);

            // The key exists but holds bytes, so -4315 is raised instead of "not found".
            if (byteValues.containsKey(key)) {
                throw new SecureStorageSDKException(-4315);
            }

            if (!stringValues.containsKey(key)) {
                throw new SecureStorageSDKException(-4311);
            }

            return new String(decryptValue((byte[]) stringValues.get(key)));
        }
        catch (SecureStorageSDKException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Reads a byte[] from the storage.
     * @param key The key of the byte[] to read. (Accepted characters (A-Za-z0-9))
     * @return The byte[] if one exists in the storage with a matching key.
     * @throws SecureStorageSDKException If no value exist for the specified key.
     * @throws SecureStorageSDKException If the key does not map to a byte[] value.
     * @throws SecureStorageSDKException If an unexpected error occurs.
     */
    public byte[] getBytes(String key) throws SecureStorageSDKException {
        try {
            checkKey(key);

            if (stringValues.containsKey(key)) {
                throw new SecureStorageSDKException(-4315);
            }

            if (!byteValues.containsKey(key)) {
                throw new SecureStorageSDKException(-4311);
            }

            return decryptValue((byte[]) byteValues.get(key));
        }
        catch (SecureStorageSDKException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Returns all the information saved (decrypted) in the active storage. String values are returned as String, byte[] values as byte[].
     * @return A map containing all the decrypted values.
     * @throws SecureStorageSDKException If an unexpected error occurs.
     */
    public Map getAll() throws SecureStorageSDKException {
        try {
            Map map = new HashMap();

            for (Object o : stringValues.entrySet()) {
                final Map.Entry pair = (Map.Entry) o;
                final String key = (String) pair.getKey();
                final byte[] value = (byte[]) pair.getValue();
                final byte[] decryptedValue = decryptValue(value);

                map.put(key, new String(decryptedValue));
            }

            for (Object o : byteValues.entrySet()) {
                final Map.Entry pair = (Map.Entry) o;
                final String key = (String) pair.getKey();
                final byte[] value = (byte[]) pair.getValue();
                final byte[] decryptedValue = decryptValue(value);

                map.put(key, decryptedValue);
            }

            return map;
        }
        catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Deletes the storage file of the storage storageName.
     * @param storageName The storage storageName to delete.
     * @param context The Context used to delete the storage.
     * @throws SecureStorageSDKException If no storage exists with the specified key.
     * @throws SecureStorageSDKException If an unexpected error occurs.
     */
    public static void delete(String storageName, Context context) throws SecureStorageSDKException {
        // This only removes the file. Any keystore key created for this storage stays in place.
        try {
            checkStorageName(storageName);
            checkContext(context);

            final String[] files = context.fileList();

            boolean found = false;

            // check if the storage exists
            for (String file : files) {
                if (file.equals(toFileName(storageName))) {
                    found = true;
                    break;
                }
            }

            // If the storage does not exist throw
            if (!found) {
                // Deleting a storage that has no file is an error (-4304), not a no-op.
                throw new SecureStorageSDKException(-4304);
            }

            context.deleteFile(toFileName(storageName));
        }
        catch (SecureStorageSDKException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Returns whether the current storage contains the specified key.
     * @param key The key to search.
     * @return True if the key is found | false if not.
     * @throws SecureStorageSDKException If the key is null or empty.
     * @throws SecureStorageSDKException If an unexpected error occurs.
     */
    public boolean contains(String key) throws SecureStorageSDKException {
        try {
            checkKey(key);
            return stringValues.containsKey(key) || byteValues.containsKey(key);
        }
        catch (SecureStorageSDKException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Deletes all the entries in the active storage. Does not affect the persistent storage.
     * @throws SecureStorageSDKException If an unexpected error occurs.
     */
    public void clear() throws SecureStorageSDKException {
        try {
            stringValues.clear();
            byteValues.clear();
        }
        catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Returns the number of entries in the active storage.
     * @return The number of entries.
     * @throws SecureStorageSDKException If an unexpected error occurs.
     */
    public int size() throws SecureStorageSDKException {
        try {
            return stringValues.size() + byteValues.size();
        }
        catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    private static void checkContext(Context context) throws SecureStorageSDKException {
        if (context == null) {
            throw new SecureStorageSDKException(-4306);
        }
    }

    /**
     * Zero and negative counts are refused with -4307. There is no upper bound.
     */
    private static void checkIterationCount(int iterationCount) throws SecureStorageSDKException {
        if (iterationCount <= 0) {
            throw new SecureStorageSDKException(-4307);
        }
    }

    /**
     * Checks run in order: null (-4301), characters (-4303), then length 1 to 100 (-4302).
     */
    private static void checkStorageName(String storageName) throws SecureStorageSDKException {
        if (storageName == null) {
            throw new SecureStorageSDKException(-4301);
        }

        // replace '-', '_', '.' with alphanumeric and check if it is alphanumeric
        final String tmp = storageName.replace('-', 'x').replace('_', 'x').replace('.', 'x');

        if (!UtilitiesSDK.isAlphanumeric(tmp)) {
            throw new SecureStorageSDKException(-4303);
        }

        if (storageName.length() == 0 || storageName.length() > FILENAME_MAX_LENGTH) {
            throw new SecureStorageSDKException(-4302);
        }
    }

    /**
     * Keys must be non-null (-4308), 1 to 100 characters (-4309) and alphanumeric (-4310). Being
     * alphanumeric also keeps the separators out of keys.
     */
    private static void checkKey(String key) throws SecureStorageSDKException {
        if (key == null) {
            throw new SecureStorageSDKException(-4308);
        }

        if (key.length() > STORAGE_KEY_MAX_LENGTH || key.length() == 0) {
            throw new SecureStorageSDKException(-4309);
        }

        if (!UtilitiesSDK.isAlphanumeric(key)) {
            throw new SecureStorageSDKException(-4310);
        }
    }

    /**
     * Every in-memory value is sealed with the same per-instance key and IV.
     */
    private byte[] encryptValue(byte[] value) throws SecureStorageSDKException {
        final UtilitiesSDKCryptoResponse response = UtilitiesSDK.encrypt((byte) 3, (byte) 4, encryptionKey, encryptionIv, value);

        if (response.getReturnCode() != 0) {
            throwError(response.getReturnCode());
            // This line is never reached, because throwError always throws. The return only
            // satisfies the compiler.
            return null;
        }

        return response.getOutputData();
    }

    private byte[] decryptValue(byte[] value) throws SecureStorageSDKException {
        final UtilitiesSDKCryptoResponse response = UtilitiesSDK.decrypt((byte) 3, (byte) 4, encryptionKey, encryptionIv, value);

        if (response.getReturnCode() != 0) {
            throwError(response.getReturnCode());
            return null;
        }

        return response.getOutputData();
    }

    /**
     * The MAC key is unwrapped for each call and wiped right after use.
     */
    private String computeMac(byte[] data) throws SecureStorageSDKException {
        byte[] macKey = decryptWithMasterKey(macKeyBlob, "8FEA62E73F5543468179F4D552BBF506E7949D53D3051E2CEDBF2E711CC694277C9064C2AE4042681D19B7531715C87A1029F1C9AD8DD8EBB2E3F110DD9683D5");

        final String hmac = hmacToHex(data, macKey);
        UtilitiesSDK.resetBytesArray(macKey);

        return hmac;
    }

    /**
     * Returns the MAC as hex. The reader assumes a 32-byte result, which is 64 hex characters.
     */
    private static String hmacToHex(byte[] data, byte[] key) throws SecureStorageSDKException {
        UtilitiesSDKCryptoResponse response;
        response = UtilitiesSDK.hmac((byte) 3, data, key);

        if (response.getReturnCode() != 0) {
            throwError(response.getReturnCode());
            return null;
        }

        return UtilitiesSDK.bytesToHexa(response.getOutputData());
    }

    /**
     * A listed file shorter than a tag counts as absent, so init gives an empty storage and the
     * next write replaces the file.
     */
    private static boolean storageFileExists(String storageName, Context context) throws Exception {
        final String[] files = context.fileList();

        for (String file : files) {
            final String fullFileNamePath = toFileName(storageName);

            if (file.equals(fullFileNamePath)) {
                final String absolutePath = context.getFilesDir().getAbsolutePath() + "/" + toFileName(storageName);

                File directory = new File(absolutePath);
                if (directory.exists() && (directory.length() >= tagSecureHardware.length())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each part must be 16 bytes. Together they form the 64-byte salt. The keystore MAC is never
     * applied on this path.
     */
    private byte[] deriveKeyFromParts(String password, int iterationCount, byte[] part1, byte[] part2, byte[] part3, byte[] part4) throws Exception {
        final byte[] key = new byte[64];

        System.arraycopy(part1, 0, key, 0, part1.length);
        System.arraycopy(part2, 0, key, 16, part2.length);
        System.arraycopy(part3, 0, key, 32, part3.length);
        System.arraycopy(part4, 0, key, 48, part4.length);

        return deriveKeyDefault(password, iterationCount, key, false);
    }

    private byte[] deriveKey(String password, int iterationCount, byte[] key, boolean withMac, boolean useAny) throws Exception {
        UtilitiesSDKCryptoResponse response;
        // A null password is treated as empty. The password bytes are wiped right after
        // derivation.
        final byte[] passwordBytes = (password == null) ? new byte[0] : password.getBytes();
        // 32 bytes, used as an AES-256 key.
        final int outputSize = 32; // provide results as 32 length for AES encryption

        response = UtilitiesSDK.deriveKey((byte) 3, passwordBytes, key, iterationCount, outputSize);
        UtilitiesSDK.resetBytesArray(passwordBytes);

        if (response.getReturnCode() != 0) {
            throwError(response.getReturnCode());
            return null;
        }

        final byte[] dk = response.getOutputData();

        // macWithKeystore wipes dk in its finally block and returns the keystore HMAC in its
        // place.
        return (withMac) ? macWithKeystore(dk, useAny) : dk;
    }

    private byte[] deriveKeyDefault(String password, int iterationCount, byte[] key, boolean withMac) throws Exception {
        return deriveKey(password, iterationCount, key, withMac, false);
    }

    // File layout: 4-char tag, 32-char hex IV, hex ciphertext, 64-char hex MAC
    private static UtilitiesSDKCryptoResponse decryptStorageBlob(String fileContent, byte[] key) {
        final String iv = fileContent.substring(4, 4 + (2 * 16));
        final String ciphertext = fileContent.substring(4 + (2 * 16), fileContent.length() - (2 * 32));

        final UtilitiesSDKCryptoResponse response = UtilitiesSDK.decrypt((byte) 3, (byte) 3, key, UtilitiesSDK.hexaToBytes(iv),
                UtilitiesSDK.hexaToBytes(ciphertext));
        // The caller's key is wiped here, whether or not decryption succeeded.
        UtilitiesSDK.resetBytesArray(key);
        return response;
    }

    /**
     * Serialized form: entries joined by entrySeparator. Each entry is key, value and a type flag
     * joined by fieldSeparator. Flag 0 means a string, any other number means a hex byte value.
     */
    private void parseEntries(String entries) throws SecureStorageSDKException {
        try {
            // The maps are replaced before parsing, so a retry after a failed parse starts empty.
            stringValues = new HashMap();
            byteValues = new HashMap();

            // String.split treats the separator as a regular expression.
            final String[] splitEntries = entries.split(entrySeparator);

            // An empty plaintext splits into one empty string, which means a storage with no
            // entries.
            if (splitEntries.length == 1 && splitEntries[0].length() == 0) {
                return;
            }

            for (String splitEntry : splitEntries) {
                final String[] splitFields = splitEntry.split(fieldSeparator);

                if (splitFields.length < 2) {
                    throw new SecureStorageSDKException(-4305);
                }

                final String key = splitFields[0];
                final String value = splitFields[1];
                final boolean isByteArray = Byte.parseByte(splitFields[2]) != 0;

                if (!isByteArray) {
                    // Parsed values are sealed with this instance's in-memory key before they are
                    // stored.
                    stringValues.put(key, encryptValue(value.getBytes()));
                }
                else {
                    byteValues.put(key, encryptValue(UtilitiesSDK.hexaToBytes(value)));
                }
            }
        }
        catch (Exception e) {
            // Any malformed entry, including a missing field or a non-numeric flag, is reported as
            // -4305.
            throw new SecureStorageSDKException(-4305);
        }
    }

    /**
     * Strings are written first, then byte values as hex, with flags 0 and 1 to match
     * parseEntries. The result holds every value in plaintext.
     */
    private String serializeEntries() throws SecureStorageSDKException {
        boolean first = true;
        final StringBuilder sb = new StringBuilder();
        for (Object o : stringValues.entrySet()) {
            final Map.Entry pair = (Map.Entry) o;
            final String key = (String) pair.getKey();
            final byte[] value = (byte[]) pair.getValue();
            final byte[] decryptedValue = decryptValue(value);

            if (!first) {
                sb.append(entrySeparator);
            }
            else {
                first = false;
            }

            sb.append(key);
            sb.append(fieldSeparator);
            sb.append(new String(decryptedValue));
            sb.append(fieldSeparator);
            sb.append(0);
        }

        for (Object o : byteValues.entrySet()) {
            final Map.Entry pair = (Map.Entry) o;
            final String key = (String) pair.getKey();
            final byte[] value = (byte[]) pair.getValue();
            final byte[] decryptedValue = decryptValue(value);

            if (!first) {
                sb.append(entrySeparator);
            }
            else {
                first = false;
            }

            sb.append(key);
            sb.append(fieldSeparator);
            sb.append(UtilitiesSDK.bytesToHexa(decryptedValue));
            sb.append(fieldSeparator);
            sb.append(1);
        }

        return sb.toString();
    }

    private void writeFile(Context context, String data) throws Exception {
        FileOutputStream outputStream = null;
        try {
            // MODE_PRIVATE replaces any existing content of the file.
            outputStream = context.openFileOutput(toFileName(storageName), Context.MODE_PRIVATE);
            outputStream.write(data.getBytes());
        }
        finally {
            try {
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        // Forces the data to disk before closing, so a completed write survives a
                        // crash.
                        outputStream.getFD().sync();
                    }
                    finally {
                        // Closed even when the flush or sync fails.
                        outputStream.close();
                    }
                }
            }
            catch (IOException e) {
                throw e;
            }
        }
    }

    private static String readFile(String storageName, Context context) throws SecureStorageSDKException, Exception {
        FileInputStream fis = null;
        final ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

        try {
            fis = context.openFileInput(toFileName(storageName));
            byte[] buffer = new byte[1024];
            int length;

            while ((length = fis.read(buffer)) != -1) {
                byteArray.write(buffer, 0, length);
            }
        }
        catch (Exception e) {
            // Any read failure is reported as -4305, like unparsable content.
            throw new SecureStorageSDKException(-4305, e);
        }
        finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch (IOException e) {
                throw e;
            }
        }

        // Decoded with the platform default charset, which is also the charset writeFile encodes
        // with.
        return new String(byteArray.toByteArray());
    }

    /**
     * Always throws. Callers add an unreachable return only to satisfy the compiler.
     */
    private static void throwError(int code) throws SecureStorageSDKException {
        throw new SecureStorageSDKException(-4300, new Throwable(UtilitiesSDK.xsVUhL4q6C("24B83C7076132D40D270E19B5CF46574CCDE3167") + code));
    }

    private static String toFileName(String storageName) {
        return fileNamePrefix + storageName;
    }

    /**
     * Returns whether the secure storage benefit of the hardware protection.
     * @return boolean defining if hardware is used for secure storage (Secure Hardware)
     */
    public static boolean isProtectedBySecureHardware() {
        // Before Android M the keystore HMAC keys used here are unavailable, so the answer is
        // false.
        if (isMarshmallowOrLater) {
            try {
                // random alias for a temporary test key
                final String testAlias = UtilitiesSDK.bytesToHexa(generateRandomBytes(32));

                final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(testAlias, KeyProperties.PURPOSE_SIGN);

                builder.setKeySize(512);
                builder.setUserAuthenticationRequired(false);

                final KeyGenParameterSpec spec = builder.build();

                final KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, keyStoreProvider);
                keyGen.init(spec);
                // Each call creates and then deletes a keystore key, and write calls this on every
                // save.
                final SecretKey sk = keyGen.generateKey();

                try {
                    final byte[] dummyInput = new byte[32];

                    final Mac mac = Mac.getInstance(macAlgorithm);
                    mac.init(sk);
                    mac.doFinal(dummyInput);
                } catch (Exception e) {
                    KeyStore keyStore = KeyStore.getInstance(keyStoreProvider);
                    keyStore.load(null);
                    keyStore.deleteEntry(testAlias);

                    return false;
                }

                // Only the keystore can report whether the key material lives inside secure
                // hardware.
                final boolean isBackedByHW = ((KeyInfo) SecretKeyFactory.getInstance(sk.getAlgorithm(), keyStoreProvider).getKeySpec(sk, KeyInfo.class)).isInsideSecureHardware();

                KeyStore keyStore = KeyStore.getInstance(keyStoreProvider);
                keyStore.load(null);
                keyStore.deleteEntry(testAlias);

                return isBackedByHW;
            } catch (Exception e) {
                // Any keystore failure means the storage is reported as not hardware protected.
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * With useAnyPrefix the package-name alias is checked, otherwise the per-storage hash-id
     * alias. It returns true only if the alias exists and a probe MAC with it succeeds.
     */
    private boolean hasKeyAlias(boolean useAnyPrefix) throws SecureStorageSDKException {
        final String tmp = (useAnyPrefix) ? packageName : computeHashId();

        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreProvider);
            keyStore.load(null);
            if (keyStore.containsAlias(tmp)) {
                macWithKeystore(new byte[32], useAnyPrefix);
                return true;
            }
        } catch (Exception e) {
            // A probe failure is reported as "no alias" and is never thrown.
            return false;
        }

        return false;
    }

    private byte[] macWithKeystore (byte[] data, boolean useAny) throws SecureStorageSDKException {
        // Stays empty when the alias is missing. Callers request a keystore MAC only after
        // hasKeyAlias has confirmed the alias.
        byte[] mac = new byte[0];
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreProvider);
            keyStore.load(null);

            String tmp = (useAny) ? packageName : computeHashId();

            if (keyStore.containsAlias(tmp)) {
                final SecretKey key = (SecretKey) keyStore.getKey(tmp, null);
                final Mac hmac = Mac.getInstance(macAlgorithm);
                hmac.init(key);
                mac = hmac.doFinal(data);
            }
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300);
        } finally {
            // The input is always wiped, including the derived key passed in by deriveKey.
            UtilitiesSDK.resetBytesArray(data);
        }
        return mac;
    }

    private boolean isKeyAvailable(boolean isAny) throws SecureStorageSDKException {
        // Below Android M the keystore is never queried.
        return isMarshmallowOrLater && hasKeyAlias(isAny);
    }
}
