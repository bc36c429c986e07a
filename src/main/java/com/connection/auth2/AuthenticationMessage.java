/*
 * Base class for the auth2 wire messages. It supplies big-endian codecs for 32-bit ints and 64-bit
 * longs, plus codecs for length-prefixed US-ASCII strings and byte arrays padded to a 4-byte
 * boundary. Subclasses chain these codecs in their own fromByteArray and toByteArray. Every shown
 * message starts with three ints: a leading int, the protocol type and an auth version. Each
 * subclass reads or writes those three before its own fields. Subclasses supply getMessageId and
 * handle, which acts on a parsed message through an AuthSession and its Listener. The base
 * fromByteArray and toByteArray cover only that three-int header.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

public abstract class AuthenticationMessage {

	/**
	 * Filled only by the base fromByteArray; getProtocolType here returns a constant rather than
	 * reading this field.
	 */
	int protocolType;

	public static boolean isLoggingEnabled() {
		return true;
	}

	public int getProtocolType() {
		return 0;
	}

	protected AuthenticationMessage() {
	}


	public void reset()
	{
	}

	public int getVersion()
	{
		return 0;
	}

	/**
	 * Only logs: a non-empty name produces an error line, while null or "" pass silently, and
	 * nothing is thrown, so parsing carries on either way.
	 */
	void checkNoUserName(String userName)
	{
		if (BaseUtils.isNotEmpty(userName)) {
			AppLog.error(String.format(
					"Error: Received %s with userName in it - this is not expected",
					this.getClass().getSimpleName()));
		}
	}

	public String toString() {
		return getHeaderString();
	}

	/**
	 * Reads just the 12-byte header; length and version are read only to advance the stream, and
	 * any failure is logged rather than rethrown.
	 */
	public void fromByteArray(byte[] bytes) {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
		try {
			int length = readInt(byteArrayInputStream);
			protocolType = readInt(byteArrayInputStream);
			int auth_version = readInt(byteArrayInputStream);
		} catch (Exception e) {
			AppLog.logError("AuthenticationMessage.fromByteArray: " + AppLog.describe(e), e);
		}
	}


	/**
	 * Writes the 12-byte header 1, 0, 1; the 8000-byte initial capacity is only a starting size,
	 * since the stream grows as needed.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream byteArrayOutputStream =
			new ByteArrayOutputStream(8000);

		try {
			writeInt(byteArrayOutputStream, 1);
			writeInt(byteArrayOutputStream, 0);
			writeInt(byteArrayOutputStream, 1);
		} catch (Exception e) {
			AppLog.logException(e);
		}

		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Assembles four bytes big-endian via bytesToInt; if fewer than four bytes remain, the
	 * unfilled positions stay zero and end up as the low-order bytes.
	 */
	public static int readInt(InputStream inputStream) throws IOException {
		byte[] bytes = new byte[4];
		int len = inputStream.read(bytes, 0, 4);
		return bytesToInt(bytes);
	}

	public static void writeInt(OutputStream outputStream, int i) throws IOException {
		outputStream.write(intToBytes(i));
	}

	public static long readLong(InputStream inputStream) throws IOException {
		byte[] bytes = new byte[8];
		inputStream.read(bytes, 0, 8);
		return bytesToLong(bytes);
	}


	public static void writeLong(OutputStream outputStream, long l) throws IOException {
		outputStream.write(longToBytes(l));
	}

	/**
	 * Layout is a 4-byte length, the ASCII bytes, then zero padding up to a multiple of 4. For
	 * example "abcde" has length 5, rem 1, so 3 padding bytes are skipped, 12 bytes in all.
	 * checkLength runs before allocating, so a bad length throws instead of creating a huge array.
	 */
	public static String readString(InputStream inputStream)  throws IOException {
		byte[] bLen = new byte[4];
		inputStream.read(bLen, 0, 4);
		int len = bytesToInt(bLen);
		checkLength(inputStream, len);

		byte[] bytes = new byte[len];
		inputStream.read(bytes, 0, len);

		String s = new String(bytes, "US-ASCII");

		// skip alignment bytes
		int rem = len % 4;

		if (rem > 0) {
			inputStream.read(bLen, 0, 4 - rem);
		}

		return s;

	}

	/**
	 * Mirror of readString. A null becomes "", which encodes as just a zero length with no
	 * padding; characters outside US-ASCII are replaced by '?' by String.getBytes.
	 */
	public static void writeString(OutputStream outputStream, String s) throws IOException
	{
		if (s == null) {
			s="";
		}

		byte[] bytes = s.getBytes("US-ASCII");

		outputStream.write(intToBytes(bytes.length));
		outputStream.write(bytes);

		// add alignment
		int rem = bytes.length % 4;

		if (rem > 0) {
			byte[] b = {0,0,0,0};
			outputStream.write(b, 0, 4 - rem);
		}

	}

	/**
	 * Same layout and padding rule as readString but returns the raw bytes; a zero length gives an
	 * empty array, not null.
	 */
	public static byte[] readByteArray(InputStream inputStream)  throws IOException {
		byte[] bLen = new byte[4];
		inputStream.read(bLen, 0, 4);
		int len = bytesToInt(bLen);
		checkLength(inputStream, len);

		byte[] bytes = new byte[len];
		inputStream.read(bytes, 0, len);

		int rem = len % 4;

		if (rem > 0) {
			inputStream.read(bLen, 0, 4 - rem);
		}

		return bytes;

	}

	/**
	 * For a ByteArrayInputStream, available() is exactly the bytes left, so a length that is
	 * negative or runs past the end throws, and the callers' catch blocks log it.
	 */
	private static void checkLength(InputStream inputStream, int len) throws IOException {
		if (len < 0 || len > inputStream.available()) {
			throw new IOException("Invalid field length: " + len);
		}
	}

	/**
	 * A null array is written as a zero length with no padding, which readByteArray reads back as
	 * an empty array.
	 */
	public static void writeByteArray(OutputStream outputStream, byte[] bytes) throws IOException
	{
		if (bytes == null) {
			bytes = new byte[0];
		}

		outputStream.write(intToBytes(bytes.length));
		outputStream.write(bytes);

		// add alignment
		int rem = bytes.length % 4;

		if (rem > 0) {
			byte[] b = {0,0,0,0};
			outputStream.write(b, 0, 4 - rem);
		}

	}

	/**
	 * Most significant byte first, so 0x305 becomes 00 00 03 05.
	 */
	public static byte[] intToBytes(int i) {
		byte[] b = new byte[4];
		b[0] = (byte) ((i >>24) & 0xFF);
		b[1] = (byte) ((i >> 16) & 0xFF);
		b[2] = (byte) ((i >> 8) & 0xFF);
		b[3] = (byte) ((i) & 0xFF);
		return b;
	}

	/**
	 * Masking each byte with 0xFF stops sign extension, so a byte 0xFF contributes 255 rather than
	 * -1.
	 */
	public static int bytesToInt(byte[] b) {

		int i = (((b[0] & 0xFF) << 24) |
			((b[1] & 0xFF) << 16) |
			((b[2] & 0xFF) << 8) |
			((b[3] & 0xFF)));
		return i;
	}

	public static byte[] longToBytes(long l)
	{
		byte[] b = new byte[8];
		b[0] = (byte) ((l >> 56 & 0xFF));
		b[1] = (byte) ((l >> 48 & 0xFF));
		b[2] = (byte) ((l >> 40 & 0xFF));
		b[3] = (byte) ((l >> 32 & 0xFF));
		b[4] = (byte) ((l >> 24 & 0xFF));
		b[5] = (byte) ((l >> 16 & 0xFF));
		b[6] = (byte) ((l >> 8 & 0xFF));
		b[7] = (byte) ((l & 0xFF));
		return b;
	}

	/**
	 * Each byte is widened to long before shifting, because an int shifted by 56 would only move
	 * 24 bits.
	 */
	public static long bytesToLong(byte[] b)
	{
		return (
			((long)(b[0] & 0xff) << 56) |
			((long)(b[1] & 0xff) << 48) |
			((long)(b[2] & 0xff) << 40) |
			((long)(b[3] & 0xff) << 32) |
			((long)(b[4] & 0xff) << 24) |
			((long)(b[5] & 0xff) << 16) |
			((long)(b[6] & 0xff) << 8) |
			((long)(b[7] & 0xff)));
	}

	/**
	 * Returns the fixed text "0001|" regardless of fields, so the toString overrides that call it
	 * never show message contents.
	 */
	public String getHeaderString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("0001");
		sb.append("|");

		return sb.toString();
	}

	public abstract int getMessageId();

	public abstract void handle(AuthSession sender, AuthSession.Listener listener) throws
		UnsupportedEncodingException, DigestException, NoSuchAlgorithmException;
}
