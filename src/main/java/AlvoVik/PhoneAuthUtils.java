package AlvoVik;

import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Contains some utility methods to help with dialing in phone auth service.
 */
final class PhoneAuthUtils {

    /**
     * Callback prefixes accepted for TWS seamless auth; the match is a plain case-sensitive prefix
     * check.
     */
    private static String[] allowedSchemes = {"ibtws://", "httws://", "ipadtws://", "atprotws://", "lynxtrader://", "tttws://"};

    /**
     * Verify the verifier sent in a TWS challenge.
     * @return true if the verifier matches the hash of the challenge digits and the serial number
     */
    static boolean verifyTwsChallenge(final boolean debug, final String challenge, final String serialNo, final String verifier, final ApiLogger logger) throws NoSuchAlgorithmException {
        if (debug){logger.log("IBKey PhoneAuthUtils", 1, "phoneAuthVerifyTWSChallenge() called");}

        boolean verified = false;
        //generate the hash ourselves and check the output
        if (verifier == null){
            if (debug){logger.log("IBKey PhoneAuthUtils", 2, " null verifier");}
        }
        else {
            // Only the digits of the challenge go into the hash, so separators or letters in it
            // are ignored. The digits are then read as hex.
            StringBuilder stripped =  new StringBuilder();
            char[] chars = challenge.toCharArray();
            for (char c : chars){
                if (Character.isDigit(c)){
                    stripped.append(c);
                }
            }
            String hex = SrpCalculator.hashBytesHex("SHA-1", new byte[][]{CryptoUtil.hexToBytes(stripped.toString()), CryptoUtil.hexToBytes(serialNo)}).toUpperCase();
            if (debug){logger.log("IBKey PhoneAuthUtils", 2, "  hashed: " + hex);}
            if (debug){logger.log("IBKey PhoneAuthUtils", 2, "verifier: " + verifier);}
            // The comparison ignores case, so the verifier may be sent in upper or lower case hex.
            verified = verifier.equalsIgnoreCase(hex);
        }

        //return true if verification is successful, false otherwise
        return verified;
    }

    /**
     * This is not exhaustive, just make sure that the callback is under one of the allowed schemes.
     * @param debug if this is true then we print some debug messages
     * @param logger This is our logger that handles debug message logging.
     * @return true if the callback starts with one of the allowed schemes
     */
    static boolean isTwsCallbackApproved(final boolean debug, final String callback, final ApiLogger logger){
        if (debug){logger.log("IBKey PhoneAuthUtils", 1, "phoneAuthVerifyTWSCallback() called");}
        boolean flag = false;
        for (int i = 0; i < allowedSchemes.length; i++){
            if (callback.startsWith(allowedSchemes[i])){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Check the hash of the given UUID against the hash we save in our preference store.  Remove the saved encryption
     * method in case of a mismatch.
     * @param debug if it is true then we print debug messages
     * @param logger This is our logger that handles debug message logging.
     * @return true if the UUID has been changed, false otherwise.
     */
    static boolean isHashedUuidChanged(boolean debug, String uuid, PreferenceStore preferenceStore, ApiLogger logger) throws NoSuchAlgorithmException {
        boolean changed = false;

        String savedHuuid = preferenceStore.getString("HASHED_1_UUID");
        if (debug) {logger.log("IBKey PhoneAuthUtils", 2, "saved hashed UUID: " + (savedHuuid == null ? "null" : "<redacted>"));}
        if (savedHuuid == null){
            logger.log("IBKey PhoneAuthUtils", 3, "Warning: No hashed UUID saved in preferences");
        }
        else {
            // A mismatch also removes the encryptionMethod preference, so the encrypted file can
            // no longer be read until recovery happens.
            changed = !savedHuuid.equals(EncryptedDataUtils.hashString("SHA-1", uuid));
            if (changed) {
                //delete saved encryptionMethod string
                preferenceStore.remove("encryptionMethod");
            }
        }

        return changed;
    }

    /**
     * Save the hash of the UUID in the preference store for future use.
     * @param debug if it is true then we print debug messages
     * @param logger  This is our logger that handles debug message logging.
     */
    static void saveHashedUuid(boolean debug, String uuid, PreferenceStore preferenceStore, ApiLogger logger) throws NoSuchAlgorithmException {
        final String huuid1 = EncryptedDataUtils.hashString("SHA-1", uuid);

        //save hashed default UUID
        if (debug){logger.log("IBKey PhoneAuthUtils", 1, "phoneAuthSaveHUUID() called");}
        preferenceStore.putString("HASHED_1_UUID", huuid1);
    }

    /**
     * Save the serialNo/ocraKey/counter data from the given JSON
     * to the encrypted file.
     * @param debug if this is true then we print some debug messages
     * @param jsonData JSON holding serialNo, ocraKey and counter.
     * @param logger  This is our logger that handles debug message logging.
     * @return true if we successfully stored data, false otherwise
     */
    static boolean saveKeys(final boolean debug, final String uuid, final String huuid, JSONObject jsonData, final ClientDelegate clientDelegate, final PreferenceStore preferenceStore, final ApiLogger logger){
        if (debug){
            logger.log("IBKey PhoneAuthUtils", 2, "phoneAuthSaveKeys() called");
        }

        boolean success = true;
        try {
            // Any failure, including a missing JSON key, is logged and turned into false instead
            // of being thrown.
            EncryptedDataUtils.storeData2(debug, uuid, huuid, "encryptedTestStorage", jsonData.getString("serialNo"), jsonData.getString("ocraKey"),
                    jsonData.getInt("counter")+1, clientDelegate, preferenceStore, logger);
        } catch (Exception e) {
            logger.logException("IBKey PhoneAuthUtils", "Failed to store data", e);
            success = false;
        }

        //return true if success, false otherwise
        return  success;
    }

    /**
     * Read and decrypt the encrypted data file into a JSONObject.
     * @param debug if this is true then we print debug messages
     * @param logger This is our logger that handles debug message logging.
     * @return the decrypted data or null if reading fails.
     */
    static JSONObject readKeys(boolean debug, String uuid, String huuid, ClientDelegate clientDelegate, PreferenceStore preferenceStore, ApiLogger logger){
        if (debug){logger.log("IBKey PhoneAuthUtils", 2, "phoneAuthReadKeys() called");}

        JSONObject data = null;
        try {
            // A failure is swallowed and logged only in debug mode; callers see null.
            data = EncryptedDataUtils.loadStoredData(debug, uuid, huuid, "encryptedTestStorage", clientDelegate, preferenceStore, logger);
        } catch (Exception e) {
            if (debug){logger.logException("IBKey PhoneAuthUtils", "Failed to read data", e);}
        }

        return data;
    }

    /**
     * Decrypt a legacy data file into a JSONObject
     * @param debug if this is true then we print some debug messages
     * @param logger This is our logger that handles debug message logging.
     * @return the decrypted data file or null if decryption fails.
     */
    @Deprecated
    static JSONObject decryptMigratedKeys(boolean debug, String serialNumber, String uuidPassword, String uuid, PreferenceStore preferenceStore, ApiLogger logger){
        if (debug){logger.log("IBKey PhoneAuthUtils", 2, "phoneAuthDecryptMigration() called");}

        JSONObject newData = null;
        try {
            //load and decrypt old data (one legacy encrypted file)
            newData = EncryptedDataUtils.loadDataLegacy(debug, uuidPassword, uuid, serialNumber, preferenceStore, logger);
        }
        catch (Exception e){
            logger.logException("IBKey PhoneAuthUtils", "Failed to decrypt data", e);
        }

        return newData;
    }

    /**
     * Clear out encrypted data and the stored preferences.  Use if you want to wipe
     * activation and would like repeat an activation or activate IB Key for the first time on a device.
     * @param logger This is our logger that handles debug message logging.
     * @return true is no errors hit, false otherwise
     */
    static boolean resetStorage(final boolean debug, final PreferenceStore preferenceStore, final ClientDelegate clientDelegate, final ApiLogger logger) {
        // Every removal is tried even when an earlier one fails, so that as much state as possible
        // is cleared.
        logger.log("IBKey PhoneAuthUtils", 2, "phoneAuthResetStorage() called");

        boolean backupUrlPrefRemoved = preferenceStore.remove("PROD_BACKUP_URL");
        boolean encryptionMethodPrefRemoved = preferenceStore.remove("encryptionMethod");
        boolean hasAssociatedDebitCardPrefRemoved = preferenceStore.remove("HAS_ASSOCIATED_DEBIT_CARD");
        boolean lastReportedAtPrefRemoved = preferenceStore.remove("LAST_REPORTED_AT");
        boolean pushLastSavedAtPrefRemoved = preferenceStore.remove("PUSH_LAST_SAVED_AT");
        boolean debitCardsPrefRemoved = preferenceStore.remove("DEBIT_CARDS");
        boolean appActivatedPrefRemoved = preferenceStore.remove("IBK_APP_ACTIVATED");
        boolean dcMerchantsPrefRemoved = preferenceStore.remove("DC_MERCHANTS");
        boolean bankingAvailablePefRemoved = preferenceStore.remove("BANKING_AVAILABLE");
        boolean ddAccountsPrefRemoved = preferenceStore.remove("DIRECT_DEBIT_ACCOUNTS");
        boolean ddAvailablePrefRemoved = preferenceStore.remove("DIRECT_DEBIT_AVAILABLE");
        boolean initMessagePrefRemoved = preferenceStore.remove("INIT_MESSAGE");
        boolean hasInitMessagePrefRemoved = preferenceStore.remove("HAS_INIT_MESSAGE");

        // A false result here is logged as fileDeleted.
        boolean fileDeleted = clientDelegate.isAllowed("encryptedTestStorage");
        if (!fileDeleted){logger.log("IBKey PhoneAuthUtils", 3, "fileDeleted false");}
        if (!backupUrlPrefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "backupUrlPrefRemoved false");}
        if (!encryptionMethodPrefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "encryptionMethodPrefRemoved false");}
        if (!hasAssociatedDebitCardPrefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "hasAssociatedDebitCardPrefRemoved false");}
        if (!lastReportedAtPrefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "lastReportedAtPrefRemoved false");}
        if (!pushLastSavedAtPrefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "pushLastSavedAtPrefRemoved false");}
        if (!debitCardsPrefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "debitCardsPrefRemoved false");}
        if (!appActivatedPrefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "appActivatedPrefRemoved false");}
        if (!dcMerchantsPrefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "dcMerchantsPrefRemoved false");}
        if (!bankingAvailablePefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "bankingAvailablePefRemoved false");}
        if (!ddAccountsPrefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "ddAccountsPrefRemoved false");}
        if (!ddAvailablePrefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "ddAvailablePrefRemoved false");}
        if (!initMessagePrefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "initMessagePrefRemoved false");}
        if (!hasInitMessagePrefRemoved){logger.log("IBKey PhoneAuthUtils", 3, "hasInitMessagePrefRemoved false");}

        //return true if no errors and false otherwise
        boolean success = fileDeleted && backupUrlPrefRemoved && encryptionMethodPrefRemoved && appActivatedPrefRemoved;
        return success;
    }

    /**
     * Removes the LAST_REPORTED_AT preference.
     * @param logger This is our logger that handles debug message logging.
     */
    static void resetReportStorage(PreferenceStore preferenceStore, ApiLogger logger){
        logger.log("IBKey PhoneAuthUtils", 2, "phoneAuthResetReportStorage() called");

        preferenceStore.remove("LAST_REPORTED_AT");
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
