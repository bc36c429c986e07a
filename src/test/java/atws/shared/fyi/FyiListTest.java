/*
 * Feeds notification replies, built from JSON, through ItemsCallback and SubscriptionListener into
 * a FyiListModel, then checks the row order and the empty-list text. The component locator gets
 * proxy objects that answer only getAppHost and getFyiManager. Each feed is followed by idling the
 * main looper before the rows are read.
 */
package atws.shared.fyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.config.FyiConfiguration;
import app.core.message.FyiNotification;
import app.core.message.Notification;
import app.core.protocol.MessageTypeRegistry.MessageType;
import atws.shared.AppResources.StringRes;
import atws.shared.app2.AppHost;
import atws.shared.app2.ComponentLocator;
import atws.shared.app2.ComponentProvider;
import atws.shared.lang.ResourceLookup;
import notify.FyiManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The FYI list filled from the notifications that the server's replies carry. */
@RunWith(RobolectricTestRunner.class)
public class FyiListTest {

    /**
     * No configurations, so no notification type comes with one.
     */
    private static final List<FyiConfiguration> NO_CONFIGS = Collections.emptyList();

    /** A notification reply as the FYI engine reads it. */
    private static final class Reply extends Notification {
        Reply(String id, long seconds) throws Exception {
            // Only the id and the date in seconds differ between replies; the remaining fields are
            // the same for every one.
            super(3, MessageType.NOTIFICATION, new JSONObject().put("ID", id).put("D", seconds)
                    .put("MS", "Order filled").put("FC", "TR").put("FN", "Trades").put("FD", "ORDERS"));
        }

        FyiNotification notification() {
            return build();
        }
    }

    /**
     * Arguments come as id, seconds pairs such as ("a", 1765600000L); an odd count overruns the
     * array, and a seconds value not written as a long fails the Long cast.
     */
    private static List<FyiNotification> replies(Object... idsAndDates) throws Exception {
        List<FyiNotification> list = new ArrayList<>();
        for (int i = 0; i < idsAndDates.length; i += 2) {
            list.add(new Reply((String) idsAndDates[i], (Long) idsAndDates[i + 1]).notification());
        }
        return list;
    }

    /** Answers one method of an interface; the app only asks the FYI list for that one. */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, final String name, final Object value) {
        // Every other method gets null, which throws a NullPointerException when its return type
        // is primitive.
        InvocationHandler handler = (proxy, method, args) -> name.equals(method.getName()) ? value : null;
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Before
    public void setUp() {
        ResourceLookup.initialize(RuntimeEnvironment.getApplication());
        // The host hands out the same FyiManager instance on every call.
        AppHost host = answering(AppHost.class, "getFyiManager", new FyiManager(100, 20));
        ComponentLocator.setProvider(answering(ComponentProvider.class, "getAppHost", host));
    }

    @After
    public void tearDown() {
        // Clears the global provider so later tests do not reach these proxies.
        ComponentLocator.setProvider(null);
    }

    private static List<String> rowIds(FyiListModel model) {
        List<String> ids = new ArrayList<>();
        for (Object row : model.getRowList()) {
            ids.add(((FyiItem) row).getId());
        }
        return ids;
    }

    /** Rows come newest first; a notification already listed is not added twice. */
    @Test
    public void listIsFilledNewestFirstWithoutDuplicates() throws Exception {
        FyiListModel model = new FyiListModel();
        SubscriptionListener listener = new SubscriptionListener(model);

        // By date c is newest, then b, then a, whatever order they arrive in.
        new ItemsCallback(listener, replies("a", 1765600000L, "c", 1765800000L, "b", 1765700000L))
                .onConfigurationsReceived(0, NO_CONFIGS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("c", "b", "a"), rowIds(model));

        // b is already listed and is skipped, while d's date falls between b's and a's, so it goes
        // in there.
        new ItemsCallback(listener, replies("b", 1765700000L, "d", 1765650000L)).onConfigurationsReceived(0, NO_CONFIGS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("c", "b", "d", "a"), rowIds(model));

        FyiItem row = (FyiItem) model.getRowList().get(0);
        // a type without configuration cannot be switched off
        assertFalse(row.isConfigured());
        assertFalse(row.isLoadMore());
    }

    @Test
    public void emptyReplyShowsNoNotifications() {
        FyiListModel model = new FyiListModel();
        // An empty reply leaves no rows and sets the model's text to the no-notifications message.
        new SubscriptionListener(model).onItems(Collections.<FyiNotification>emptyList());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(model.getRowList().isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getString(StringRes.FYI_NO_NOTIFICATIONS), model.getText());
    }
}
