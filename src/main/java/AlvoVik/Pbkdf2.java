package AlvoVik;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

final class Pbkdf2 {
 
    /**
     * Implementation of PBKDF2 (RFC2898).
     *
     * @param mac initialized by the key to use during key generation
     * @param salt to use during key generation
     * @param iterations number of iterations for key generation
     * @param derivedKey array of derived key bytes (must be initialized to key length)
     * @param keyLength number of key bytes to derive
     * @throws GeneralSecurityException if the requested key length is too long
     */
    static void deriveKeyBytes(final Mac mac, final byte[] salt, final int iterations, final byte[] derivedKey, int keyLength) throws GeneralSecurityException {
        final int macLength = mac.getMacLength();
 
        // RFC 2898 caps the output at (2^32 - 1) blocks of the MAC length; the comparison is done
        // in double, so an int overflow cannot happen here.
        if (keyLength > (Math.pow(2, 32) - 1) * macLength) {
            throw new GeneralSecurityException("Requested key length too long");
        }
 
        byte[] U = new byte[macLength];
        byte[] T = new byte[macLength];
        byte[] block1 = new byte[salt.length + 4];
 
        // Number of blocks, rounded up. Example: keyLength 40 with a 20-byte SHA-1 MAC gives l = 2
        // and r = 20; keyLength 32 gives l = 2 and r = 12.
        final int l = (int) Math.ceil((double)keyLength / macLength);
        final int r = keyLength - (l - 1) * macLength;
 
        System.arraycopy(salt, 0, block1, 0, salt.length);
 
        // The block index starts at 1 and is appended big-endian after the salt, as the RFC
        // requires.
        for (int i = 1; i <= l; i++) {
            block1[salt.length + 0] = (byte) ((i >> 24) & 0xff);
            block1[salt.length + 1] = (byte) ((i >> 16) & 0xff);
            block1[salt.length + 2] = (byte) ((i >> 8) & 0xff);
            block1[salt.length + 3] = (byte) ((i >> 0) & 0xff);
 
            mac.update(block1);
            mac.doFinal(U, 0);
            System.arraycopy(U, 0, T, 0, macLength);
 
            // U_1 was already folded into T, so iterations of 1 or less still produce one MAC
            // round per block.
            for (int j = 1; j < iterations; j++) {
                mac.update(U);
                mac.doFinal(U, 0);
 
                for (int k = 0; k < macLength; k++) {
                    T[k] ^= U[k];
                }
            }
 
            // Only the last block is cut short to r bytes, so derivedKey must hold at least
            // keyLength bytes.
            System.arraycopy(T, 0, derivedKey, (i - 1) * macLength, (i == l ? r : macLength));
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
