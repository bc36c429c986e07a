/*
 * Converts strings with ByteCipher, using the bytes of TradingControl's client key, which is read
 * again on each call; encrypt returns the cipher bytes as hex text.
 */
package app;

import com.connection.util.ByteCipher;
import pricing.TradingControl;

public class StringCipher
{
    public static String encrypt(String value)
    {
        return ByteCipher.bytesToHex(ByteCipher.encrypt(value, TradingControl.getClientKey().getBytes()));
    }

    public static String decrypt(String value)
    {
        byte[] raw = ByteCipher.encrypt(value, TradingControl.getClientKey().getBytes());
        return new String(Base64Codec.encode(raw));
    }

    public static String encryptWithKey(String value)
    {
        byte[] key = TradingControl.getClientKey().getBytes();
        return ByteCipher.decrypt(ByteCipher.hexToBytes(value), key);
    }
}
