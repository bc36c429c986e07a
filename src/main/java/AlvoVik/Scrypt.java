/*
 * Derives a key with scrypt. Password and salt are first expanded by Pbkdf2.deriveKeyBytes into p
 * blocks of 128·r bytes. roMix then mixes each block in place: it fills a table with n successive
 * states and reads it back in an order chosen by the data. The output comes from a second
 * Pbkdf2.deriveKeyBytes call over the mixed blocks with the same password MAC. blockMix and
 * salsa20_8 are roMix's inner steps, and the table v and buffer xy are allocated once and reused
 * for all p blocks.
 */
package AlvoVik;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The scrypt key derivation function (RFC 7914): PBKDF2-HMAC-SHA256 around the memory-hard
 * ROMix of Salsa20/8 blocks.
 */
final class Scrypt {

    private Scrypt() {
    }

    /**
     * Derives dkLen bytes from the password and salt with cost n (a power of 2 above 1), block
     * size r and parallelization p.
     */
    static byte[] scrypt(byte[] passwd, byte[] salt, int n, int r, int p, int dkLen) throws GeneralSecurityException {
        // n & (n - 1) is zero only for powers of two (1024 & 1023 = 0, but 1000 & 999 is not);
        // roMix relies on this to reduce indexes mod n with a mask.
        if (n < 2 || (n & (n - 1)) != 0) {
            throw new IllegalArgumentException("N must be a power of 2 greater than 1");
        }
        // These bounds keep 128·r·n and 128·r·p within int range, so the array sizes below cannot
        // overflow; with r = 8 the largest allowed power of two for n is 2^20.
        if (r < 1 || p < 1 || n > Integer.MAX_VALUE / 128 / r || p > Integer.MAX_VALUE / 128 / r) {
            throw new IllegalArgumentException("parameters out of range");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        // One keyed MAC serves both derivations, the expansion before mixing and the final one.
        mac.init(new SecretKeySpec(passwd, "HmacSHA256"));

        int blockSize = 128 * r;
        byte[] b = new byte[p * blockSize];
        Pbkdf2.deriveKeyBytes(mac, salt, 1, b, b.length);

        // xy holds the 2r 16-word outputs of a blockMix; v holds n copies of the 32r-word state,
        // 128·r·n bytes, e.g. 16 MiB for n = 16384, r = 8.
        int[] xy = new int[64 * r];
        int[] v = new int[32 * r * n];
        for (int i = 0; i < p; i++) {
            // Each of the p blocks is mixed in turn at offset i·128r, which is why sharing v and
            // xy between them is possible.
            roMix(b, i * blockSize, r, n, v, xy);
        }

        byte[] derived = new byte[dkLen];
        Pbkdf2.deriveKeyBytes(mac, b, 1, derived, dkLen);
        return derived;
    }

    private static void roMix(byte[] b, int offset, int r, int n, int[] v, int[] xy) {
        int words = 32 * r;
        int[] x = new int[words];
        for (int k = 0; k < words; k++) {
            x[k] = littleEndianInt(b, offset + 4 * k);
        }
        // First pass: each state is saved in v before it is mixed, so v[i] is the state after i
        // mixes.
        for (int i = 0; i < n; i++) {
            System.arraycopy(x, 0, v, i * words, words);
            blockMix(x, r, xy);
        }
        for (int i = 0; i < n; i++) {
            // The index comes from the first word of the last 64-byte block, reduced mod n by
            // masking since n is a power of two.
            int j = x[words - 16] & (n - 1);
            for (int k = 0; k < words; k++) {
                x[k] ^= v[j * words + k];
            }
            blockMix(x, r, xy);
        }
        // The final state is written back little-endian over the input block, where the closing
        // derivation reads it.
        for (int k = 0; k < words; k++) {
            int w = x[k];
            b[offset + 4 * k] = (byte) w;
            b[offset + 4 * k + 1] = (byte) (w >>> 8);
            b[offset + 4 * k + 2] = (byte) (w >>> 16);
            b[offset + 4 * k + 3] = (byte) (w >>> 24);
        }
    }

    /**
     * BlockMix of 2r 64-byte blocks in place: even outputs first, then odd ones.
     */
    private static void blockMix(int[] block, int r, int[] y) {
        int[] x = new int[16];
        // The chain starts from the last 64-byte block, as BlockMix defines.
        System.arraycopy(block, (2 * r - 1) * 16, x, 0, 16);
        for (int i = 0; i < 2 * r; i++) {
            for (int k = 0; k < 16; k++) {
                x[k] ^= block[i * 16 + k];
            }
            salsa20_8(x);
            System.arraycopy(x, 0, y, i * 16, 16);
        }
        for (int i = 0; i < r; i++) {
            // Output i goes to block i/2 when even and to r + i/2 when odd, giving the
            // even-then-odd order.
            System.arraycopy(y, (2 * i) * 16, block, i * 16, 16);
            System.arraycopy(y, (2 * i + 1) * 16, block, (r + i) * 16, 16);
        }
    }

    private static void salsa20_8(int[] b) {
        // Rounds run on a copy so the original words are still there for the final addition.
        int[] x = b.clone();
        // Each pass is a column round then a row round, so four passes give the 8 rounds.
        for (int i = 0; i < 8; i += 2) {
            x[4] ^= Integer.rotateLeft(x[0] + x[12], 7);
            x[8] ^= Integer.rotateLeft(x[4] + x[0], 9);
            x[12] ^= Integer.rotateLeft(x[8] + x[4], 13);
            x[0] ^= Integer.rotateLeft(x[12] + x[8], 18);
            x[9] ^= Integer.rotateLeft(x[5] + x[1], 7);
            x[13] ^= Integer.rotateLeft(x[9] + x[5], 9);
            x[1] ^= Integer.rotateLeft(x[13] + x[9], 13);
            x[5] ^= Integer.rotateLeft(x[1] + x[13], 18);
            x[14] ^= Integer.rotateLeft(x[10] + x[6], 7);
            x[2] ^= Integer.rotateLeft(x[14] + x[10], 9);
            x[6] ^= Integer.rotateLeft(x[2] + x[14], 13);
            x[10] ^= Integer.rotateLeft(x[6] + x[2], 18);
            x[3] ^= Integer.rotateLeft(x[15] + x[11], 7);
            x[7] ^= Integer.rotateLeft(x[3] + x[15], 9);
            x[11] ^= Integer.rotateLeft(x[7] + x[3], 13);
            x[15] ^= Integer.rotateLeft(x[11] + x[7], 18);
            x[1] ^= Integer.rotateLeft(x[0] + x[3], 7);
            x[2] ^= Integer.rotateLeft(x[1] + x[0], 9);
            x[3] ^= Integer.rotateLeft(x[2] + x[1], 13);
            x[0] ^= Integer.rotateLeft(x[3] + x[2], 18);
            x[6] ^= Integer.rotateLeft(x[5] + x[4], 7);
            x[7] ^= Integer.rotateLeft(x[6] + x[5], 9);
            x[4] ^= Integer.rotateLeft(x[7] + x[6], 13);
            x[5] ^= Integer.rotateLeft(x[4] + x[7], 18);
            x[11] ^= Integer.rotateLeft(x[10] + x[9], 7);
            x[8] ^= Integer.rotateLeft(x[11] + x[10], 9);
            x[9] ^= Integer.rotateLeft(x[8] + x[11], 13);
            x[10] ^= Integer.rotateLeft(x[9] + x[8], 18);
            x[12] ^= Integer.rotateLeft(x[15] + x[14], 7);
            x[13] ^= Integer.rotateLeft(x[12] + x[15], 9);
            x[14] ^= Integer.rotateLeft(x[13] + x[12], 13);
            x[15] ^= Integer.rotateLeft(x[14] + x[13], 18);
        }
        for (int i = 0; i < 16; i++) {
            // Adding the input to the round output (wrapping int addition) is the Salsa20
            // feed-forward.
            b[i] += x[i];
        }
    }

    private static int littleEndianInt(byte[] b, int offset) {
        // Reads four bytes least significant first, matching the order roMix writes back.
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
    }
}
