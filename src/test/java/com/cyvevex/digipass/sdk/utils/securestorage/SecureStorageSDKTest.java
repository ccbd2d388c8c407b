/*
 * Checks that SecureStorageSDK keeps what it is given across a write and a fresh init, and that it
 * fails with a specific error code when misused. Each test opens the store named "store" through
 * init, fills it with put calls, saves it with write, and then either reopens it or opens it
 * wrongly. Both tests share the Robolectric application context, so the store file written by one
 * call is what the later init calls read.
 */
package com.cyvevex.digipass.sdk.utils.securestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageSDKTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Random byte values and strings (made of the separators' characters among others) written by
     * one init come back from a new init with the same name and password.
     */
    @Test
    public void writtenValuesComeBackInANewInit() throws Exception {
        // A fixed seed makes every run produce the same keys and values, so a failure can be
        // repeated.
        final Random random = new Random(42);
        final String alphabet = "aq~\u00af\u00e6 ;Z9\u00e9\u20ac";
        final SecureStorageSDK storage = SecureStorageSDK.init("store", "password", 300, context);
        final Map<String, Object> expected = new HashMap<>();
        for (int i = 0; i < 300; i++) {
            // The length is 0 to 39, so empty arrays are stored too.
            final byte[] bytes = new byte[random.nextInt(40)];
            random.nextBytes(bytes);
            storage.putBytes("b" + i, bytes);
            expected.put("b" + i, bytes);

            final StringBuilder sb = new StringBuilder();
            // This builds 0 to 11 characters, so empty strings are also tried.
            for (int j = random.nextInt(12); j > 0; j--) {
                sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            final String s = sb.toString();
            try {
                storage.putString("s" + i, s);
                expected.put("s" + i, s);
            } catch (SecureStorageSDKException e) {
                // A string holding a separator is refused, never stored.
                assertEquals(-4314, e.getErrorCode());
                assertTrue(s, s.contains("\u00af~") || s.contains("\u00afq"));
            }
        }
        // This saves the store to its file so that the second init below has the values to read.
        storage.write("password", 300, context);

        final SecureStorageSDK reopened = SecureStorageSDK.init("store", "password", 300, context);
        // Equal sizes show that no refused string was stored and that nothing else was added.
        assertEquals(expected.size(), reopened.size());
        for (Map.Entry<String, Object> entry : expected.entrySet()) {
            if (entry.getValue() instanceof String) {
                assertEquals(entry.getValue(), reopened.getString(entry.getKey()));
            } else {
                assertArrayEquals((byte[]) entry.getValue(), reopened.getBytes(entry.getKey()));
            }
        }
    }

    @Test
    public void wrongPasswordTamperedFileAndMissingKeyFail() throws Exception {
        final SecureStorageSDK storage = SecureStorageSDK.init("store", "password", 300, context);
        storage.putString("Pin", "1111");
        storage.write("password", 300, context);
        try {
            // The key "Counter" was never put, so removing it must fail with -4311.
            storage.remove("Counter");
            fail();
        } catch (SecureStorageSDKException e) {
            assertEquals(-4311, e.getErrorCode());
        }

        // A wrong key almost always breaks the padding (-4300); a rare valid padding leaves
        // unparsable entries (-4305).
        final int code = initError("wrong password");
        assertTrue("code " + code, code == -4300 || code == -4305);

        // One hex digit of the ciphertext changed: the MAC no longer matches.
        File file = null;
        for (String name : context.fileList()) {
            if (name.endsWith("store")) {
                file = new File(context.getFilesDir(), name);
            }
        }
        final char[] content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).toCharArray();
        // This changes exactly one character: '0' becomes '1', and any other character, such as
        // 'A', becomes '0'.
        content[40] = (content[40] == '0') ? '1' : '0';
        Files.write(file.toPath(), new String(content).getBytes(StandardCharsets.UTF_8));
        assertEquals(-4316, initError("password"));
    }

    /**
     * This returns the error code of the exception that init throws. If init succeeds, fail()
     * throws an AssertionError, so the test fails instead of returning a code.
     */
    private int initError(String password) {
        try {
            SecureStorageSDK.init("store", password, 300, context);
            fail();
            return 0;
        } catch (SecureStorageSDKException e) {
            return e.getErrorCode();
        }
    }
}
