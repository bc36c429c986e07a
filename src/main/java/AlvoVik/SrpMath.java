package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Mathematical operations for the SRP (Secure Remote Password) protocol
 * and RSA encryption primitives.
 *
 * <p>This class provides pure computational helpers used during customer
 * authentication:
 * <ul>
 *   <li>SRP M1 (client proof) and M2 (server proof) generation</li>
 *   <li>Server proof verification</li>
 *   <li>RSA encryption with a server-provided public key</li>
 *   <li>Modular exponentiation helper</li>
 * </ul>
 *
 * <p>This class is <b>stateless</b>: all methods are static and the
 * caller must supply every piece of protocol data as parameters.
 *
 * @see CryptoUtil
 * @see SrpCalculator
 */
final class SrpMath {
    
    /**
     * Verifies the server's proof (M2) received during SRP authentication.
     *
     * @param authness   the server response carrying M2
     * @param a          the client's public value A (hex)
     * @param session_key the SRP session key K
     * @param m1         the client proof M1
     * @param algorithm  hash algorithm name
     * @param logger     application logger for diagnostic output
     * @return true if the server's M2 matches the locally computed value
     */
    static boolean verifyServerProof(String authness, String a,
            BigInteger session_key, BigInteger m1, String algorithm, ApiLogger logger) {
        
        // A missing M2 in the response yields null, and a failed local computation yields null;
        // either case returns false rather than throwing.
        String m2Server = ServerClient.extractValue(authness, "M2", logger);
        BigInteger m2Client = generateM2(a, session_key, m1, algorithm, logger);
        // The server sends M2 as a fixed-width hex string, while BigInteger.toString(16) drops
        // leading zeros, so the local value is padded before the string comparison.
        return m2Server != null && m2Client != null
                && m2Server.equals(padHex(m2Client.toString(16)));
    }

    /**
     * Pads a hex string with leading zeros to 40 characters.
     */
    private static String padHex(String hex) {
        // Forty hex digits are 160 bits. A result of 38 digits gets two zeros prepended.
        String zeros = "0000000000000000000000000000000000000000";
        // A hex string longer than 40 characters makes substring throw
        // StringIndexOutOfBoundsException, so this only holds for digests of at most 160 bits.
        return zeros.substring(hex.length()) + hex;
    }
    
    /**
     * Computes modular exponentiation on hex-encoded values.
     *
     * @param exp    the exponent
     * @param number the base (as hex string)
     * @param N      the modulus (as hex string)
     * @return the result as a hex string
     */
    static String modPowHex(BigInteger exp, String number, String N) {
        // Both strings are parsed as base 16. The result is unpadded lowercase hex, so it can be
        // shorter than N's hex form.
        return (new BigInteger(number, 16).modPow(exp, new BigInteger(N, 16)))
                .toString(16);
    }
    
    /**
     * Generates the SRP client proof (M1) that the server will validate.
     *
     * <p>Computes x, u and S, then M1.
     *
     * @param identity      the user identity
     * @param passwd        the user password
     * @param authBase32    hex value passed to the S computation
     * @param aClient       the client's public value A (hex)
     * @param serverB       hex value used for x and M1
     * @param modulusHex    hex value passed to the S and M1 computations
     * @param generatorHex  hex value passed to the S and M1 computations
     * @param clientPrivHex hex value used for u, S and M1
     * @param algorithm     hash algorithm name
     * @param logger        application logger for diagnostic output
     * @return the M1 auth code as a BigInteger, or null on failure
     */
    static BigInteger generateM1(String identity, String passwd, String authBase32,
            String aClient, String serverB, String modulusHex, String generatorHex,
            String clientPrivHex, String algorithm, ApiLogger logger) {
        
        // B is parsed as hex here and reused both as the salt input to computeX and directly in
        // computeM1.
        BigInteger bServer = new BigInteger(serverB, 16);
        
        byte[] x_bytes = null;
        BigInteger m1Auth = null;
        try {
            // toByteArray may add a sign byte of zero for values whose top bit is set. Stripping
            // it keeps the bytes hashed into x equal to the unsigned magnitude of B.
            x_bytes = SrpCalculator.computeX(SrpCalculator.stripLeadingZeros(bServer.toByteArray()) , identity, passwd);
        } catch (Exception e) {
        		// The exception is swallowed so that the method still returns normally; the caller
        		// sees null from the second block instead.
        		logger.logException("IBKey CryptoUtils", "computeX generateM1", e);
		}
        
        // A failed computeX leaves x_bytes null; that fails below and is logged there
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // The signum of 1 makes x non-negative regardless of the top bit of the hash. If
            // x_bytes is still null this throws, the exception is logged below, and null is
            // returned.
            BigInteger x = new BigInteger(1, x_bytes);
            
            // The same MessageDigest instance is passed to computeU and computeS, so the order of
            // these calls matters if either leaves state in it.
            BigInteger uAuth = SrpCalculator.computeU(aClient, clientPrivHex, md);
            
            BigInteger s = SrpCalculator.computeS(md, authBase32, clientPrivHex, modulusHex, generatorHex, uAuth, x);
            m1Auth = SrpCalculator
                    .computeM1(identity, aClient, clientPrivHex, modulusHex, generatorHex, bServer, s, algorithm);
        } catch(Exception ex) {
            logger.logException("IBKey CryptoUtils", "generateM1 exception", ex);
        }
        
        // This is null whenever any step above threw.
        return m1Auth;
    }
    
    /**
     * Computes the expected server proof (M2) locally.
     *
     * <p>M2 = hash(A, M1, K)
     *
     * @param a          the client's public value A (hex)
     * @param session_key the SRP session key K
     * @param m1         the client proof M1
     * @param algorithm  hash algorithm name
     * @param logger     application logger for diagnostic output
     * @return the M2 auth code as a BigInteger, or null on failure
     */
    static BigInteger generateM2(String a, BigInteger session_key, BigInteger m1,
            String algorithm, ApiLogger logger) {
        BigInteger m2Auth = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            
            // Each operand is hashed as its unsigned big-endian magnitude without a sign byte, in
            // the fixed order A, M1, K. Reordering the operands changes M2 and breaks the
            // comparison with the server.
            md.update(SrpCalculator.stripLeadingZeros(new BigInteger(a, 16).toByteArray()));
            md.update(SrpCalculator.stripLeadingZeros(m1.toByteArray()));
            md.update(SrpCalculator.stripLeadingZeros(session_key.toByteArray()));
            
            // The digest is read as a non-negative integer, for example 0x80... stays positive.
            m2Auth = new BigInteger(1, md.digest());
            
        } catch(Exception ex) {
            logger.logException("IBKey CryptoUtils", "generateM2 exception", ex);
        }
        
        return m2Auth;
    }
    
    /**
     * Encrypts a plaintext string using RSA with a server-provided public key.
     *
     * <p>Uses PKCS#1 padding.
     *
     * @param input   the plaintext string to encrypt
     * @param publicN the RSA modulus N
     * @param publicE the RSA public exponent E
     * @return the encrypted value as a hex-encoded BigInteger string
     * @throws UnsupportedEncodingException if ASCII encoding fails
     * @throws InvalidKeyException if the key is invalid
     * @throws NoSuchAlgorithmException if RSA/ECB/PKCS1Padding is unavailable
     * @throws InvalidKeySpecException if the key spec is invalid
     * @throws BadPaddingException if padding fails
     * @throws IllegalBlockSizeException if block size is wrong
     * @throws NoSuchPaddingException if the padding scheme is unavailable
     */
    static String encryptRsa(String input, BigInteger publicN, BigInteger publicE) throws
            UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException{
        // N and E come straight from the server. Key validity is checked only by the cipher init,
        // which throws InvalidKeyException.
        PublicKey rsaPublicKey = CryptoUtil.createPublicKey(publicN, publicE);
        
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
        
        // The ASCII bytes are passed through CryptoUtil's leading-zero strip and block padding
        // before PKCS#1 encryption. The input must fit within the modulus size minus 11 bytes, or
        // doFinal throws IllegalBlockSizeException.
        byte[] sUkpOut = rsaCipher.doFinal(
                CryptoUtil.padToBlockSize(CryptoUtil.stripLeadingZero(input.getBytes("US-ASCII"))));
        
        // The ciphertext is read as unsigned, so the hex output loses any leading zero bytes and
        // may be shorter than the modulus length.
        BigInteger encAsBigInt = new BigInteger(1, sUkpOut);
        return encAsBigInt.toString(16);
    }
    
    /** Prevent cloning. */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Cloning is always refused, even though the class has only static members.
        throw new CloneNotSupportedException();
    }
}
