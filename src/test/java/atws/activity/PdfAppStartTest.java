/*
 * Drives the probability tools from a scripted server's login through the entry screen, its intro,
 * the expiry list, the chart and the strategies list. Canned replies per message type (A for the
 * login, then PU, PM and PS) are set before anything runs. Each screen's start arrives as an
 * Intent from ServerLogin.nextScreen, and the test builds that activity itself with Robolectric,
 * so it must pause, stop and resume screens in the order Android would. Each wait for server data
 * is a polling loop that ends as soon as the expected value shows.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import atws.activity.image.WelcomeActivity;
import atws.activity.pdf.PdfActivity;
import atws.activity.pdf.PdfChartActivity;
import atws.activity.pdf.PdfIntroActivity;
import atws.activity.pdf.PdfStrategiesActivity;
import atws.app.R;
import atws.app.TwsApp;
import standin.TradingServer;

/** The probability tools in PDF-app mode (the login's features carry ALLOW_PDF), reached from the program's own start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class PdfAppStartTest {

    /** After the login, Trade opens the tools behind their intro; the symbol's expiries from the server fill the list, the default chosen; its chart and strategies show the server's. */
    @Test
    public void toolsShowTheExpiriesChartAndStrategiesOfTheServer() throws Exception {
        TradingServer server = ServerLogin.server();
        // The login answer, whose feature field 7007 gives the mode the class comment names; its
        // effect is checked just below, where no screen follows the login.
        server.reply("A", "108=30|7098=60|7007=4096");
        // Two expiries for IBM; the assertions below expect the list to hold both, with 20250221
        // the one selected.
        server.reply("PU", "55=IBM|9820=IBM|9801=20250117#r,20250221#d");
        server.reply("PM", "55=IBM|6073=20250221|9807=100\\|40\\|30\\|200 105\\|100\\|120\\|700|9808=2|9802=5|9805=0.5|9803=101.25|9804=0.3");
        // A first entry with id -1 carrying the column names, then a single strategy entry s1 with
        // its values.
        server.reply("PS", "55=IBM|6073=20250221|9814=-1|9815=PS_STRATEGY\\|PS_MAXIMUM_LOSS\\|PS_MAXIMUM_RETURN\\|PS_EXPECTED_PROFIT\\|PS_SHARPE_RATIO\\|PS_PRICE"
                + "|9814=s1|9815=Buy 1 Call 105\\|-250\\|inf\\|120\\|0.35\\|2.50");
        ServerLogin.typeAndLogIn(ServerLogin.loginScreen(server), "user1", "secret");
        // Because no screen follows the login in this mode, the welcome screen is built directly
        // rather than awaited.
        assertNull("the PDF app stays on its login screen", ServerLogin.nextScreen(5000));

        Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup().get().findViewById(R.id.welcome_trade).performClick();
        Intent next = ServerLogin.nextScreen(5000);
        assertEquals(PdfActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<PdfActivity> tools = Robolectric.buildActivity(PdfActivity.class, next).setup();
        // Setting up the tools screen starts its intro straight away, so the intro is the next
        // screen.
        Intent intro = ServerLogin.nextScreen(5000);
        assertEquals(PdfIntroActivity.class.getName(), intro.getComponent().getClassName());
        // The intro covers the tools, so the tools are paused and stopped before the intro is
        // built.
        tools.pause().stop();
        ActivityController<PdfIntroActivity> introScreen = Robolectric.buildActivity(PdfIntroActivity.class, intro).setup();
        introScreen.get().findViewById(R.id.done).performClick();
        // Android resumes the screen below the finished intro
        introScreen.pause().stop().destroy();
        // Restart before resume, since the tools were stopped but not destroyed.
        tools.restart().resume();

        PdfActivity screen = tools.get();
        ((EditText) screen.findViewById(R.id.symbol)).setText("IBM");
        screen.findViewById(R.id.next_btn).performClick();
        Spinner expiries = screen.findViewById(R.id.date);
        // Polls up to 250 times, each nextScreen call a wait of up to 20 ms, until the server's
        // expiries fill the spinner: about five seconds at most.
        for (int i = 0; i < 250 && expiries.getCount() == 0; i++) {
            ServerLogin.nextScreen(20);
        }
        // The expiry request (35=PU) must have named the symbol typed above in its field 55.
        assertEquals("IBM", server.received().stream().filter(b -> "PU".equals(TradingServer.field(b, "35")))
                .map(b -> TradingServer.field(b, "55")).findFirst().orElse(null));
        assertEquals(2, expiries.getCount());
        assertEquals("20250221", ((TextView) expiries.getSelectedView()).getText().toString());
        screen.findViewById(R.id.next_btn).performClick();
        Intent chart = ServerLogin.nextScreen(2000);
        assertNotNull(chart);
        assertEquals(PdfChartActivity.class.getName(), chart.getComponent().getClassName());
        PdfChartActivity chartScreen = Robolectric.buildActivity(PdfChartActivity.class, chart).setup().get();
        List<TextView> shown = new ArrayList<>();
        OtherScreensTest.collect(chartScreen.findViewById(R.id.mkt_forecast), TextView.class, shown);
        // The second text in the forecast area is the one expected to show 101.25, the value the
        // PM reply carries in 9803.
        TextView forecast = shown.get(1);
        for (int i = 0; i < 250 && !"101.25".equals(forecast.getText().toString()); i++) {
            ServerLogin.nextScreen(20);
        }
        assertEquals("101.25", forecast.getText().toString());
        chartScreen.findViewById(R.id.header_to_right_of_label).performClick();
        // Tapping the chart's header opens the strategies screen, built at once from the next
        // Intent.
        PdfStrategiesActivity strategies = Robolectric.buildActivity(PdfStrategiesActivity.class, ServerLogin.nextScreen(2000)).setup().get();
        ListView list = strategies.findViewById(R.id.pdf_strategies_list);
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            ServerLogin.nextScreen(20);
        }
        // Only the one strategy counts as a row; the column-name entry with id -1 adds none.
        assertEquals(1, list.getAdapter().getCount());
    }
}
