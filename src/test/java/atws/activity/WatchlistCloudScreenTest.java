package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import atws.activity.config.ConfigurationActivity;
import app.quote.QuotePersistentItem;
import app.storage.CloudStorage;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.storage.WatchlistSyncActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.options.ContractSelection;
import atws.shared.persistent.UserPersistentStorage;
import pricing.TradingControl;
import standin.CloudStorageServer;
import standin.TradingServer;

/** Watchlists saved to the cloud storage that the login names, and imported from it on a later login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class WatchlistCloudScreenTest {

    private CloudStorageServer storage;

    @After
    public void tearDown() throws Exception {
        TradingControl.getInstance().logoutAndDisconnect(false);
        if (storage != null) storage.close();
    }

    /** Taps the navigation menu's row of that title and returns the screen it opens. */
    static <T extends android.app.Activity> T openFromMenu(NavMenuBlankActivity main, String title, Class<T> screen) throws Exception {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_menu_nav_view)).getMenu();
        MenuItem row = find(menu, title);
        assertTrue(title + " in the menu", row != null && row.isVisible());
        menu.performIdentifierAction(row.getItemId(), 0);
        Intent next = ServerLogin.nextScreen(5000);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, next).setup().get();
        ShadowLooper.idleMainLooper();
        return opened;
    }

    static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) return item;
            MenuItem inner = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Watchlists changed a minute ago go to the storage on the clock's tick; after a new login, the import screen lists them from there,
     *  and a page that the desktop stored is imported into the watchlists and sent with the next save. */
    @Test
    public void savedWatchlistsAreImportedOnTheNextLogin() throws Exception {
        storage = new CloudStorageServer(0);
        TradingServer server = ServerLogin.server();
        // cloud allowed (7007 bit 3), the storage's vendor, key and server; the storage requests signed by the server
        server.reply("A", "108=30|7098=60|7005=U1234567|7007=8|6382=S3|6386=KEY1|6387=" + storage.url());
        server.reply("N", "6384=c2lnMQ==|6383=1900000000");
        ServerLogin.logIn(server, "user1");
        // the main screen goes on to the watchlists; a contract chosen in its details is added to the page
        ActivityController<QuotesActivity> quotes = Robolectric.buildActivity(QuotesActivity.class, ServerLogin.nextScreen(5000)).setup();
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(quotes.get()).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("atws.contractdetails.data", new ContractSelection(new QuotePersistentItem(8314, "SMART"))));
        quotes.pause().resume();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        long end = System.currentTimeMillis() + 10000;
        while (storage.objects().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        String phone = "/cl.ibllc/" + CloudStorage.encodeToLetters("user1") + ".phone.wlist";
        assertEquals("[" + phone + "]", storage.objects().keySet().toString());

        TradingControl.getInstance().logoutAndDisconnect(false);
        NavMenuBlankActivity main = ServerLogin.logIn(server, "user1");
        quotes = Robolectric.buildActivity(QuotesActivity.class, ServerLogin.nextScreen(5000)).setup();
        // the desktop program keeps its watchlists in the same storage, compressed
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write("<Settings><Watchlists><WList name=\"Tech\"><row conidEx=\"265598@SMART\" secType=\"STK\"/></WList></Watchlists></Settings>".getBytes("UTF-8"));
        }
        storage.objects().put("/cl.ibllc/" + CloudStorage.encodeToLetters("user1") + ".tws.wlist", zipped.toByteArray());
        // the watchlists go to the background as another screen opens
        quotes.pause().stop().saveInstanceState(new Bundle());
        ConfigurationActivity config = openFromMenu(main, "Configuration", ConfigurationActivity.class);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) config.getSupportFragmentManager().getFragments().get(0);
        settings.findPreference("WATCHLIST_IMPORT_AND_SYNC").performClick();
        Intent next = ServerLogin.nextScreen(5000);
        WatchlistSyncActivity sync = Robolectric.buildActivity(WatchlistSyncActivity.class, next).setup().get();
        // the stored page has the name of a page here: it is offered for syncing
        View rows = sync.findViewById(R.id.sync_item_list).findViewById(R.id.item_list);
        List<TextView> texts = new ArrayList<>();
        end = System.currentTimeMillis() + 10000;
        while (texts.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            OtherScreensTest.collect(rows, TextView.class, texts);
        }
        assertTrue(texts.toString(), !texts.isEmpty() && texts.get(0).getText().toString().startsWith("Quotes"));
        // the desktop's page is offered for import; ticking it lets Import add it to the watchlists
        ((TabLayout) sync.findViewById(R.id.import_tabs)).getTabAt(0).select();
        View importRows = sync.findViewById(R.id.import_item_list).findViewById(R.id.item_list);
        List<CheckBox> boxes = new ArrayList<>();
        end = System.currentTimeMillis() + 10000;
        while (boxes.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            OtherScreensTest.collect(importRows, CheckBox.class, boxes);
        }
        assertEquals("Tech", boxes.get(0).getText().toString());
        boxes.get(0).performClick();
        View importButton = sync.findViewById(R.id.importButton);
        assertTrue("Import enabled", importButton.isEnabled());
        importButton.performClick();
        end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Watchlist sync complete", ShadowToast.getTextOfLatestToast());
        // back on the watchlists, the imported page has its tab
        quotes.restart().resume();
        ShadowLooper.idleMainLooper();
        TabLayout pageTabs = quotes.get().findViewById(R.id.tabs);
        assertEquals("Tech", String.valueOf(pageTabs.getTabAt(1).getText()));
        // and the next save sends it to the storage with the phone's watchlists
        byte[] saved = storage.objects().get(phone);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        end = System.currentTimeMillis() + 10000;
        while (storage.objects().get(phone) == saved && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        String sent = new String(new GZIPInputStream(new ByteArrayInputStream(storage.objects().get(phone))).readAllBytes(), "UTF-8");
        assertTrue(sent, sent.contains("<WList name=\"Tech\">"));

        // Save watchlists to cloud turned off: the phone's file is deleted from the storage, and once it is gone the
        // cloud is off with nothing left to delete
        settings.findPreference("SAVE_WATCHLISTS_TO_CLOUD").performClick();
        end = System.currentTimeMillis() + 10000;
        while ((storage.objects().containsKey(phone) || UserPersistentStorage.current().isCloudEnabled(true)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(storage.objects().containsKey(phone));
        assertFalse("cloud off, no deletion pending", UserPersistentStorage.current().isCloudEnabled(true));
    }
}
