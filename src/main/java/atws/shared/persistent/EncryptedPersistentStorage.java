/*
 * Adds encryption to EncodedListStorage by overriding its per-item encode and decode hooks with
 * AesHmacCrypt's default-setting calls. Subclasses supply only the field conversion and a storage
 * name.
 */
package atws.shared.persistent;

import app.AesHmacCrypt;
import app.LogUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Encoded list of persistent data with encrypted items.
 */
public abstract class EncryptedPersistentStorage<T> extends EncodedListStorage<T> {

    @Override
    protected String decodeItem(String encodedString)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Any encoding or crypto exception propagates to the caller instead of being handled here.
        return AesHmacCrypt.decryptWithDefaults(encodedString);
    }

    @Override
    protected String encodeItem(String decodedString)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null item is passed through LogUtils.orEmpty before encryption rather than being
        // handed over as null.
        return AesHmacCrypt.encryptWithDefaults(LogUtils.orEmpty(decodedString));
    }
}
