package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.storage.CloudStorage;
import atws.activity.storage.WatchlistSyncActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.WatchlistPersistentItem;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The watchlist import from the cloud storage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class WatchlistSyncScreenTest {

    private HttpServer storage;

    @After
    public void tearDown() throws Exception {
        Field cloud = TradingControl.class.getDeclaredField("cloudStorage");
        cloud.setAccessible(true);
        cloud.set(TradingControl.getInstance(), null);
        LoopbackSession.uninstall();
        if (storage != null) storage.stop(0);
    }

    /** The screen has the server sign the download, fetches the stored watchlists, lists them and imports them. */
    @Test
    public void storedWatchlistsAreListedAndImported() throws Exception {
        List<String> asked = new ArrayList<>();
        storage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        storage.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            // the stored file is gzipped, as the app uploads it
            java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(zipped)) {
                gz.write(("<Settings><Watchlists><WList name=\"Cloud metals\"><row conidEx=\"8314\" secType=\"STK\"/></WList>"
                        + "</Watchlists></Settings>").getBytes("UTF-8"));
            }
            byte[] body = zipped.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        storage.start();

        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        UserPersistentStorage.init("u1", org.robolectric.RuntimeEnvironment.getApplication());
        // the storage the login reply names
        Field cloud = TradingControl.class.getDeclaredField("cloudStorage");
        cloud.setAccessible(true);
        cloud.set(TradingControl.getInstance(), CloudStorage.create("u1", "S3", "http://localhost:" + storage.getAddress().getPort(), "KEY1"));

        WatchlistSyncActivity screen = OtherScreensTest.open(WatchlistSyncActivity.class);
        FixFieldMap sign = await(session);
        session.reply("N", sign.getFieldValue(320), "6384=sig1|6383=1900000000");
        long end = System.currentTimeMillis() + 10000;
        View rows = screen.findViewById(R.id.import_item_list).findViewById(R.id.item_list);
        List<TextView> texts = new ArrayList<>();
        while (texts.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            OtherScreensTest.collect(rows, TextView.class, texts);
        }
        assertTrue(asked.toString(), asked.size() == 1 && asked.get(0).contains("Signature=sig1"));
        assertEquals("Cloud metals", texts.get(0).getText().toString());

        View importButton = screen.findViewById(R.id.importButton);
        assertTrue(importButton.isShown() && importButton.isEnabled());
        importButton.performClick();
        List<String> names = new ArrayList<>();
        end = System.currentTimeMillis() + 5000;
        while (names.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (WatchlistPersistentItem item : UserPersistentStorage.getPersistentSettings().getItems()) names.add(item.getName());
        }
        assertTrue(names.toString(), names.contains("Cloud metals"));
    }

    private static FixFieldMap await(LoopbackSession session) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (session.sent().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return session.lastSent();
    }
}
