package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.alerts.ConditionEditActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.TwsApp;
import standin.TradingServer;

/** The alert form from the alerts list, logged in to the trading server's stand-in: a new alert made, an existing one opened. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class AlertCreateScreenTest {

    private static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The alerts list's page menu (its three-dot icon) offers Create alert: the form it opens, with a price condition on the
     *  contract found by the search (its row reads the symbol), sends the alert with its name and condition. The contract's
     *  order rules (a 0.0001 increment, four decimals) title the editor, pre-fill its price and keep the four decimals typed. */
    @Test
    public void alertCreatedFromTheListsPageMenuIsSentWithItsNameAndCondition() throws Exception {
        TradingServer server = ServerLogin.server();
        // the contract search's match, its details, and the server's answer to the alert sent: its new id
        server.reply("e", "7051=INTL BUSINESS MACHINES|55=IBM|7221=NYSE|6457=8314|6070=STK|6008=8314|7094=8314@SMART");
        server.reply("h", "7051=INTL BUSINESS MACHINES|55=IBM|7221=NYSE|6070=STK");
        server.reply("t", "6040=s|11=55|6215=1");
        server.reply("c", "7213=1|7214=4|7215=0|7216=0.0001|7104=0.4120");
        NavMenuBlankActivity main = ServerLogin.logIn(server, "user1");
        while (ServerLogin.nextScreen(1) != null) {
            // screens the main screen asked for meanwhile
        }
        AlertsListActivity list = WatchlistCloudScreenTest.openFromMenu(main, "Alerts", AlertsListActivity.class);
        idle(500);
        View icon = list.getWindow().getDecorView().findViewById(atws.app.R.id.vertical_ellipsis_icon_id);
        assertNotNull("no three-dot icon", icon);
        icon.performClick();
        // the icon asks for the page menu (dialog 82); Robolectric's showDialog calls only onCreateDialog(int),
        // so its creation, preparation and showing are done here as Android does them
        assertEquals(82, (int) Shadows.shadowOf(list).getLastShownDialogId());
        Dialog menu = LogoutScreenTest.shownDialog(list, 82);
        idle(300);
        View createRow = null;
        for (TextView t : texts(menu.getWindow().getDecorView())) {
            if ("Create alert".contentEquals(t.getText())) createRow = t;
        }
        assertNotNull("Create alert not in the page menu", createRow);
        // the name's row takes the tap
        WatchlistMarketDataScreenTest.rowShowing(menu.getWindow().getDecorView(), "Create alert").performClick();
        Intent toForm = ServerLogin.nextScreen(3000);
        assertEquals(AlertEditActivity.class.getName(), toForm.getComponent().getClassName());
        AlertEditActivity form = Robolectric.buildActivity(AlertEditActivity.class, toForm).setup().get();
        idle(200);
        // a new alert's form offers Cancel and Create, each named on its button
        assertEquals(List.of("Cancel", "Create alert"), shownButtons(form, atws.app.R.id.button_panel_create));

        // "add condition" offers the condition types; Price opens the condition's editor
        form.findViewById(atws.app.R.id.add_condition).performClick();
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == menu || !(ShadowDialog.getLatestDialog() instanceof AlertDialog)); i++) {
            idle(20); // the chooser's state starts on the worker thread, then shows on the main one
        }
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Price", String.valueOf(chooser.getListView().getAdapter().getItem(0)));
        chooser.getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult toEditor = Shadows.shadowOf(form).getNextStartedActivityForResult();
        assertEquals(ConditionEditActivity.class.getName(), toEditor.intent.getComponent().getClassName());

        // the editor asks the contract search for the contract: IBM typed, its match tapped, the choice goes back
        ConditionEditActivity editor = Robolectric.buildActivity(ConditionEditActivity.class, toEditor.intent).setup().get();
        ShadowActivity.IntentForResult toSearch = Shadows.shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(QueryContractActivity.class.getName(), toSearch.intent.getComponent().getClassName());
        QueryContractActivity search = Robolectric.buildActivity(QueryContractActivity.class, toSearch.intent).setup().get();
        ((EditText) search.findViewById(atws.app.R.id.EditTextContractSelect)).setText("IBM");
        search.findViewById(atws.app.R.id.searchTool).performClick();
        ViewPager pages = search.findViewById(atws.app.R.id.contract_pager);
        for (int i = 0; i < 250 && pages.getAdapter().getCount() == 0; i++) {
            idle(20);
        }
        View page = pages.getChildAt(0);
        page.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 800, 1600);
        ((View) texts(page.findViewById(atws.app.R.id.derivativesList)).get(0).getParent()).performClick();
        for (int i = 0; i < 250 && !search.isFinishing(); i++) {
            idle(20);
        }
        Shadows.shadowOf(editor).receiveResult(toSearch.intent, Activity.RESULT_OK, Shadows.shadowOf(search).getResultIntent());
        EditText price = editor.findViewById(atws.app.R.id.condition_price);
        for (int i = 0; i < 250 && price.getText().length() == 0; i++) {
            idle(20); // the contract's order rules asked for and answered
        }
        assertEquals("0.4120", price.getText().toString());
        assertEquals("IBM", ((TextView) editor.findViewById(atws.app.R.id.condition_title)).getText().toString());
        price.setText("0.4123");
        editor.findViewById(atws.app.R.id.condition_ok).performClick();
        Shadows.shadowOf(form).receiveResult(toEditor.intent, Activity.RESULT_OK, Shadows.shadowOf(editor).getResultIntent());
        idle(200);
        // the form's condition row names the contract by its symbol
        List<String> shown = new ArrayList<>();
        texts(form.getWindow().getDecorView()).forEach(t -> shown.add(t.getText().toString()));
        assertTrue(shown.toString(), shown.contains("IBM >=0.4123"));

        ((EditText) form.findViewById(atws.app.R.id.name)).setText("IBM above 0.4123");
        ((EditText) form.findViewById(atws.app.R.id.email)).setText("me@mail.example");
        int before = server.received().size();
        form.findViewById(atws.app.R.id.button_create).performClick();
        idle(1000);
        String sent = null;
        for (String body : server.received().subList(before, server.received().size())) {
            if ("t".equals(TradingServer.field(body, "35")) && "s".equals(TradingServer.field(body, "6040"))) sent = body;
        }
        assertNotNull("no alert sent", sent);
        assertEquals("IBM above 0.4123", TradingServer.field(sent, "6228"));
        assertEquals("8314", TradingServer.field(sent, "7094"));
        assertEquals("0.4123", TradingServer.field(sent, "6125"));
    }

    /** The alerts list shows the server's alert; tapped, its form shows the alert with the buttons Delete and Save. */
    @Test
    public void alertTappedInTheListShowsDeleteAndSave() throws Exception {
        TradingServer server = ServerLogin.server();
        // the list of the account's alerts, and the alert that the form asks for
        server.reply("t?6040=l", "6040=l|1=U1234567|11=7|6228=Gold above 2000");
        server.reply("t?6040=d", "6040=d|11=7|6228=Gold above 2000|1=U1234567|7110=GTC|6265=0|6128=0|6647=me@mail.example|6224=1|6226=Gold is up|6227=0"
                + "|7108=Submitted|7096=0|6241=1|6136=1|6222=1|7094=1234@SMART|6126=>=|6125=2000|6137=n|6945=");
        NavMenuBlankActivity main = ServerLogin.logIn(server, "user1");
        while (ServerLogin.nextScreen(1) != null) {
            // screens the main screen asked for meanwhile
        }
        AlertsListActivity list = WatchlistCloudScreenTest.openFromMenu(main, "Alerts", AlertsListActivity.class);
        idle(500);
        ListView rows = list.findViewById(atws.app.R.id.live_orders_list);
        assertTrue("the alert's row", texts(rows.getChildAt(0)).stream().anyMatch(t -> "Gold above 2000".contentEquals(t.getText())));
        rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
        Intent toForm = ServerLogin.nextScreen(3000);
        assertEquals(AlertEditActivity.class.getName(), toForm.getComponent().getClassName());
        AlertEditActivity form = Robolectric.buildActivity(AlertEditActivity.class, toForm).setup().get();
        idle(500);
        assertEquals("Gold above 2000", ((EditText) form.findViewById(atws.app.R.id.name)).getText().toString());
        // an existing alert's form offers Delete and Save, each named on its button (the middle one activates or deactivates)
        List<String> buttons = shownButtons(form, atws.app.R.id.button_panel);
        assertEquals(buttons.toString(), "Delete", buttons.get(0));
        assertEquals(buttons.toString(), "Save", buttons.get(buttons.size() - 1));
    }

    /** An alert's price condition, tapped in its form, opens its editor with the price in the contract's notation: six decimals
     *  keep the whole part of a price in the thousands. */
    @Test
    public void conditionTappedInTheFormShowsItsPriceWithSixDecimals() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("t?6040=l", "6040=l|1=U1234567|11=7|6228=Coin above 5000");
        server.reply("t?6040=d", "6040=d|11=7|6228=Coin above 5000|1=U1234567|7110=GTC|6265=0|6128=0|6647=me@mail.example|6224=1|6226=Coin is up|6227=0"
                + "|7108=Submitted|7096=0|6241=1|6136=1|6222=1|7094=1234@SMART|6126=>=|6125=5000|6137=n|6945=");
        server.reply("c", "7213=1|7214=6|7215=0|7216=0.000001");
        NavMenuBlankActivity main = ServerLogin.logIn(server, "user1");
        while (ServerLogin.nextScreen(1) != null) {
            // screens the main screen asked for meanwhile
        }
        AlertsListActivity list = WatchlistCloudScreenTest.openFromMenu(main, "Alerts", AlertsListActivity.class);
        ListView rows = list.findViewById(atws.app.R.id.live_orders_list);
        for (int i = 0; i < 250 && rows.getChildCount() == 0; i++) {
            idle(20); // the list of alerts asked for and answered
        }
        rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
        AlertEditActivity form = Robolectric.buildActivity(AlertEditActivity.class, ServerLogin.nextScreen(3000)).setup().get();
        EditText name = form.findViewById(atws.app.R.id.name);
        for (int i = 0; i < 250 && name.getText().length() == 0; i++) {
            idle(20); // the alert asked for and answered
        }
        View condition = form.findViewById(atws.app.R.id.text_view_condition);
        while (!condition.hasOnClickListeners()) {
            condition = (View) condition.getParent();
        }
        condition.performClick();
        ShadowActivity.IntentForResult toEditor = Shadows.shadowOf(form).getNextStartedActivityForResult();
        ConditionEditActivity editor = Robolectric.buildActivity(ConditionEditActivity.class, toEditor.intent).setup().get();
        EditText price = editor.findViewById(atws.app.R.id.condition_price);
        for (int i = 0; i < 250 && !price.getText().toString().contains("."); i++) {
            idle(20); // the contract's order rules asked for and answered
        }
        assertEquals("5000.000000", price.getText().toString());
    }

    /** The texts of the panel's buttons that the user sees: shown and laid out with a width. */
    private static List<String> shownButtons(Activity form, int panel) {
        List<String> shown = new ArrayList<>();
        for (TextView t : texts(form.findViewById(panel))) {
            if (t instanceof android.widget.Button && t.isShown() && t.getWidth() > 0) shown.add(t.getText().toString());
        }
        return shown;
    }

    private static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        OtherScreensTest.collect(root, TextView.class, found);
        return found;
    }
}
