/*
 * Keeps one lazily created KeyStoreAccessor and uses it to turn strings into Base64 text and back.
 * encryptString takes the UTF-8 bytes through the accessor's decode and Base64-encodes the
 * resulting data. decryptString Base64-decodes the text, takes the bytes through encode and reads
 * the result as UTF-8. Both log any failure and return null.
 */
package atws.ibkey;

import android.util.Base64;

import app.ThrottledLogger;

import atws.shared.app.ClientEnvironment;
import atws.shared.auth.token.KeyStoreAccessor;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.TokenBlob;
import com.connection.auth2.TokenType;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class IbKeyStringCipher extends KeyStoreAccessor {

    private static IbKeyStringCipher instance;
    private static ThrottledLogger logger = new ThrottledLogger("KSA");
    /**
     * Set once per instance from the base class's hardware-backed check during construction.
     */
    private final boolean keyStoreReady = isHardwareBackedKeyStore();

    public boolean isKeyStoreReady() {
        return keyStoreReady;
    }

    public static IbKeyStringCipher getInstance() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Created on the first call. If the constructor throws, the exception reaches the caller
        // and instance stays null, so the next call tries again.
        if (instance == null) {
            instance = new IbKeyStringCipher();
        }
        return instance;
    }

    private IbKeyStringCipher() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    }

    @Override
    protected boolean isVerboseLogging() {
        // Verbose logging is on when the client environment is ready or the authentication handler
        // is enabled.
        return ClientEnvironment.isReady() || AuthenticationHandler.isEnabled();
    }

    public static String encryptString(final String string) {
        String ret = null;

        // A null string fails inside the try with a NullPointerException, which is logged and
        // yields null.
        try {
            final byte[] bytes = string.getBytes("UTF-8");
            final TokenBlob blob = getInstance().decode(bytes, TokenType.NONE);
            ret = Base64.encodeToString(blob.getData(), Base64.DEFAULT);
        } catch (Exception e) {
            logger.logError("encryptString error:  " + e, e);
        }

        return ret;
    }

    public static String decryptString(final String string) {
        if (string != null) {
            try {
                final TokenBlob blob = getInstance().encode(TokenBlob.ofNative(Base64.decode(string, Base64.DEFAULT)), TokenType.NONE);
                // A null blob, a null input, undecodable Base64 or any exception during the round
                // trip all end in a null result.
                if (blob != null) {
                    final byte[] data = blob.getData();
                    return new String(data, 0, data.length, "UTF-8");
                }
            } catch (Exception e) {
                logger.logError("decryptString error:  " + e, e);
            }
        }
        return null;
    }
}
