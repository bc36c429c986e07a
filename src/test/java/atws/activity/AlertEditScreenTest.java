package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.ConditionEditActivity;
import atws.app.TwsApp;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The alert form, opened from a row of the alerts list with the alert's id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class AlertEditScreenTest {

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /** The form of alert 7 after the server's reply: a price condition on 1234@SMART at 2000. */
    private static AlertEditActivity openAlert(LoopbackSession session) {
        return openAlert(session, "6137=n");
    }

    /** The same form, the condition's logic bind given by logicBind, or absent when it is null. */
    private static AlertEditActivity openAlert(LoopbackSession session, String logicBind) {
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertEditActivity.class).putExtra("atws.act.order.orderId", 7L);
        AlertEditActivity screen = Robolectric.buildActivity(AlertEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        FixFieldMap load = session.lastSent();
        assertEquals("7", load.getFieldValue(11));
        List<String> fields = new ArrayList<>(Arrays.asList("6040=d", "11=7", "6228=Gold above 2000", "1=U1", "7110=GTC", "6265=0", "6128=0",
                "6647=me@mail.example", "6224=1", "6226=Gold is up", "6227=0", "7108=Submitted", "7096=0", "6241=1",
                "6136=1", "6222=1", "7094=1234@SMART", "6126=>=", "6125=2000"));
        if (logicBind != null) {
            fields.add(logicBind);
        }
        fields.add("6945=");
        session.replyFields("t", load.getFieldValue(320), fields.toArray(new String[0]));
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The form asks for the alert, shows the name and message of the reply, and sends the edited alert back under its id. */
    @Test
    public void alertOfTheReplyIsShownAndSavedBack() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        AlertEditActivity screen = openAlert(session);
        EditText name = screen.findViewById(atws.app.R.id.name);
        EditText message = screen.findViewById(atws.app.R.id.message);
        assertEquals("Gold above 2000", name.getText().toString());
        assertEquals("Gold is up", message.getText().toString());

        message.setText("Gold is up again");
        screen.findViewById(atws.app.R.id.button_save).performClick();
        ShadowLooper.idleMainLooper();
        FixFieldMap saved = session.lastSent();
        assertEquals("7", saved.getFieldValue(11));
        assertEquals("Gold above 2000", saved.getFieldValue(6228));
        assertEquals("Gold is up again", saved.getFieldValue(6226));
    }

    /** A tap on the alert's condition opens its editor with the price; the new price comes back to the form and is sent with the alert. */
    @Test
    public void conditionEditedInItsEditorIsSentWithTheAlert() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        AlertEditActivity screen = openAlert(session);
        ViewGroup conditions = screen.findViewById(atws.app.R.id.condition_holder);
        conditions.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ConditionEditActivity.class.getName(), started.intent.getComponent().getClassName());

        ConditionEditActivity editor = Robolectric.buildActivity(ConditionEditActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        EditText price = editor.findViewById(atws.app.R.id.condition_price);
        assertEquals("2000", price.getText().toString());
        price.setText("2100");
        editor.findViewById(atws.app.R.id.condition_ok).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());

        Shadows.shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Shadows.shadowOf(editor).getResultIntent());
        screen.findViewById(atws.app.R.id.button_save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2100, Double.parseDouble(session.lastSent().getFieldValue(6125)), 0);
    }

    /** A condition that the server sends without a logic bind is shown in its row with its price. */
    @Test
    public void conditionWithoutLogicBindIsShown() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        AlertEditActivity screen = openAlert(session, null);
        ViewGroup conditions = screen.findViewById(atws.app.R.id.condition_holder);
        assertEquals(1, conditions.getChildCount());
        TextView text = conditions.getChildAt(0).findViewById(atws.app.R.id.text_view_condition);
        assertTrue(text.getText().toString(), text.getText().toString().contains("2000"));
    }
}
