package atws.shared.persistent;

import app.AesHmacCrypt;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * An EncodedListStorage of untyped values whose every field is encrypted with the default keys,
 * for secrets such as tokens.
 */
public abstract class EncodedValueStorage extends EncodedListStorage<Object> {

    @Override
    protected String encodeItem(String item) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return AesHmacCrypt.encryptWithDefaults(item);
    }

    @Override
    protected String decodeItem(String item) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return AesHmacCrypt.decryptWithDefaults(item);
    }
}
