/*
 * Static helpers for SRP-6 style password key agreement, plus hex hashing, AES-CBC string
 * encryption and scrypt pin stretching. generateK derives x from the salt, identity and password
 * through computeX, then u from both public values through computeU, then the hashed premaster
 * secret through computeS. computeM1 then builds the client proof from that key. Big numbers
 * arrive as hex strings and are serialized through stripLeadingZeros, so the sign byte that
 * BigInteger adds never enters a hash. Most failures are logged and turned into a null return
 * rather than thrown.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SrpCalculator {
	
	protected final static Logger log = Logger.getLogger("ProtocolUtilWeb");

	/**
	 * Returns b itself when its first byte is nonzero; otherwise it returns a shorter copy. For
	 * example, {0,0,5} becomes {5}, and an all-zero array becomes an empty array. Callers need
	 * this because BigInteger.toByteArray prepends 0x00 whenever the top bit is set.
	 */
	static byte[] stripLeadingZeros(byte[] b) {
		if (b.length != 0 && b[0] == 0) {
			int len = b.length;
			int i = 1;
			while (i < len && b[i] == 0) {
				i++;
			}
			byte[] tmp = new byte[len - i];
			System.arraycopy(b, i, tmp, 0, len - i);
			b = tmp; // use cloned version
		}
		return b;
	}

	/**
	 * Returns null only when the provider lacks HmacSHA256; an unusable key throws
	 * InvalidKeyException to the caller.
	 */
	static byte[] hmacSha256(byte[] key, byte[] input) throws InvalidKeyException {
		Mac mac;
		try {
			mac = Mac.getInstance("HmacSHA256");
		} catch (NoSuchAlgorithmException ex) {
			log.severe("exception on hmacSHA256 " + ex);
			return null;
		}
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(input);
	}
	static BigInteger generateK(String I, String P, String a, String A,
			String s, String N, String g, String B, String hashAlgorithm) {

		// Going through BigInteger drops leading zero bytes of the salt, so hex "00ab" is hashed
		// as the single byte 0xab.
		BigInteger salt = new BigInteger(s, 16);
		byte[] x_b = null;
		try {
			x_b = computeX(stripLeadingZeros(salt.toByteArray()), I, P);
		} catch (Exception ex) {
			log.severe("computeX generateK" + ex);
		}
		BigInteger S = null;
		try {
			MessageDigest hash = MessageDigest.getInstance(hashAlgorithm);
			BigInteger x = new BigInteger(1, x_b);
			BigInteger u = computeU(A, B, hash);
			S = computeS(hash, a, B, N, g, u, x);
		} catch (Exception ex) {
			log.severe("generateK: exception " + ex);
		}
		return S;
	}

	/**
	 * US-ASCII encoding turns any non-ASCII character into '?'.
	 */
	static byte[] computeX(byte[] s, String I, String P)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[] id = I.getBytes("US-ASCII");
		byte[] pass = P.getBytes("US-ASCII");

		return computeXDigest(s, id, pass);

	}
	/**
	 * Computes x = H(s || H(I ":" P)), always with SHA-1 whatever hashAlgorithm the caller uses.
	 * The first digest() resets the object, so the second pass starts empty.
	 */
	private static byte[] computeXDigest(byte[] s, byte[] I, byte[] P)
			throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");

		digest.update(I, 0, I.length);
		digest.update((byte) ':');
		digest.update(P, 0, P.length);
		byte[] tmpDigest = digest.digest();

		digest.update(s, 0, s.length);
		digest.update(tmpDigest, 0, tmpDigest.length);
		return digest.digest();
	}
	/**
	 * Returns u = H(A || B) read as an unsigned integer. Here the parameter named a carries the
	 * public value A in hex.
	 */
	static BigInteger computeU(String a, String B,
			MessageDigest hash) {

		BigInteger A = new BigInteger(a, 16);
		BigInteger B_value = new BigInteger(B, 16);
		hash.update(stripLeadingZeros(A.toByteArray()));
		hash.update(stripLeadingZeros(B_value.toByteArray()));
		byte[] digest = hash.digest();

		return new BigInteger(1, digest);
	}
	/**
	 * Computes S = (B − k·g^x)^(a + u·x) mod N with k fixed at 3, then returns H(S) as an unsigned
	 * integer. The base is not reduced mod N first, but modPow still returns a value in [0, N)
	 * even when the base is negative.
	 */
	static BigInteger computeS(MessageDigest hash, String a, String B,
			String N, String g, BigInteger u, BigInteger x) {
		BigInteger k = new BigInteger("3");
		BigInteger P_a = new BigInteger(a, 16);
		BigInteger P_B = new BigInteger(B, 16);
		BigInteger P_g = new BigInteger(g, 16);
		BigInteger P_N = new BigInteger(N, 16);

		BigInteger tmp1 = k.multiply(P_g.modPow(x, P_N));
		BigInteger tmp2 = P_B.subtract(tmp1);

		BigInteger tmp3 = u.multiply(x);
		BigInteger tmp4 = P_a.add(tmp3);

		BigInteger S = tmp2.modPow(tmp4, P_N);

		hash.update(stripLeadingZeros(S.toByteArray()));
		return new BigInteger(1, hash.digest());
	}

	// IN : I : identity
	// P_a : A
	// B : B
	// N : N
	// g : g
	// s : salt
	// key
	// hashAlgorithm: hash algorithm used in srp calc. sha-1, md5, sha-256, etc

	static BigInteger computeM1(String I, String P_a,
			String B, String N, String g, BigInteger s, BigInteger key,
			String hashAlgorithm) {
		BigInteger M;
		try {
			MessageDigest hash = MessageDigest.getInstance(hashAlgorithm);

			BigInteger A = new BigInteger(P_a, 16);
			BigInteger B_value = new BigInteger(B, 16);
			BigInteger g_value = new BigInteger(g, 16);
			BigInteger N_value = new BigInteger(N, 16);

			// Builds M1 = H(H(N) xor H(g) || H(I) || s || A || B || K). The one-shot digests reset
			// hash before the chained updates begin.
			byte[] h_N = hash.digest(stripLeadingZeros(N_value.toByteArray())); // sha1/md5(N)
			byte[] h_g = hash.digest(stripLeadingZeros(g_value.toByteArray()));
			// Both digests come from the same algorithm, so h_N.length covers every byte of each.
			byte[] h = CryptoUtil.xor(h_N, h_g, h_N.length);
			// The identity is hashed as raw US-ASCII bytes, with no zero stripping.
			byte[] h_I = hash.digest(I.getBytes("US-ASCII"));

			hash.update(h);
			hash.update(h_I);
			hash.update(stripLeadingZeros(s.toByteArray()));
			hash.update(stripLeadingZeros(A.toByteArray()));
			hash.update(stripLeadingZeros(B_value.toByteArray()));
			hash.update(stripLeadingZeros(key.toByteArray()));

			byte[] M1 = hash.digest();
			M = new BigInteger(1, M1);
		} catch (Exception ex) {
			// Any failure, including an unknown hashAlgorithm name, yields null.
			log.severe("Exception from computeM1 : " + ex);
			return null;
		}
		return M;
	}

	// converts decimal string to hex string
	static String decimalToHex(String decimal) {
		String hex = "";
		// For example, "255" becomes "ff"; the output is lowercase without leading zeros, and
		// non-decimal input throws NumberFormatException.
		java.math.BigInteger value = new java.math.BigInteger("" + decimal, 10);
		hex = value.toString(16);
		return hex;
	}

	static String hashStringsHex(String hashAlgorithm, String... valuesToHash)
			throws NoSuchAlgorithmException {
		MessageDigest md = null;
		// Names match case-insensitively, with or without a dash or an HMAC prefix, but a plain
		// digest is always computed and never a keyed MAC. Unknown names throw Error rather than
		// an exception.
		switch (hashAlgorithm.toUpperCase()) {
		case "SHA1":
		case "SHA-1":
		case "HMACSHA1": {
			md = MessageDigest.getInstance("SHA-1");
			break;
		}
		case "SHA256":
		case "SHA-256":
		case "HMACSHA256": {
			md = MessageDigest.getInstance("SHA-256");
			break;
		}
		case "SHA384":
		case "SHA-384":
		case "HMACSHA384": {
			md = MessageDigest.getInstance("SHA-384");
			break;
		}
		case "SHA512":
		case "SHA-512":
		case "HMACSHA512": {
			md = MessageDigest.getInstance("SHA-512");
			break;
		}
		case "MD5":
		case "HMACMD5": {
			md = MessageDigest.getInstance("MD5");
			break;
		}
		default:
			throw new Error("Invalid hash");
		}
		for (String s : valuesToHash) {
			// Each string is encoded with the platform default charset.
			md.update(s.getBytes());
		}
		// Digest is returned in as unsigned bytes
		BigInteger bi = new BigInteger(1, md.digest());
		// Leading zeros vanish, so a digest starting with 0x0f gives a string shorter than twice
		// the digest length.
		return bi.toString(16);
	}

	static String hashBytesHex(String hashAlgorithm, byte[]... valuesToHash)
			throws NoSuchAlgorithmException {
		MessageDigest md = null;
		switch (hashAlgorithm.toUpperCase()) {
		case "SHA1":
		case "SHA-1":
		case "HMACSHA1": {
			md = MessageDigest.getInstance("SHA-1");
			break;
		}
		case "SHA256":
		case "SHA-256":
		case "HMACSHA256": {
			md = MessageDigest.getInstance("SHA-256");
			break;
		}
		case "SHA384":
		case "SHA-384":
		case "HMACSHA384": {
			md = MessageDigest.getInstance("SHA-384");
			break;
		}
		case "SHA512":
		case "SHA-512":
		case "HMACSHA512": {
			md = MessageDigest.getInstance("SHA-512");
			break;
		}
		case "MD5":
		case "HMACMD5": {
			md = MessageDigest.getInstance("MD5");
			break;
		}
		default:
			throw new Error("Invalid hash");
		}
		for (byte[] s : valuesToHash) {
			// Same algorithm mapping as hashStringsHex, but each array passes through
			// CryptoUtil.stripLeadingZero before hashing.
			md.update(CryptoUtil.stripLeadingZero(s));
		}
		// Digest is returned in as unsigned bytes
		BigInteger bi = new BigInteger(1, md.digest());
		return bi.toString(16);
	}

	/**
	 * Uses AES-CBC with PKCS5 padding. The key is the first 16 bytes of
	 * CryptoUtil.digest("SHA-256") over the UTF-8 key, and the IV is derived the same way from iv.
	 * A null key or iv, or a failure while building the key or cipher, is logged and returns null.
	 */
	static String encryptWithKey(String key, String message, String iv, ApiLogger logger)
	{
        if (key == null)
        {
        	 logger.log("ProtocolUtil", 1, "key must not be null");
            return null;
        }
        if (iv == null)
        {
        	logger.log("ProtocolUtil", 1, "salt must not be null");
            return null;
        }
        byte[] result = new byte[0];
        SecretKeySpec secretKey = null;
        Cipher cipher = null;
        byte[] skey = null;
        byte[] siv = null;
        // generate key
        try
        {
            skey = CryptoUtil.digest("SHA-256", key.getBytes("UTF-8"));
            // 128 / 8 = 16 bytes taken from offset 0, which selects AES-128.
            secretKey = new SecretKeySpec(skey, 0, 128 / 8, "AES");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex)
        {
        	logger.logException("ProtocolUtil", "exception", ex);
        }
        if (secretKey == null)
        {
            return null;
        }
        // Instantiate the cipher
        try
        {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException ex)
        {
        	logger.logException("ProtocolUtil", "exception", ex);
        }
        if (cipher == null)
        {
            return null;
        }
        try
        {
            siv = CryptoUtil.digest("SHA-256", iv.getBytes("UTF-8"));
            IvParameterSpec ivSpec = new IvParameterSpec(siv, 0, 128 / 8);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | UnsupportedEncodingException ex)
        {
        	logger.logException("ProtocolUtil", "exception", ex);
        }
        // encrypt
        try
        {        
            // The message is encoded with the platform default charset through getBytes().
            result = cipher.doFinal(message.getBytes());
        } catch (IllegalBlockSizeException | BadPaddingException ex)
        {
        	logger.logException("ProtocolUtil", "exception", ex);
        }

        // encode the encrypted bytes for display
        return logger.encodeBytes(result);
	}

	/**
	 * Uses the same key and IV derivation as encryptWithKey. logger.getBytesPref turns value back
	 * into bytes, which are then decrypted and decoded as UTF-8. Every failure propagates as a
	 * checked exception; a wrong key typically gives BadPaddingException.
	 */
	static String decryptWithKey(String key, String iv, String value, ApiLogger logger)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		byte[] result = new byte[0];
		SecretKeySpec secretKey = null;
		Cipher cipher = null;
		byte[] skey = null;
		byte[] siv = null;

		skey = CryptoUtil.digest("SHA-256", key.getBytes("UTF-8"));
		secretKey = new SecretKeySpec(skey, 0, 128 / 8, "AES");

		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
 
		siv = CryptoUtil.digest("SHA-256", iv.getBytes("UTF-8"));
		IvParameterSpec ivSpec = new IvParameterSpec(siv, 0, 128 / 8);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
		byte[] bytes = logger.getBytesPref(value);
		result = cipher.doFinal(bytes);

		value = new String(result, "UTF-8");
		return value;
	}

	// Stretches the pin with scrypt, using the given salt, into 64 bytes.
	static BigInteger stretchPin(boolean logCall, String pin, String salt, ApiLogger logger) throws UnsupportedEncodingException, GeneralSecurityException
	{  
		if (logCall) logger.log("ProtocolUtil", 1, "getPinStretched() called");

		byte[] password = pin.getBytes();
		byte[] salt_bytes = salt.getBytes("UTF-8");
		// The elapsed time around the scrypt call is logged even when logCall is false.
		long time = System.currentTimeMillis();
		byte[] stretchedpin = Scrypt.scrypt(password, salt_bytes, 1024, 8, 1, 64);
		time = System.currentTimeMillis() - time;
		logger.log("ProtocolUtil", 1, "time taken to stretch pin = " + time + "ms");
	
		// new BigInteger(byte[]) reads the 64 bytes as signed two's complement, so the result is
		// negative whenever the first byte has its top bit set.
		return new BigInteger(stretchedpin);
	}

	/**
	 * For example, "000a1" becomes "a1" and "000" becomes the empty string; null throws
	 * NullPointerException.
	 */
	static String stripLeadingZeroHex(String b) {
		int i = 0;
		if (b.length() != 0 && b.charAt(0) == '0') {
			int len = b.length();
			while (i < len && b.charAt(i) == '0') {
				i++;
			}
			b = b.substring(i);
		}
		return b;
	}
}
