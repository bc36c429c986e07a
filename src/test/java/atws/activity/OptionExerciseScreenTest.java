package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.exercise.OptionExerciseActivity;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.app.R;
import atws.app.TwsApp;
import standin.TradingServer;

/** On a tablet, logged in to the stand-in with option exercise allowed (7007 bit 46): the list from its menu row, filtered by days to expiry, its option position tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, qualifiers = "sw800dp-w1280dp-h800dp")
public class OptionExerciseScreenTest {

    @Test
    public void tappedOptionPositionReachesTheExercise() throws Exception {
        TradingServer server = ServerLogin.server();
        // option exercise allowed (7007 bit 46) and the session's chart periods, which contract details ask for
        server.reply("A", "108=30|7098=60|7005=U1|7007=70368744177664|8082={\"accessPolicy\":\"#T\\u007c1d=1d:1min,5min\"}");
        atws.activity.navmenu.NavMenuBlankActivity main = ServerLogin.logIn(server, "trader");
        while (ServerLogin.nextScreen(1) != null) {
            // screens the main screen asked for meanwhile
        }
        OptionExerciseListActivity screen = WatchlistCloudScreenTest.openFromMenu(main, "Option exercise", OptionExerciseListActivity.class);
        subscribed(server, "OE=ALL");
        // the filter's Select expiration, 7 typed and OK: the filter reads with its days, the list asks for them
        Spinner filter = screen.findViewById(R.id.filter_spinner);
        filter.setSelection(3);
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.days) == null); i++) {
            LiveOrderEditScreenTest.idle(20);
        }
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) days.findViewById(R.id.days)).getChildAt(0)).setText("7");
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> shown = WatchlistMarketDataScreenTest.waitFor(filter, "Expiring in 7 days");
        assertTrue(shown.toString(), shown.contains("Expiring in 7 days"));
        String request = subscribed(server, "DAYS=7");
        server.push(TradingServer.field(request, "35"), "320=" + TradingServer.field(request, "320")
                + "|6040=S|9901=0|9911=1|9913=r1|6119=0|7094=512345678@SMART|6070=OPT|7512=2|55=NVDA|7219=NVDA|7220=JAN 27 150 C|7221=SMART|76=4");
        shown = WatchlistMarketDataScreenTest.waitFor(screen.findViewById(R.id.option_exercise_list), "NVDA");
        assertTrue(shown.toString(), shown.contains("NVDA") && shown.contains("4"));
        // a tap on the position (its scrolled cells), as the user taps it, opens the option's details
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(screen.findViewById(R.id.option_exercise_list), TextView.class, texts);
        tap(screen, texts.stream().filter(t -> "4".equals(t.getText().toString())).findFirst().get());
        Intent next = ServerLogin.nextScreen(3000);
        assertNotNull("the tapped position opened nothing", next);
        assertEquals(ContractDetailsActivity2.class.getName(), next.getComponent().getClassName());
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // the option's market data: its price and the position
        String quote = null;
        for (String body : server.received()) {
            String conidex = TradingServer.field(body, "7094");
            quote = "I".equals(TradingServer.field(body, "35")) && conidex != null && conidex.startsWith("512345678") ? body : quote;
        }
        assertNotNull("no market data asked for the option", quote);
        server.push("i", "6119=" + TradingServer.field(quote, "6119") + "|55=NVDA|6070=OPT|31=12.50|76=4");
        WatchlistMarketDataScreenTest.waitFor(details.getWindow().getDecorView(), "12.50");
        // the position's section (Position, Long 4), tapped open, holds the exercise button
        List<TextView> titles = new ArrayList<>();
        OtherScreensTest.collect(details.getWindow().getDecorView(), TextView.class, titles);
        View section = titles.stream().filter(t -> "Position".equals(t.getText().toString()) && t.isShown()).findFirst().get();
        while (!section.hasOnClickListeners()) {
            section = (View) section.getParent();
        }
        section.performClick();
        ShadowLooper.idleMainLooper();
        View exercise = details.findViewById(R.id.btn_exercise_lapse);
        assertTrue("no exercise button", exercise != null && exercise.isShown());
        exercise.performClick();
        next = ServerLogin.nextScreen(3000);
        assertNotNull("exercise opened nothing", next);
        assertEquals(OptionExerciseActivity.class.getName(), next.getComponent().getClassName());
        // the contract that the exercise page's handshake names
        assertEquals("512345678", next.getStringExtra("atws.activity.conidExchange"));
        Robolectric.buildActivity(OptionExerciseActivity.class, next).setup();
        // the exercise's request goes to the server: its web app (service EXERCISE, its page desktop.html)
        String exercising = null;
        for (int i = 0; i < 100 && exercising == null; i++) {
            LiveOrderEditScreenTest.idle(20);
            for (String body : server.received()) {
                exercising = "JP".equals(TradingServer.field(body, "35")) && body.contains("EXERCISE") ? body : exercising;
            }
        }
        assertNotNull("no exercise request", exercising);
        assertEquals("EXERCISE", TradingServer.field(exercising, "6040"));
        assertTrue(exercising, exercising.contains("desktop.html"));
    }

    /** The screen's position subscription (6040=S) with the flag, waited for. */
    private static String subscribed(TradingServer server, String flag) throws Exception {
        return ServerLogin.received(server, body -> "S".equals(TradingServer.field(body, "6040")) && body.contains(flag));
    }

    /** A finger's tap on the view where the screen shows it: pressed and lifted at its middle. */
    static void tap(android.app.Activity screen, View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        View root = screen.getWindow().getDecorView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
