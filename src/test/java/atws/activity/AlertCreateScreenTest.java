package atws.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.quote.QuotePersistentItem;
import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.alerts.ConditionEditActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.TwsApp;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.pageconfig.MenuItem2;
import standin.TradingServer;

/** A new alert made from the alerts list, logged in to the trading server's stand-in. */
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

    /** The list's create item opens the form; "add condition" offers the types, Price takes a contract and a price, Create sends the alert with its name and condition. */
    @Test
    public void alertCreatedFromTheListIsSentWithItsNameAndCondition() throws Exception {
        TradingServer server = ServerLogin.server();
        // the server's answer to the alert sent: its new id
        server.reply("t", "6040=s|11=55|6215=1");
        ServerLogin.logIn(server, "user1");
        Intent toList = new Intent(RuntimeEnvironment.getApplication(), AlertsListActivity.class).putExtra("from_nav_menu", true);
        AlertsListActivity list = Robolectric.buildActivity(AlertsListActivity.class, toList).setup().get();
        for (MenuItem2<?> item : list.getItems()) {
            if ("CreateAlert".equals(item.getItemId())) {
                item.getAction().run();
            }
        }
        Intent toForm = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(AlertEditActivity.class.getName(), toForm.getComponent().getClassName());
        AlertEditActivity form = Robolectric.buildActivity(AlertEditActivity.class, toForm).setup().get();
        idle(200);

        // "add condition" offers the condition types; Price opens the condition's editor
        form.findViewById(atws.app.R.id.add_condition).performClick();
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            idle(20); // the chooser's state starts on the worker thread, then shows on the main one
        }
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Price", String.valueOf(chooser.getListView().getAdapter().getItem(0)));
        chooser.getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult toEditor = Shadows.shadowOf(form).getNextStartedActivityForResult();
        assertEquals(ConditionEditActivity.class.getName(), toEditor.intent.getComponent().getClassName());

        // the editor asks the contract search for the contract; its choice and a price go back to the form
        ConditionEditActivity editor = Robolectric.buildActivity(ConditionEditActivity.class, toEditor.intent).setup().get();
        ShadowActivity.IntentForResult toSearch = Shadows.shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(QueryContractActivity.class.getName(), toSearch.intent.getComponent().getClassName());
        Intent chosen = new Intent().putExtra("atws.contractdetails.data", new ContractSelection(new QuotePersistentItem(8314, "SMART")));
        Shadows.shadowOf(editor).receiveResult(toSearch.intent, Activity.RESULT_OK, chosen);
        ((EditText) editor.findViewById(atws.app.R.id.condition_price)).setText("150");
        editor.findViewById(atws.app.R.id.condition_ok).performClick();
        Shadows.shadowOf(form).receiveResult(toEditor.intent, Activity.RESULT_OK, Shadows.shadowOf(editor).getResultIntent());

        ((EditText) form.findViewById(atws.app.R.id.name)).setText("IBM above 150");
        ((EditText) form.findViewById(atws.app.R.id.email)).setText("me@mail.example");
        int before = server.received().size();
        form.findViewById(atws.app.R.id.button_create).performClick();
        idle(1000);
        String sent = server.received().get(before);
        assertEquals("t", TradingServer.field(sent, "35"));
        assertEquals("IBM above 150", TradingServer.field(sent, "6228"));
        assertEquals("8314@SMART", TradingServer.field(sent, "7094"));
        assertEquals(150, Double.parseDouble(TradingServer.field(sent, "6125")), 0);
    }
}
