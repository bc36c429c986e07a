/*
 * Encrypts and decrypts a record holding an ocra key, serial number and counter, using a key
 * stretched from a stored key and a salt that depends on the encryption method. storeData2 always
 * writes with method 6 and records that method in the PreferenceStore. loadStoredData reads the
 * recorded method back to rebuild the same salt and key, and loadDataLegacy tries older methods in
 * a fixed order. Every path calls getSalt2, then SrpCalculator.stretchPin, then encrypts or
 * decrypts with the stretched value as hex. The delegate holds the encrypted text under a file
 * name or serial.
 */
package AlvoVik;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class EncryptedDataUtils {

    // Encrypts the ocra key, serial number and counter with encryption method 6 and hands them to the delegate.
    static void storeData2(boolean isDebug, String storedValueKwKey, String kwkey, String fileName, String serialNo, String ocra_key,
                        int challenges, ClientDelegate delegateListener, PreferenceStore store, ApiLogger apiLogger)
            throws UnsupportedEncodingException, GeneralSecurityException, JSONException {

        if (isDebug) {
            apiLogger.log("IBKey Utils", 1, "storeData() start");
        }

        // Keys are lowercase here; loadDataLegacy accepts this form only in test mode and
        // otherwise expects Serial, K and Counter.
        JSONObject data = new JSONObject();

        data.put("ocraKey", ocra_key);
        data.put("serialNo", serialNo);
        data.put("counter", challenges);

        // The stored method is read before it is overwritten so that a change of method can be
        // logged; it is null when nothing was stored yet.
        Integer encryptionMethodStored = store.getInteger("encryptionMethod");

        if (isDebug) {
            apiLogger.log("IBKey Utils", 2, "encryption type stored: " + encryptionMethodStored);
        }

        // Method 6 takes its salt from kwkey alone, with no device build values.
        int encryptionType = 6;

        // getSalt2 returns the SHA-256 hex of kwkey + "31" + kwkey, or null if SHA-256 is
        // unavailable.
        String salt = getSalt2(isDebug, kwkey, encryptionType, apiLogger);

        BigInteger stretchedKey = SrpCalculator.stretchPin(isDebug, storedValueKwKey, salt, apiLogger);

        String encrypted = SrpCalculator.encryptWithKey(stretchedKey.toString(16), data.toString(), salt, apiLogger);

        if (isDebug) {
            apiLogger.log("IBKey Utils", 1, "storeData() encryptedContent ready");
        }

        // The encrypted text is handed to the delegate before the method is recorded, so if verify
        // throws, the stored method keeps its old value.
        delegateListener.verify(fileName, encrypted, storedValueKwKey);
        // loadStoredData reads this value to pick the salt branch, so it must match the format the
        // delegate now holds.
        store.putInt("encryptionMethod", encryptionType);

        // Example: a stored 5 against the new 6 logs an upgrade; null, or an unchanged 6, logs
        // nothing.
        if (encryptionMethodStored != null && encryptionMethodStored != encryptionType) {
            apiLogger.log("IBKey Utils", 2, "storeData update encryption method; old encrypt: " + encryptionMethodStored +
                    "; new: " + encryptionType);
        }

        // Only a SHA-256 digest of kwkey is logged, never its plain value.
        if (isDebug) {
            apiLogger.log("IBKey Utils", 2, "Completed storeData fileName: " + fileName + " for " +
                    hashString("SHA-256", kwkey));
        }

    }

    // Tries each legacy encryption method in turn to decrypt the given data.
    @Deprecated
    static JSONObject loadDataLegacy(boolean isDebug, String origDecryptedKey, String kwkey, String encryptedData, PreferenceStore store,
                                     ApiLogger apiLogger) throws JSONException {

        // Order matters because the first method whose output passes the checks wins: 5, then 3, 4
        // and 2. Each value selects a branch in getSalt2.
        int[] decryptMethods = new int[]{5, 3, 4, 2};
        // With one entry, the inner loop runs once per method.
        String[] scryptMethods = new String[]{"JAVA"};

        for (int encryptMethodIndex = 0; encryptMethodIndex < decryptMethods.length; encryptMethodIndex++) {
            for (int scryptIndex = 0; scryptIndex < scryptMethods.length; scryptIndex++) {
                String decryptedData;

                // Any exception from salt, stretch or decryption counts as a failed attempt, and
                // the loop moves on to the next method.
                try {
                    // Attempt decryption.
                    decryptedData = decryptWithMethod(isDebug, origDecryptedKey, kwkey, encryptedData, decryptMethods[encryptMethodIndex],
                            scryptMethods[scryptIndex], store, apiLogger);
                } catch (Exception e) {
                    if (isDebug) {
                        apiLogger.log("IBKey Utils", 2, "Decryption attempt with encryptionMethod " + decryptMethods[encryptMethodIndex] +
                                " and scryptEncryptionMethod " + scryptMethods[scryptIndex] + " failed.");
                    }

                    if (isDebug) {
                        apiLogger.log("IBKey Utils", 2, "Decryption attempt exception: " + e.getMessage());
                    }

                    decryptedData = null;
                }

                // Success is judged only by substring checks on the plaintext. If the text matches
                // but is not valid JSON, the JSONException leaves the method instead of trying the
                // next one.
                if (decryptedData != null && decryptedData.contains("Serial") && decryptedData.contains("K") && decryptedData.contains(
                        "Counter")) {
                    // Success.
                    apiLogger.log("IBKey Utils", 2, "Decryption attempt worked for encryptionMethod " + decryptMethods[encryptMethodIndex] +
                            " and scryptEncryptionMethod " + scryptMethods[scryptIndex]);
                    return new JSONObject(decryptedData);
                } else if (decryptedData != null && decryptedData.contains("ocraKey") && decryptedData.contains("serialNo") && decryptedData.contains("counter") && apiLogger.isTestMode()) {
                    // This block is for tests. It grabs a decrypted response and converts it.
                    JSONObject tmpJsonData = new JSONObject(decryptedData);
                    JSONObject jsonData = new JSONObject();

                    // Renames the lowercase fields written by storeData2 to the legacy names, so
                    // callers see one shape either way.
                    jsonData.put("Counter", tmpJsonData.getString("counter"));
                    jsonData.put("K", tmpJsonData.getString("ocraKey"));
                    jsonData.put("Serial", tmpJsonData.getString("serialNo"));

                    apiLogger.log("IBKey Utils", 2, "Decryption attempt worked for encryptionMethod " + decryptMethods[encryptMethodIndex] +
                            " and scryptEncryptionMethod " + scryptMethods[scryptIndex]);

                    return jsonData;
                }

                // Reached when the attempt threw or its text lacked the expected fields. The
                // decrypted text is logged only in debug mode.
                if (isDebug) {
                    apiLogger.log("IBKey Utils", 2, "Decryption attempt with encryptionMethod " + decryptMethods[encryptMethodIndex] +
                            " and scryptEncryptionMethod " + scryptMethods[scryptIndex] + " failed.");
                }

                if (isDebug) {
                    apiLogger.log("IBKey Utils", 2, "Decryption attempt result: " + decryptedData);
                }
            }
        }

        // Unable to fetch data.
        apiLogger.log("IBKey Utils", 4, "All decryption attempts failed for the given PIN and UUID. Returning null.");
        // null means no method produced recognizable data, so callers must check for it.
        return null;

    }

    // Decrypts the data with the given legacy encryption method.
    @Deprecated
    private static String decryptWithMethod(boolean isDebug, String storedKwKey, String kwkey, String encryptedData, int encryptionMethod,
                                        String scryptImpl, PreferenceStore store, ApiLogger apiLogger)
            throws UnsupportedEncodingException, GeneralSecurityException {

        // Same salt and stretch steps as storeData2, but with the given method. Methods 2 to 5
        // therefore rebuild salts from build values or the serial.
        String salt = getSalt2(isDebug, kwkey, encryptionMethod, apiLogger);
        BigInteger kwkeyWithPassword = SrpCalculator.stretchPin(isDebug, storedKwKey, salt, apiLogger);

        // The key must be encoded exactly as when it was written: the stretched value as lowercase
        // hex without leading zeros.
        return SrpCalculator.decryptWithKey(kwkeyWithPassword.toString(16), salt, encryptedData, apiLogger);

    }

    /**
     * Reads back the record that storeData2 wrote. The stored method picks the salt, storedKwKey
     * is stretched with it, and the delegate's text for serialNo is decrypted. Returns null when
     * no method is recorded or no text is found.
     */
    static JSONObject loadStoredData(boolean isDebug, String storedKwKey, String kwKeyWithPassword, String serialNo,
                                     ClientDelegate listener, PreferenceStore store, ApiLogger apiLogger) throws
            UnsupportedEncodingException, GeneralSecurityException, JSONException {

        // Without a stored encryption method the data can't be read.
        Integer methodStored = store.getInteger("encryptionMethod");

        if (methodStored == null) {
            apiLogger.log("IBKey Utils", 3, "No encryptionTypeStored method found: " + "encryptionMethod" + " Returning null.");
            return null;
        }

        // The salt comes from kwKeyWithPassword, which plays the role of storeData2's kwkey
        // argument. An unrecognized stored method makes getSalt2 throw IllegalArgumentException.
        String encryptionSalt = getSalt2(isDebug, kwKeyWithPassword, methodStored, apiLogger);
        BigInteger kwkeyWithPassword = SrpCalculator.stretchPin(isDebug, storedKwKey, encryptionSalt, apiLogger);

        // The key is derived before the lookup, so a missing entry still costs one stretch.
        String storedData = listener.lookup(serialNo, storedKwKey);

        if (storedData == null) {
            apiLogger.log("IBKey Utils", 3, "No file by the name of " + serialNo + " was found. Returning null.");
            return null;
        }

        // The decrypted text is parsed directly, so text that is not a JSON object throws
        // JSONException.
        String decryptedData = SrpCalculator.decryptWithKey(kwkeyWithPassword.toString(16), encryptionSalt, storedData, apiLogger);

        return new JSONObject(decryptedData);

    }

    /**
     * Builds a salt string specific to the method and returns its SHA-256 as hex. Example: method
     * 6 with kwkey "ab" hashes "ab31ab".
     */
    private static String getSalt2(boolean isDebug, String kwkey, int encryptionTypeStored, ApiLogger apiLogger) {

        String salt;

        if (isDebug) {
            apiLogger.log("IBKey Utils", 1, "getSalt() start");
        }

        // Methods 2 and 3 tie the salt to Build.DISPLAY and Build.MODEL, so their data only
        // decrypts on a device reporting the same values.
        if (encryptionTypeStored == 3 || encryptionTypeStored == 2) {
            salt = Build.DISPLAY + "31" + Build.MODEL + "31" + kwkey;
            if (isDebug) {
                apiLogger.log("IBKey Utils", 2, "getSalt salt: " + salt + " ; model: " + Build.MODEL + " ; " + Build.DISPLAY +
                        " ; encryptionTypeStored: " + encryptionTypeStored);
            }
        } else if (encryptionTypeStored == 5 || encryptionTypeStored == 4) {
            // Methods 4 and 5 use the device serial, which is replaced by a fixed string in test
            // mode so that tests get a repeatable salt.
            String serial = apiLogger.isTestMode() ? "05157df51c35c338" : Build.SERIAL;
            salt = serial + "31" + kwkey;
            if (isDebug) {
                apiLogger.log("IBKey Utils", 2, "getSalt salt v2: " + salt + " ; serial: " + Build.SERIAL + " ; " + Build.MODEL +
                        " ; encryptionTypeStored : " + encryptionTypeStored);
            }
        } else if (encryptionTypeStored == 6) {
            salt = kwkey + "31" + kwkey;
            if (isDebug) {
                apiLogger.log("IBKey Utils", 2, "getSalt salt v3: " + salt + " ; encryptionTypeStored : " + encryptionTypeStored);
            }
        } else {
            // Any other value, such as 1 or 7, is rejected.
            apiLogger.log("IBKey Utils", 4, "getSalt salt invalid; encryptionTypeStored : " + encryptionTypeStored);
            throw new IllegalArgumentException("Invalid Encryption Method parameter");
        }

        byte[] digest;

        try {
            // getBytes uses the platform default charset.
            digest = CryptoUtil.digest("SHA-256", salt.getBytes());
        } catch (NoSuchAlgorithmException e) {
            apiLogger.log("IBKey Utils", 4, "hashSHA256 getHashForAlgo() exception");
            // Returns null instead of throwing, and callers pass that null salt on to stretchPin.
            return null;
        }

        // Signum 1 keeps the value non-negative. toString(16) drops leading zeros, so a digest
        // whose first byte is 0x0f yields hex starting with "f" and only 63 characters.
        BigInteger hashbi = new BigInteger(1, digest);
        return hashbi.toString(16);

    }

    /**
     * Uses SHA-1 only when algo is exactly "SHA-1"; any other value, including null, uses SHA-256.
     * Returns lowercase hex without leading zeros, or "0" when the digest is null.
     */
    static String hashString(String algo, String str) throws NoSuchAlgorithmException {

        byte[] hash;

        if (algo != null && algo.equals("SHA-1")) {
            hash = CryptoUtil.digest("SHA-1", str.getBytes());
        } else {
            hash = CryptoUtil.digest("SHA-256", str.getBytes());
        }

        return hash != null ? new BigInteger(1, hash).toString(16) : "0";

    }

}
