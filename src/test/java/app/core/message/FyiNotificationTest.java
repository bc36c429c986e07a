/*
 * Checks that an FYI notification is read from its JSON form and that merge takes only newer data
 * for the same id.
 */
package app.core.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class FyiNotificationTest {

    /**
     * Builds the JSON a notification arrives as: D is in seconds, MS the summary, MD the details,
     * and HT true marks it silent; 3 is the version.
     */
    private static FyiNotification fyi(String id, long seconds, String summary) throws Exception {
        JSONObject json = new JSONObject().put("ID", id).put("D", seconds).put("MS", summary)
                .put("MD", "<p>details</p>").put("HT", true);
        return new Notification(3, json).build();
    }

    @Test
    public void notificationParsedFromItsJson() throws Exception {
        FyiNotification item = fyi("f1", 1765600000L, "Dividend paid");
        assertEquals("f1", item.getId());
        // Seconds times 1000 give milliseconds: 1765600000 becomes 1765600000000.
        assertEquals(new Date(1765600000L * 1000), item.getDate());
        assertEquals("Dividend paid", item.getSummary());
        assertEquals("<p>details</p>", item.getDescription());
        assertTrue(item.isSilent());
        assertEquals(3, item.getVersion());
    }

    @Test
    public void storedItemTakesNewerValuesOfTheSameIdOnly() throws Exception {
        FyiNotification stored = fyi("f1", 1765600000L, "Dividend paid");
        // A different id is refused, and so is the same id with the same date, even with another
        // summary.
        assertFalse(stored.merge(fyi("other", 1765700000L, "Other")));
        assertFalse(stored.merge(fyi("f1", 1765600000L, "")));
        assertEquals("Dividend paid", stored.getSummary());
        // A later date for the same id is taken along with its summary, and merge reports true.
        assertTrue(stored.merge(fyi("f1", 1765700000L, "Dividend corrected")));
        assertEquals("Dividend corrected", stored.getSummary());
        assertEquals(new Date(1765700000L * 1000), stored.getDate());
    }
}
