package com.connection.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.TestDevice;

import com.connection.connect.ConnectionParams;
import com.connection.util.BaseUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The client's encryptor uses the client-write half of the key block and its decryptor the
 * server-write half; a block whose halves agree lets one end read what the other wrote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SecureCipherTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    private static KeyContext agreedContext(int seed) throws Exception {
        byte[] block = new byte[104];
        for (int i = 0; i < 16; i++) {
            block[i] = block[16 + i] = (byte) (seed + i);
            block[32 + i] = block[48 + i] = (byte) (seed * 3 + i);
        }
        for (int i = 0; i < 20; i++) {
            block[64 + i] = block[84 + i] = (byte) (seed * 7 + i);
        }
        KeyExchange exchange = (KeyExchange) CryptoFactory.createKeyContext(ConnectionParams.localParams);
        set(exchange, "keyBlock", block);
        set(exchange, "state", CipherResult.SUCCESS);
        return exchange;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = KeyExchange.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void messagesCipheredAtOneEndAreReadAtTheOtherInOrder() throws Exception {
        KeyContext context = agreedContext(1);
        MessageCipher sender = CryptoFactory.createCipher(context, true);
        MessageCipher receiver = CryptoFactory.createCipher(context, false);
        assertTrue(sender.isValid() && receiver.isValid());

        String first = sender.encrypt("35=U\u000155=IBM\u0001");
        String second = sender.encrypt("35=U\u000155=IBM\u0001");
        // the chained IV makes equal plain texts differ on the wire
        assertNotEquals(first, second);
        assertEquals("35=U\u000155=IBM\u0001", text(receiver.decrypt(first)));
        assertEquals("35=U\u000155=IBM\u0001", text(receiver.decrypt(second)));
        // a text filling whole blocks survives too
        assertEquals("0123456789abcdef", text(receiver.decrypt(sender.encrypt("0123456789abcdef"))));
    }

    @Test
    public void wrongKeyTamperedOrShortCipherTextIsRejected() throws Exception {
        String sent = CryptoFactory.createCipher(agreedContext(1), true).encrypt("secret");
        assertNull(CryptoFactory.createCipher(agreedContext(2), false).decrypt(sent));

        byte[] raw = BaseUtils.decodeBase64(sent);
        raw[0] ^= 1;
        assertNull(CryptoFactory.createCipher(agreedContext(1), false).decrypt(BaseUtils.encodeBase64(raw)));
        assertNull(CryptoFactory.createCipher(agreedContext(1), false).decrypt(BaseUtils.encodeBase64(new byte[30])));
    }

    @Test
    public void eachCipherWorksOneWayOnly() throws Exception {
        KeyContext context = agreedContext(1);
        MessageCipher sender = CryptoFactory.createCipher(context, true);
        assertNull(sender.decrypt(sender.encrypt("x")));
        assertNull(CryptoFactory.createCipher(context, false).encrypt("x"));
    }

    @Test
    public void serverAnswerThatIsNotAKeyExchangeFailsAndGivesNoCipher() {
        KeyContext context = CryptoFactory.createKeyContext(ConnectionParams.localParams);
        CipherResult result = context.init("bm90;a2V5;c2ln;3;bm90LWEtY2VydA==");
        assertFalse(result.isSuccess());
        MessageCipher cipher = CryptoFactory.createCipher(context, true);
        assertFalse(cipher.isValid());
        assertNull(cipher.encrypt("35=U"));
    }
}
