/*
 * Tests ItemCollection loading a ListMessage into OrderDetail items and applying update messages
 * that are routed to items by serverId. It also checks that a ParamUtils query written from
 * ListItems parses back to the same items.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.TestDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import marketdata.MessageFilter;
import messages.core.FixTags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class StoreTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    /**
     * Arguments come in pairs of server id and reference, so an odd count indexes past the array's
     * end. The list is named "Top", and each pair adds a serverId, a conidex of "26559" plus the
     * loop index, and a scanData value.
     */
    private static ListMessage list(String... idAndRef) {
        ListMessage message = new ListMessage();
        message.add(FixTags.columnName.createTag("Top"));
        for (int i = 0; i < idAndRef.length; i += 2) {
            message.add(FixTags.serverId.createTag(idAndRef[i]));
            message.add(FixTags.conidex.createTag("26559" + i));
            message.add(FixTags.scanData.createTag(idAndRef[i + 1]));
        }
        return message;
    }

    private static OrderDetail item(ItemCollection collection, int index) {
        // Items are cast to OrderDetail, the type load creates for each row.
        return (OrderDetail) collection.getItems().get(index);
    }

    @Test
    public void listLoadsItemsAndUpdatesReachOnlyKnownItems() {
        ItemCollection collection = new ItemCollection();
        // The scanData value of each row is read back as the item's order ref ("refB" for the
        // second row).
        collection.load(list("1", "refA", "2", "refB"));
        assertEquals("Top", collection.getName());
        assertEquals(2, collection.getItems().size());
        assertEquals("refB", item(collection, 1).getOrderRef());

        // Each serverId starts a group of fields: the group for unknown id "9" is dropped, and the
        // bidPrice after id "2" becomes the second item's status "Filled".
        MessageFilter update = new MessageFilter();
        update.add(FixTags.serverId.createTag("9"));
        update.add(FixTags.bidPrice.createTag("ignored"));
        update.add(FixTags.serverId.createTag("2"));
        update.add(FixTags.bidPrice.createTag("Filled"));
        collection.loadAll(update);
        assertNull(item(collection, 0).getStatus());
        assertEquals("Filled", item(collection, 1).getStatus());

        // Loading a second list replaces the items instead of adding to them, leaving only id "3".
        collection.load(list("3", "refC"));
        assertEquals(1, collection.getItems().size());
        assertEquals("3", item(collection, 0).getServerId());
    }

    @Test
    public void queryWrittenIsParsedBackSkippingEmptyLabels() {
        // A label containing "=" must survive the round trip, and the item with an empty label is
        // not written.
        List<ListItem> items = Arrays.asList(new ListItem("a", "b=c"), new ListItem("x", "1"), new ListItem("skip", ""));
        String query = ParamUtils.appendQuery(items, new StringBuffer()).toString();
        // The trailing ";broken" segment adds no item, so only the two non-empty items are read
        // back.
        List<ListItem> parsed = ParamUtils.parseQuery(new ArrayList<ListItem>(), query + ";broken");
        assertEquals(2, parsed.size());
        assertEquals("a", parsed.get(0).getId());
        assertEquals("b=c", parsed.get(0).getLabel());
        assertEquals("1", parsed.get(1).getLabel());
    }
}
