/*
 * Checks the FIX codec. Message2 must write a header of FIX.4.1, body length and type, then its
 * fields and a checksum trailer, and FixFieldMap must parse that text back. MessageParser must lay
 * repeated tags out as rows and split text into groups at a begin tag. TokenReader must skip over
 * malformed tokens without stopping.
 */
package messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import app.TestDevice;

import com.connection.fix.FixUtils;

import messages.core.FixTags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class FixMessageCodecTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    /**
     * The field separator, SOH, is placed after every tag=value pair.
     */
    private static final String SOH = FixUtils.SOH_STRING;

    @Test
    public void messageEncodedIsParsedBackWithItsFields() {
        Message2 message = new Message2("U");
        message.add(FixTags.symbol.createTag("IBM"));
        message.add(FixTags.requestId.createTag("42"));
        String text = message.getText();

        FixFieldMap parsed = FixFieldMap.fromString(text);
        assertEquals("FIX.4.1", parsed.getFieldValue(8));
        assertEquals("U", parsed.getFieldValue(35));
        assertEquals("IBM", parsed.getFieldValue(55));
        assertEquals("42", parsed.getFieldValue(320));
        assertEquals("42", message.getMsgType());

        // body length counts from 35= to the end of the body
        int bodyStart = text.indexOf(SOH + "35=") + 1;
        // The length counts from the character after the SOH that precedes 35=, up to and
        // including the SOH before 10=. For example, a body of 35=U, 55=IBM and 320=42, each
        // followed by SOH, is 5 + 7 + 7 = 19.
        assertEquals(text.lastIndexOf(SOH + "10=") + 1 - bodyStart, Integer.parseInt(parsed.getFieldValue(9)));
    }

    /** FIX tag 10 is the sum of every character before "10=", modulo 256. */
    @Test
    public void checksumCoversEverythingBeforeItsTag() {
        // The trailer index points at the "1" of "10=", so the sum covers the header and body with
        // their separators. A sum of 1000, for example, gives 1000 % 256 = 232.
        String text = FixUtils.frame("35=U" + SOH + "55=IBM" + SOH);
        int trailer = text.lastIndexOf(SOH + "10=") + 1;
        int sum = 0;
        for (char c : text.substring(0, trailer).toCharArray()) {
            sum += c;
        }
        assertEquals(sum % 256, Integer.parseInt(FixFieldMap.fromString(text).getFieldValue(10)));
    }

    @Test
    public void fieldHoldingSeparatorIsLeftOutAndTheRestIsSent() {
        Message2 message = new Message2("U");
        // The SOH inside the value would split tag 55. The expected result is that only this field
        // is dropped, while 320 still arrives.
        message.add(FixTags.symbol.createTag("I" + SOH + "BM"));
        message.add(FixTags.requestId.createTag("7"));
        FixFieldMap parsed = FixFieldMap.fromString(message.getText());
        assertFalse(parsed.containsField(55));
        assertEquals("7", parsed.getFieldValue(320));
    }

    @Test
    public void replacedFieldKeepsOneValue() {
        Message2 message = new Message2("U");
        message.add(FixTags.symbol.createTag("IBM"));
        // replaceField is expected to swap the value in place, leaving exactly one symbol field.
        message.replaceField(FixTags.symbol.createTag("MSFT"));
        assertEquals(1, message.collectFieldsByTag(FixTags.symbol).size());
        assertEquals("MSFT", message.getFieldValue(55));
    }

    @Test
    public void parseFieldsAlignsRowsAcrossColumns() {
        // A repeated tag starts a new row, and later tags fill the current row. Trace: 1=a and 2=b
        // go into row 0, 1=c opens row 1, and 3=x lands there. So tag 2 has no row 1, and tag 3
        // has no row 0.
        FixFieldMap map = MessageParser.parseFields("1=a" + SOH + "2=b" + SOH + "1=c" + SOH + "3=x");
        assertEquals("c", map.getStringAt(1, 1));
        assertEquals("b", map.getStringAt(2, 0));
        assertNull(map.getStringAt(2, 1));
        assertNull(map.getStringAt(3, 0));
        assertEquals("x", map.getStringAt(3, 1));
    }

    @Test
    public void groupsStartAtEachBeginTagAndRepeatedTagsCollect() {
        // Fields before the first 1= are dropped. Inside the first group, 2=x and 2=y become rows
        // 0 and 1 of tag 2, and 1=b starts the second group.
        String text = "9=skip" + SOH + "1=a" + SOH + "2=x" + SOH + "2=y" + SOH + "1=b" + SOH + "2=z";
        app.ObjectVector groups = MessageParser.groupByTag(1, text);
        assertEquals(2, groups.size());
        FixFieldMap first = (FixFieldMap) groups.get(0);
        assertFalse(first.containsField(9));
        assertEquals("y", first.getStringAt(2, 1));
        assertEquals("z", ((FixFieldMap) groups.get(1)).getString(2));
    }

    @Test
    public void lastGroupEqualToAnEarlierOneIsKept() {
        // Two identical groups are both kept; they are not merged.
        app.ObjectVector groups = MessageParser.groupByTag(1, "1=a" + SOH + "2=x" + SOH + "1=a" + SOH + "2=x");
        assertEquals(2, groups.size());
    }

    @Test
    public void tokenWithoutEqualsBecomesEmptyTokenAndParsingGoesOn() {
        // Text without '=' gives tag 0 and an empty value, and reading goes on with the next
        // field.
        TokenReader reader = new TokenReader("garbage" + SOH + "5=v");
        FixToken bad = reader.next();
        assertEquals(0, bad.getTag());
        assertEquals("", bad.getValue());
        FixToken good = reader.next();
        assertEquals(5, good.getTag());
        assertEquals("v", good.getValue());
        assertFalse(reader.hasNext());
    }
}
