package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Text replacement as the formatters and the log upload use it, and hex escapes decoded as received messages use it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class StringUtilsTest {

    /** A replacement holding the searched text, such as line ends made CR LF, ends after one pass. */
    @Test
    public void replacementContainingTheSearchedTextIsNotSearchedAgain() {
        assertEquals("a\r\nb\r\nc", StringUtils.replaceAll("a\nb\nc", "\n", "\r\n"));
    }

    /** A hex escape cut short by the end of a received text, ESC and two digits, leaves the text as it came. */
    @Test
    public void escapeCutShortByTheEndIsLeftAsItCame() {
        assertEquals("price \u001b41", StringUtils.decodeHexEscapes("price \u001b41"));
    }
}
