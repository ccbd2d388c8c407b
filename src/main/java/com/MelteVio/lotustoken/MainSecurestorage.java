/*
 * Wraps one SDK secure store, named "mySecureStorage", behind typed accessors for a token's saved
 * values: serial number, counter, two fingerprints, static and dynamic vectors, user ID, time
 * shift, PIN and PIN count. A caller first builds a SecureStorage with the fingerprint that
 * protects the store. It then reads values through getters that turn any SDK failure into "" (or
 * null for byte arrays), and saves changes through the update methods. Each update changes one key
 * in memory, then writes the whole store with the fingerprint and iteration count the constructor
 * used. It reports "Successful" or "" so callers can tell whether the change was saved.
 */
package com.MelteVio.lotustoken;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;

/**
 * Only a holder for the nested SecureStorage class; it has no members of its own.
 */
public class MainSecurestorage {
    /**
     * Each instance holds one opened store. Getters read the in-memory copy that init returned,
     * and only the update methods persist it through write().
     */
    public static class SecureStorage {

        /**
         * Set by every constructor. When init throws, the constructor passes the exception on, so
         * no object is built without a store.
         */
        SecureStorageSDK secureStorage;
        /**
         * The fingerprint the store was opened with. The update methods pass it back to write(),
         * so the store is saved under the same value that opened it.
         */
        String storageFinger = "";

        /**
         * There is one constructor per calling activity, and the bodies are identical. The
         * iteration count of 300 is the same value the update methods pass to write().
         */
        public SecureStorage(Flashscreen myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                // Assigned before init, so the field holds the fingerprint even though init is
                // what may fail.
                storageFinger = myStorageFinger;
                // When init throws, the stack trace is printed and the exception is passed on to
                // the caller.
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(BusinesInBranchActivity myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(BusinessDebitCardActivity myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(BusinessHardTokenActivity myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(BusinessReactReauthCodeActivity myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(Change_Pin myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(Create_Pin myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(Login myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(GenerateOTP myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(IndividualDebitCardActivity myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(IndividualHardTokenActivity myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(IndividualInBranchActivity myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(OTPDisplay myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(TokenResetActivity myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public SecureStorage(Token_details myctx, String myStorageFinger) throws SecureStorageSDKException {
            try {
                storageFinger = myStorageFinger;
                secureStorage = SecureStorageSDK.init("mySecureStorage", storageFinger, 300, myctx);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                throw e;
            }
        }

        /**
         * Reads the "SerialNumber" key. On an SDK failure the trace is printed and the initial ""
         * is returned, so an empty result can mean either a failed read or an empty stored value.
         */
        public String getSno() {

            String mySno ="";
            try {
                mySno = secureStorage.getString("SerialNumber");
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            return mySno;
        }

        /**
         * Returns the same value as getSno. The argument is overwritten by the stored serial
         * number, or by "" when the read fails, so what the caller passes never reaches the
         * result.
         */
        public String getmySno(String mySno) {
            try {
                mySno = secureStorage.getString("SerialNumber");
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                mySno = "";
            }
            return mySno;
        }

        /**
         * Returns the counter as stored text, for example "41". OTPDisplay parses it with
         * Long.parseLong, which throws on the "" returned after a failed read.
         */
        public String getCounter() {
            String theCounter = "";
            try {
                theCounter = secureStorage.getString("Counter");
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();

            }
            return theCounter;
        }

        /**
         * Reads "DeviceFingerprint", the value OTPDisplay compares with the fingerprint it
         * computes on the device; returns "" on failure.
         */
        public String getFingerprint() {
            String fingerprint = "";
            try {
                fingerprint = secureStorage.getString("DeviceFingerprint");

            } catch (SecureStorageSDKException e) {
                e.printStackTrace();

            }
            return fingerprint;
        }

        /**
         * Reads "SecureStoragedeviceFingerprint". OTPDisplay compares it with the fingerprint it
         * opened the store with. Returns "" on failure.
         */
        public String getSecureDeviceFingerprint() {
            String securedeviceFingerprint = "";
            try {
                securedeviceFingerprint = secureStorage.getString("SecureStoragedeviceFingerprint");
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            return securedeviceFingerprint;
        }

        /**
         * Byte-array getters return null, not an empty array, when the read fails. Callers must
         * null-check, as OTPDisplay does before it generates.
         */
        public byte[] getStaticVector() {
            byte[] staticV = null;
            try {
                staticV = secureStorage.getBytes("StaticVector");
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            return staticV;
        }

        /**
         * Same null-on-failure rule as getStaticVector. updateDynamicVector replaces this value
         * after each successful generation in OTPDisplay.
         */
        public byte[] getDynamicVector() {
            byte[] dynamicV = null;
            try {
                dynamicV = secureStorage.getBytes("DynamicVector");
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            return dynamicV;
        }

        /**
         * Reads "UserID". As with the other string getters, a failure and an empty stored value
         * both come back as "".
         */
        public String getUserID() {
            String theUserID = "";
            try {
                theUserID = secureStorage.getString("UserID");
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            return theUserID;
        }

        /**
         * Returned as text. OTPDisplay parses it into a long, so an empty or non-numeric value
         * stops generation at that parse.
         */
        public String getTimeShift() {
            String theTimeShift = "";
            try {
                theTimeShift = secureStorage.getString("TimeShift");
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            return theTimeShift;
        }

        /**
         * Returns the PIN text as saved by updateAppPin, or "" when the read fails.
         */
        public String getStoredPin() {
            String thePin = "";
            try {
                thePin = secureStorage.getString("Pin");
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            return thePin;
        }

        /**
         * The PIN count is kept as text like the other numeric values; any parsing is left to the
         * caller.
         */
        public String getStoredPinCount() {
            String thePinCount = "";
            try {
                thePinCount = secureStorage.getString("PinCount");
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            return thePinCount;
        }

        /**
         * Each update follows the same pattern. It removes the key, puts the new value, then
         * writes the whole store to disk. "Successful" means all three steps succeeded; a failure in
         * write() is printed and the method returns "".
         */
        public String updateCounter(String theCounter, Context mycurrentcontext) {
            // Starts as "", so a failure in remove or putString leaves the result empty.
            String yourUpdateCounterMessage = "";
            try {
                // Removing first means the put never meets an existing entry for this key. If
                // remove throws, putString is skipped as well.
                secureStorage.remove("Counter");
                secureStorage.putString("Counter", theCounter);
                // Set only after both in-memory steps have returned, so it marks that the key now
                // holds the new value.
                yourUpdateCounterMessage = "Successful";
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            // Runs even when the remove or put above failed, so the store is still written in
            // whatever state it reached.
            try {
                // Persists the whole store, not just this key. It uses the same fingerprint and
                // iteration count of 300 as init.
                secureStorage.write(storageFinger, 300, mycurrentcontext);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                // A put that worked followed by a write that failed ends as "" here, so callers
                // see "Successful" only for a change that reached the stored file.
                yourUpdateCounterMessage = "";
            }
            return yourUpdateCounterMessage;
        }

        /**
         * Stores bytes through putBytes rather than text; otherwise the steps and results match
         * updateCounter.
         */
        public String updateDynamicVector(byte[] dynamicV, Context mycurrentcontext) {
            String yourUpdateDynamicVectorMessage = "";
            try {
                secureStorage.remove("DynamicVector");
                secureStorage.putBytes("DynamicVector", dynamicV);
                yourUpdateDynamicVectorMessage = "Successful";
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            try {
                secureStorage.write(storageFinger, 300, mycurrentcontext);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                yourUpdateDynamicVectorMessage = "";
            }
            return yourUpdateDynamicVectorMessage;
        }

        /**
         * Replaces the "Pin" entry. The value is stored exactly as given, with no format check in
         * this method.
         */
        public String updateAppPin(String theAppPin, Context mycurrentcontext) {
            String yourUpdatePinMessage = "";
            try {
                secureStorage.remove("Pin");
                secureStorage.putString("Pin", theAppPin);
                yourUpdatePinMessage = "Successful";
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            try {
                secureStorage.write(storageFinger, 300, mycurrentcontext);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                yourUpdatePinMessage = "";
            }
            return yourUpdatePinMessage;
        }

        /**
         * Takes the count already turned into text; for example, a count of 2 arrives as "2".
         */
        public String updateAppPinCount(String theAppPinCount, Context mycurrentcontext) {
            String yourUpdatePinCountMessage = "";
            try {
                secureStorage.remove("PinCount");
                secureStorage.putString("PinCount", theAppPinCount);
                yourUpdatePinCountMessage = "Successful";
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            try {
                secureStorage.write(storageFinger, 300, mycurrentcontext);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                yourUpdatePinCountMessage = "";
            }
            return yourUpdatePinCountMessage;
        }

        /**
         * Saves the client-server time shift as text. OTPDisplay reads it back with
         * Long.parseLong, so any value that is not a whole number makes that parse throw.
         */
        public String updateTimeShift(String theTimeShift, Context mycurrentcontext) {
            String yourUpdateTimeShiftMessage = "";
            try {
                secureStorage.remove("TimeShift");
                secureStorage.putString("TimeShift", theTimeShift);
                yourUpdateTimeShiftMessage = "Successful";
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
            }
            try {
                secureStorage.write(storageFinger, 300, mycurrentcontext);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                yourUpdateTimeShiftMessage = "";
            }
            return yourUpdateTimeShiftMessage;
        }

    }

}
