package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.pdf.PdfActivity;
import atws.activity.pdf.PdfChartActivity;
import atws.activity.pdf.PdfRequestManager;
import atws.activity.pdf.PdfStrategiesActivity;
import atws.app.R;
import atws.app.TwsApp;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The probability lab: symbol and expiry, the distribution chart of the expiry, the strategies for the user's forecast. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class PdfScreenTest {

    private LoopbackSession session;
    private ShadowApplication app;

    @Before
    public void start() throws Exception {
        // a fresh process: no request manager left from an earlier screen
        Field manager = PdfRequestManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /** The symbol's expiries from the server fill the expiry list, the server's default chosen; next opens its chart. */
    private PdfChartActivity openChart() {
        PdfActivity screen = OtherScreensTest.open(PdfActivity.class);
        ((EditText) screen.findViewById(R.id.symbol)).setText("IBM");
        screen.findViewById(R.id.next_btn).performClick();
        FixFieldMap request = session.lastSent();
        assertEquals("PU", request.getFieldValue(35));
        assertEquals("IBM", request.getFieldValue(55));
        session.reply("PU", request.getFieldValue(320), "55=IBM|9820=IBM|9801=20250117#r,20250221#d");
        ShadowLooper.idleMainLooper();
        Spinner expiries = screen.findViewById(R.id.date);
        assertEquals(2, expiries.getCount());
        assertEquals("20250221", ((TextView) expiries.getSelectedView()).getText().toString());
        app.clearNextStartedActivities();
        screen.findViewById(R.id.next_btn).performClick();
        Intent next = app.getNextStartedActivity();
        assertEquals(PdfChartActivity.class.getName(), next.getComponent().getClassName());
        PdfChartActivity chart = Robolectric.buildActivity(PdfChartActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(chart.isFinishing());
        return chart;
    }

    /** The expiry's distribution as the server sends it: bars "strike|market|custom|cumulative", the forecasts' prices and volatilities. */
    private void replyDistribution(String... custom) {
        FixFieldMap market = session.lastSent();
        assertEquals("PM", market.getFieldValue(35));
        assertEquals("20250221", market.getFieldValue(6073));
        List<String> fields = new ArrayList<>(List.of("55=IBM", "6073=20250221", "9807=100|40|30|200 105|100|120|700 110|60|50|1000",
                "9808=3", "9802=5", "9805=0.5", "9803=101.25", "9804=0.3"));
        fields.addAll(List.of(custom));
        session.replyFields("PM", market.getFieldValue(320), fields.toArray(new String[0]));
        ShadowLooper.idleMainLooper();
    }

    private static List<String> texts(View view) {
        List<TextView> views = new ArrayList<>();
        OtherScreensTest.collect(view, TextView.class, views);
        List<String> shown = new ArrayList<>();
        for (TextView text : views) {
            shown.add(text.getText().toString());
        }
        return shown;
    }

    @Test
    public void chartShowsTheExpiryDistributionAndTheForecasts() throws Exception {
        PdfChartActivity chart = openChart();
        replyDistribution("9817=104.5", "9818=0.25");
        assertEquals(List.of("Market forecast", "101.25", "30.00%"), texts(chart.findViewById(R.id.mkt_forecast)).subList(0, 3));
        assertEquals(List.of("104.50", "25.00%"), texts(chart.findViewById(R.id.custom_forecast)).subList(1, 3));
        assertEquals(View.VISIBLE, chart.findViewById(R.id.pdf_forecast).getVisibility());
        // the chart draws the bars of the reply under the symbol and expiry: their strikes label the axis
        View area = chart.findViewById(R.id.pdf_chart_area);
        Canvas canvas = new Canvas(Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888));
        area.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadows.shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        assertTrue(texts.toString(), texts.containsAll(List.of("Price on: IBM, 20250221", "105", "110")));
        // the underlying's quote, pushed by the server, is redrawn in the chart's header
        Shadows.shadowOf(area).clearWasInvalidated();
        session.reply("PR", null, "55=IBM|31=230.15|82=1.25|83=0.55%");
        ShadowLooper.idleMainLooper();
        assertTrue(Shadows.shadowOf(area).wasInvalidated());
    }

    @Test
    public void strategiesForTheForecastListAndChartTheFirst() throws Exception {
        PdfChartActivity chart = openChart();
        replyDistribution("9817=104.5", "9818=0.25");
        app.clearNextStartedActivities();
        chart.findViewById(R.id.header_to_right_of_label).performClick();
        Intent next = app.getNextStartedActivity();
        PdfStrategiesActivity strategies = Robolectric.buildActivity(PdfStrategiesActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        FixFieldMap request = session.lastSent();
        assertEquals("PS", request.getFieldValue(35));
        session.replyFields("PS", request.getFieldValue(320), "55=IBM", "6073=20250221",
                "9814=-1", "9815=PS_STRATEGY|PS_MAXIMUM_LOSS|PS_MAXIMUM_RETURN|PS_EXPECTED_PROFIT|PS_SHARPE_RATIO|PS_PRICE",
                "9814=s1", "9815=Buy 1 Call 105|-250|inf|120|0.35|2.50",
                "9814=s2", "9815=Sell 1 Put 100|-inf|180|80|0.20|1.80");
        ShadowLooper.idleMainLooper();
        ListView list = strategies.findViewById(R.id.pdf_strategies_list);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(List.of("Buy 1 Call 105", "-250", "∞", "120", "0.35", "2.50"), texts(first));
        assertEquals(View.VISIBLE, first.findViewById(R.id.details).getVisibility());
        assertEquals("Sell 1 Put 100", texts(list.getAdapter().getView(1, null, list)).get(0));
        // the first strategy is expanded: its performance curve is asked for and drawn in place of the wait note
        FixFieldMap curve = session.lastSent();
        assertEquals("PP", curve.getFieldValue(35));
        assertEquals("s1", curve.getFieldValue(9814));
        Bitmap waiting = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.chart)).getBackground()).getBitmap();
        session.replyFields("PP", curve.getFieldValue(320), "55=IBM", "6073=20250221", "9814=s1", "9816=" + curve.getFieldValue(9816), "9815=-250#95|0#105|400#115");
        ShadowLooper.idleMainLooper();
        View drawn = list.getAdapter().getView(0, null, list);
        assertNotSame(waiting, ((BitmapDrawable) ((ImageView) drawn.findViewById(R.id.chart)).getBackground()).getBitmap());
    }
}
