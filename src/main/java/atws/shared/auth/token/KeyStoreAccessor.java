/*
 * Protects token bytes with RSA keys kept in the platform AndroidKeyStore. Each TokenType maps to
 * one of three aliases, and a 2048-bit key pair is generated under an alias when needed. Data is
 * encrypted with the certificate's public key and decrypted with the private key, both using
 * RSA/ECB/PKCS1Padding. As the MessageCodec, decode turns plain token bytes into a TokenBlob,
 * which is either native ciphertext or, for in-memory or permanent types, a fallback ciphertext
 * keyed by the device serial; encode turns a TokenBlob back into plain bytes. Before encrypting,
 * decode ensures a key exists, and if reading the key threw, it regenerates the key and clears
 * that method's stored tokens. Static flags can force encryption, decryption or key-lookup
 * failures for testing.
 */
package atws.shared.auth.token;

import android.content.Context;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.DeviceIdentity;
import app.LogUtils;
import app.SimulationFlag;
import app.ThrottledLogger;

import atws.shared.app.BaseClient;
import atws.shared.app2.ComponentLocator;

import com.connection.auth2.AuthMethod;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.TokenBlob;
import com.connection.auth2.TokenType;
import com.connection.util.ByteCipher;
import com.connection.util.DebugLog;
import com.connection.util.MessageCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * Provides access to the Android native key store.
 * Marshmallow (6.0) introduces a new recommended API.
 */
public class KeyStoreAccessor implements MessageCodec {

    /**
     * When set, encryptData throws before touching any key, so decode goes to its fallback branch
     * or returns null.
     */
    public final static SimulationFlag encryptFailureSimulation = new SimulationFlag("Android native Key Store API Failure simulation BZ99573/99580");
    /**
     * When set, decryptData throws before touching any key, so encode returns null for native
     * blobs.
     */
    public final static SimulationFlag decryptFailureSimulation = new SimulationFlag("Android native Key Store API Failure simulation BZ99573/99580");
    /**
     * One-shot: getPrivateKeyEntry throws once for the matching alias and then clears this field.
     */
    public static KeyAlias simulatedKeyAlias;

    /**
     * Controls whether alias lists and generated key objects are written to the log.
     */
    protected boolean isVerboseLogging() {
        return AuthenticationHandler.isEnabled();
    }

    /**
     * The alias strings are the entry names in the key store; changing one means existing keys
     * under the old name are no longer found.
     */
    public enum KeyAlias {
        FINGERPRINT_TST_KEY_STORE_ALIAS("TST"),
        PIN_TST_KEY_STORE_ALIAS("PIN_TST"),
        COMMON_NONE_EXPIRED_KEY_STORE_ALIAS("COMMON_NONE_EXPIRED_KEY");

        private final String alias;

        private String getAlias() {
            return alias;
        }

        KeyAlias(final String alias) {
            this.alias = alias;
        }

        @Override
        public String toString() {
            return alias;
        }
    };

    private final ThrottledLogger log = new ThrottledLogger("KeyStoreAccessor:");
    private volatile KeyStore keyStore;

    /**
     * AndroidKeyStore has to be loaded, with a null stream, before any alias or entry call. The
     * constructor throws rather than returning an unloaded accessor.
     */
    public KeyStoreAccessor() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        logKeyStoreState("Key store init done!");
    }

    /**
     * On Marshmallow and later, only the first alias enumerated is inspected; an empty store or
     * any failure yields false. Before that, KeyChain reports whether RSA keys in general are
     * hardware-bound, not any particular key.
     */
    protected boolean isHardwareBackedKeyStore() throws KeyStoreException {
        boolean result = false;
        if (supportsKeyGenParameterSpec()) {
            final Enumeration<String> aliases = keyStore.aliases();
            if (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                try {
                    KeyStore.PrivateKeyEntry entry = loadPrivateKeyEntry(alias);
                    PrivateKey key = entry.getPrivateKey();
                    final KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
                    final KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);
                    result = keyInfo.isInsideSecureHardware();
                } catch (final Exception e) {
                    LogUtils.logError("isHardwareBackedKeyStore error: " + e, e);
                }
            }
        } else {
            result = KeyChain.isBoundKeyAlgorithm(KeyProperties.KEY_ALGORITHM_RSA);
        }
        return result;
    }

    /**
     * Resolves the alias from the token type and delegates to generateStoreKey.
     */
    public boolean generateKeyForToken(final TokenType token, final long notAfter, final boolean replace, final Context context) {
        return generateStoreKey(token, getKeyAlias(token), notAfter, replace, context);
    }

    /**
     * Returns true without touching the store when the alias exists and replace is false, whatever
     * that key's end date. Returns false if any step throws.
     */
    public boolean generateStoreKey(TokenType token, String alias, long notAfter, boolean replace, Context context) {
        boolean generated = false;

        Date startDate;
        // A zero notAfter asks for the token's default end date: the next Sunday at 1:00 for TST
        // tokens, and still zero for all others.
        if (notAfter == 0) {
            notAfter = getStartDateForToken(token);
        }

        try {
            if (keyStore.containsAlias(alias)) {
                if (!replace) {
                    return true;
                }
                deleteKey(alias);
            }

            final Calendar cal = Calendar.getInstance();
            final Calendar notAfterCal = Calendar.getInstance();
            notAfterCal.add(Calendar.YEAR, 15);

            Date notAfterDate;
            // Any notAfter still zero or negative at this point becomes 15 years from now.
            // Example: PIN_TST with notAfter 0 gets 0 from getStartDateForToken, so its
            // certificate ends 15 years ahead.
            if (notAfter > 0) {
                notAfterDate = new Date(notAfter);
            } else {
                notAfterDate = notAfterCal.getTime();
            }
            startDate = cal.getTime();

            log.logInfoFlag(
                    String.format("KeyStoreAccessor.generateStoreKey for \"%s\" start date=\"%s\", end date=\"%s\"",
                            token, LoadedTokenData.DATE_FORMAT.format(startDate),
                            LoadedTokenData.DATE_FORMAT.format(notAfterDate)), true);

            DebugLog keyGenLog = new DebugLog();

            keyGenLog.start();
            final KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            AlgorithmParameterSpec spec;
            if (supportsKeyGenParameterSpec()) {
            	// The key is limited to PKCS#1 padding, which must stay consistent with the
            	// RSA/ECB/PKCS1Padding transformation that encryptData and decryptData request
            	// from this key.
            	spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256,
                        	        KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings( KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setCertificateSerialNumber(BigInteger.TEN)
                        .setCertificateNotBefore(startDate)
                        .setCertificateNotAfter(notAfterDate)
                        .setKeySize(2048)
                        .build();
            } else {
            	// Before Marshmallow the older spec is used; it needs a Context and a certificate
            	// subject and has no purpose or padding settings.
            	spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(alias)
                        .setSubject(new X500Principal("CN=Sample Trading Co, O=STC"))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(startDate)
                        .setEndDate(notAfterDate)
                        .setKeySize(2048)
                        .build();
            }

            kpGenerator.initialize(spec);
            KeyPair kp = kpGenerator.generateKeyPair();

            keyGenLog.stop();
            log.logInfoFlag("Generated " + alias + " New spec:" + supportsKeyGenParameterSpec() + " " + keyGenLog.describe(), true);

            if (isVerboseLogging()) {
                log.logInfoFlag("\n prk=" + kp.getPrivate() + "\n puk=" + kp.getPublic(), true);
            }
            generated = true;
        } catch (final Exception e) {
            log.logError("Failed to generate key store key!", e);
        }
        return generated;
    }

    protected boolean supportsKeyGenParameterSpec() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Logs the alias list after deleting, which generateStoreKey relies on when it replaces a key.
     */
    protected void deleteKey(final String alias) throws KeyStoreException {
        keyStore.deleteEntry(alias);
        logKeyStoreState("Key deleted!");
    }

    private byte[] encryptWithToken(TokenType type, byte[] data) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        return encryptData(getKeyAlias(type), data);
    }

    protected byte[] encryptData(final String alias, final byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        if (encryptFailureSimulation.isSet()) {
            throw new KeyStoreException("Simulated Encryption exception (BZ99573/99580)");
        }

        byte[] byteResult = null;

        // The public key comes from the stored certificate. A single RSA block is produced, so
        // with a 2048-bit key and PKCS#1 padding the input can be at most 245 bytes.
        KeyStore.PrivateKeyEntry entry = loadPrivateKeyEntry(alias);
        PublicKey publicKey = entry.getCertificate().getPublicKey();
        Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
        cipherOutputStream.write(data);
        // RSA output is emitted only when the cipher is finalised, which happens on close, so the
        // byte array must be read after this call.
        cipherOutputStream.close();

        byteResult = outputStream.toByteArray();
        log.logInfoFlag("data encrypted", true);

        return byteResult;
    }

    /**
     * Resolves the alias from the token type and loads its entry, unless the one-shot key-lookup
     * simulation matches that alias.
     */
    public KeyStore.PrivateKeyEntry getPrivateKeyEntry(final TokenType type) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        String alias = getKeyAlias(type);
        if (simulatedKeyAlias != null && LogUtils.matches(alias, simulatedKeyAlias.getAlias())) {
            simulatedKeyAlias = null;
            throw new KeyStoreException("Simulated KeyEntry Exception (MOBILEPLAT-163)");
        }
        return loadPrivateKeyEntry(alias);
    }

    private KeyStore.PrivateKeyEntry loadPrivateKeyEntry(final String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        // KeyStore.getEntry returns null when the alias has no entry. No protection parameter is
        // passed, because AndroidKeyStore entries are not password-protected.
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
    }

    private byte[] decryptWithToken(TokenType type, byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        return decryptData(getKeyAlias(type), data);
    }

    protected byte[] decryptData(final String alias, final byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        if (decryptFailureSimulation.isSet()) {
            throw new KeyStoreException("Simulated Decryption Exception (BZ99573/99580)");
        }

        byte[] byteResult = null;

        final KeyStore.PrivateKeyEntry entry = loadPrivateKeyEntry(alias);
        PrivateKey privateKey = entry.getPrivateKey();
        final Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        output.init(Cipher.DECRYPT_MODE, privateKey);

        // The plaintext length is known only once the stream ends, so bytes are collected one at a
        // time and then copied into an array.
        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(data), output);
        ArrayList<Byte> values = new ArrayList<Byte>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byteResult = new byte[values.size()];
        for (int i = 0; i < byteResult.length; i++) {
            byteResult[i] = values.get(i);
        }
        log.logInfoFlag("data decrypted", true);

        return byteResult;
    }

    /**
     * The message is always logged; without verbose logging the alias list is logged empty, as
     * "[]".
     */
    private void logKeyStoreState(final String from) throws KeyStoreException {
        final List<String> aliases = new ArrayList<String>();
        if (isVerboseLogging()) {
            final Enumeration<String> enumeration = keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                aliases.add(enumeration.nextElement());
            }
        }
        log.logInfoFlag(from + "\n" + aliases.toString(), true);
    }

    /**
     * NONE, in-memory, soft, permanent and SST tokens share one common key, while TST and TST_PIN
     * each get their own key. Any other type yields null and logs a failure, and the key store
     * calls then fail on the null alias.
     */
    private static String getKeyAlias(final TokenType token) {
        String alias;
        if (token == TokenType.NONE ||
                token == TokenType.K_IN_MEMORY ||
                token == TokenType.SOFT_TOKEN ||
                token == TokenType.PERM_TOKEN ||
                token == TokenType.SST_TOKEN) {

            alias = KeyAlias.COMMON_NONE_EXPIRED_KEY_STORE_ALIAS.getAlias();

        } else if (token == TokenType.TST_TOKEN) {

            alias = KeyAlias.FINGERPRINT_TST_KEY_STORE_ALIAS.getAlias();

        } else if (token == TokenType.TST_PIN_TOKEN) {

            alias = KeyAlias.PIN_TST_KEY_STORE_ALIAS.getAlias();
        } else {
            alias = null;
        }

        if (alias == null) {
            LogUtils.logFailure("Failed to provide keystore alias for token:" + token);
        }
        return alias;
    }

    /**
     * Despite its name, the value becomes the certificate end date in generateStoreKey.
     */
    private static long getStartDateForToken(TokenType token) {
        long result;

        if (token == TokenType.TST_TOKEN) {
            result = getDayBoundaryMillis(true);
        } else {
            // no explicit date; the caller falls back to its default
            result = 0;
        }

        return result;
    }

    /**
     * @param forward direction of the search.
     *                If true the nearest Sunday after or at now is taken.
     *                If false the nearest Sunday before now is taken.
     * @return the found Sunday with time set to 1:00
     */
    protected static long getDayBoundaryMillis(final boolean forward) {

        return computeDayBoundary(forward, Calendar.getInstance());
    }


    /**
     * The calendar passed in is modified and ends at the result. Forward from Wednesday 10:00,
     * each step adds 86400000 ms until Thursday, Friday, Saturday and then Sunday, giving Sunday
     * 1:00. On a Sunday, 1:00 is the cut-off: going forward at 0:30 keeps the same Sunday, while
     * at 5:00 it moves to the next Sunday. Going back at 5:00 keeps the same Sunday, while at 0:30
     * it moves to the previous Sunday. The millisecond field is not reset.
     */
    protected static long computeDayBoundary(final boolean forward, Calendar calendar) {
        long startTime = calendar.getTimeInMillis();

        boolean canLookup = (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        if (canLookup) {
            // on Sunday itself the 1:00 mark decides whether to move on
            setToOneAm(calendar);
            if (forward) {
                canLookup = startTime >= calendar.getTimeInMillis();
            } else {
                canLookup = startTime < calendar.getTimeInMillis();
            }
            // The original moment is restored so that any stepping starts from the caller's time
            // rather than from 1:00.
            calendar.setTimeInMillis(startTime);
        } else {
            canLookup = true;
        }

        if (canLookup) {
            while (canLookup) {
                calendar.setTimeInMillis(calendar.getTimeInMillis() + (forward ? 1 : -1) * 86400000L);
                canLookup = calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY;
            }
        }

        setToOneAm(calendar);
        return calendar.getTimeInMillis();
    }

    private static void setToOneAm(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
    }

    /**
     * Only the common key used by NONE and related token types is ensured here; TST and PIN keys
     * are created later, when they are needed.
     */
    public void initializeKeys(final Context context) {
        ensureKeyForToken(TokenType.NONE, context);
    }

    /**
     * If the key is missing or could not be read, a new one is generated with replace set to true.
     * Stored tokens are cleared only when reading threw; a key that is simply absent is generated
     * without clearing anything.
     */
    private void ensureKeyForToken(TokenType type, Context context) {
        KeyStore.PrivateKeyEntry entry = null;
        String error = null;
        try {
            entry = getPrivateKeyEntry(type);
        } catch (Throwable e) {
            error = e.getMessage();
            if (error == null) {
                // An exception without a message still yields a non-empty error, so tokens are
                // cleared for every read failure.
                error = e.toString();
            }
            LogUtils.logError(String.format("Failed read key for %s", type), e);
        }
        if (entry == null) {
            try {
                generateKeyForToken(type, 0, true, context);
            } catch (Throwable e) {
                LogUtils.logError(String.format("Failed generate key for %s", type), e);
            }
            if (LogUtils.isNotEmpty(error)) {
                LogUtils.logFailure(String.format("Due error removed \"%s\" token:", type) + error);
                // The token type id is mapped to an AuthMethod, and the stored tokens for that
                // method are cleared.
                BaseClient.getInstance().clearTokens(AuthMethod.fromId(type.getId()), true);
            }
        }
    }

    @Override
    public TokenBlob decode(byte[] dataIn, TokenType type) {
        // Despite its name, this encrypts: it makes sure the type's key exists first, then tries
        // native RSA encryption.
        ensureKeyForToken(type, ComponentLocator.getAppSettings().getApplication().getApplicationContext());

        TokenBlob tokenBlob = null;
        byte[] data = null;

        try {
            data = encryptWithToken(type, dataIn);
            tokenBlob = TokenBlob.ofNative(data);
        } catch (Throwable e) {
            LogUtils.logError(String.format("KeyStoreAccessor:failed to encrypt data by key=%s", type), e);
        }

        // Only in-memory or permanent types fall back: the Base64 text of the input is encrypted
        // with ByteCipher, keyed by the device serial's bytes. If both attempts fail, or another
        // type's native attempt fails, the result is null.
        if (tokenBlob == null && type.isInMemoryOrPermanent()) {
            try {
                final byte[] bytes = Base64.encode(dataIn, Base64.DEFAULT);
                final String in = new String(bytes, "UTF-8");
                data = ByteCipher.encrypt(in, DeviceIdentity.getInstance().getSerial().getBytes());
                tokenBlob = TokenBlob.ofFallback(data);
                LogUtils.logMessage(String.format("KeyStoreAccessor:%s encrypted by fallback case", type));
            } catch (Throwable e) {
                LogUtils.logError(String.format("KeyStoreAccessor:failed to fallback-encrypt data by key=%s", type), e);
            }
        }
        return tokenBlob;
    }

    /**
     * Reverses decode: native blobs are RSA-decrypted with the type's key, and other blobs are
     * ByteCipher-decrypted with the device serial, then Base64-decoded. dataIn must be non-null.
     * The result keeps the input's blob type, or is null if decryption failed.
     */
    @Override
    public TokenBlob encode(TokenBlob dataIn, TokenType type) {
        byte[] decoded = null;
        final byte[] bytes;
        if (dataIn.isNativeApi()) {
            try {
                bytes = decryptWithToken(type, dataIn.getData());
                decoded = bytes;
            } catch (Exception e) {
                LogUtils.logError(String.format("Failed to decrypt dataIn by key=%s", type), e);
            }
        } else {
            try {
                decoded = Base64.decode(ByteCipher.decrypt(dataIn.getData(), (DeviceIdentity.getInstance().getSerial()).getBytes()).getBytes("UTF-8"), 0);
            } catch (Throwable t) {
                LogUtils.logFailure(String.format("KeyStoreAccessor:failed to fallback-decrypt data by key=%s", type));
            }
        }
        return decoded != null ? new TokenBlob(decoded, dataIn.getBlobType()) : null;
    }
}
