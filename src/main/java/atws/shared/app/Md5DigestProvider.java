package atws.shared.app;

import com.connection.auth2.DigestProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * DigestProvider of this platform: an MD5 digest (16 bytes, as the cloud storage's Content-MD5
 * takes it).
 */
public class Md5DigestProvider extends DigestProvider {
    private final MessageDigest digest;

    private Md5DigestProvider() throws NoSuchAlgorithmException {
        digest = MessageDigest.getInstance("MD5");
    }

    /** Install plugin on this platform: every later DigestProvider.getInstance() is one of these. */
    public static void install() {
        setFactory(new DigestFactory() {
            @Override
            public DigestProvider create() throws NoSuchAlgorithmException {
                return new Md5DigestProvider();
            }
        });
    }

    @Override
    public byte[] digest(final byte[] input) {
        return digest.digest(input);
    }
}
