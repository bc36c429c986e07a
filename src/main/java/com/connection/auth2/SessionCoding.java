package com.connection.auth2;

import com.connection.util.ByteCipher;

public class SessionCoding {
	public static class CodingException extends Exception {
		public CodingException(String message) {
			super(message);
		}

		public CodingException(Throwable e) {
			super(e.getMessage());
		}
	}
	

	private static byte[] buildKey(byte[] salt) throws CodingException {
		byte[] result = new byte[32];
		System.arraycopy(hashString("gw1.gateway.example" + '\u0000' + "mobileTWS" + new String(salt)), 0, result, 0, 16);
		System.arraycopy(hashString(System.currentTimeMillis() + new String(salt)), 0, result, 16, 16);
		return result;
	}

	public static byte[] encode(byte[] sk, byte[] salt) throws CodingException {
		sk = padTo(sk, 20);
		salt = padTo(salt, 8);
		byte[] data = new byte[64];
		ByteCipher.fillRandom(data);

		byte[] builtKey = buildKey(salt);
		for (int i = 0; i < 10; i++) {
			data[i * 3 + 1] = sk[i];
		}
		for (int i = 10; i < 20; i++) {
			data[i * 3 + 2] = sk[i];
		}
		for (int i = 0; i < 63; i++) {
			if (i > 0) {
				data[i] -= data[i - 1];
			}
			data[i] ^= builtKey[i & 0xF];
		}
		
		return data;
	}

	public static byte[] decode(byte[] data, byte[] salt) throws CodingException {
		salt = padTo(salt, 8);
		byte[] decodedSt2 = new byte[data.length];
		System.arraycopy(data, 0, decodedSt2, 0, data.length);
		byte[] builtKey = buildKey(salt);

		for (int i = 63; i >= 0; i--) {
			decodedSt2[i] ^= builtKey[i & 0xF];
			if (i > 0) {
				decodedSt2[i] += decodedSt2[i - 1];
			}
		}

		byte[] sk = new byte[20];
		for (int i = 19; i >= 10; i--) {
			sk[i] = decodedSt2[i * 3 + 2];
		}
		for (int i = 9; i >= 0; i--) {
			sk[i] = decodedSt2[i * 3 + 1];
		}
		sk = AuthUtils.stripLeadingZeros(sk);
		return sk;
	}

	private static byte[] padTo(byte[] bytes, int n) {
		if (bytes.length < n) {
			byte[] tmp = new byte[n];
			System.arraycopy(bytes, 0, tmp, n - bytes.length, bytes.length);
			bytes = tmp;
		}
		return bytes;
	}

	private static byte[] hashString(String s) throws CodingException {
		try {
			byte[] bytes = s.getBytes();
	        return DigestProvider.getInstance().digest(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CodingException(e);
		}
	}
}
