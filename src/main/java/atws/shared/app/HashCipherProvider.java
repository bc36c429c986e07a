package atws.shared.app;

import com.connection.auth2.CipherProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * CipherProvider of this platform: a SHA-1 hash. readBytes gives the hash of every byte written
 * since the provider was made; transform gives the hash of its input alone.
 */
public class HashCipherProvider extends CipherProvider {
    private final MessageDigest digest;

    private HashCipherProvider() throws NoSuchAlgorithmException {
        digest = MessageDigest.getInstance("SHA-1");
    }

    /** Install plugin on this platform: every later CipherProvider.getInstance() is one of these. */
    public static void install() {
        setFactory(new CipherFactory() {
            @Override
            public CipherProvider create() throws NoSuchAlgorithmException {
                return new HashCipherProvider();
            }
        });
    }

    @Override
    public void writeByte(final byte b) {
        digest.update(b);
    }

    @Override
    public void writeBytes(final byte[] b) {
        digest.update(b);
    }

    @Override
    public byte[] readBytes() {
        return digest.digest();
    }

    @Override
    public byte[] transform(final byte[] input) {
        try {
            return MessageDigest.getInstance(digest.getAlgorithm()).digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
