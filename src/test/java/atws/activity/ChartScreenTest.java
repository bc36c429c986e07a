package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.R;
import atws.app.TwsApp;
import atws.chart.FullScreenChartActivity;
import atws.shared.activity.options.ContractSelection;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartSeriesCollection;
import atws.shared.chart.ChartColorScheme;
import atws.shared.chart.ChartView;
import atws.shared.persistent.UserPersistentStorage;
import chart.BarRenderer;
import chart.ChartType;
import pricing.TradingControl;
import standin.TradingServer;

/** The full-screen chart opened from contract details draws the bars of the chart reply; its settings mark the chosen bar size. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class ChartScreenTest {

    /** A login reply with the chart access: periods of a day, a week and a month with their bar sizes ("|" escaped in the JSON). */
    static final String LOGIN_WITH_CHARTS = "108=30|7098=60|7005=U1234567|8082={\"accessPolicy\":\"#T\\u007c1d=1d:1min,5min\\u007c1w=1w:30min,1h\\u007c1m=1m:1d\"}";

    /** Five one-minute bars (open/close/high/low/minute, as the request's %b/%t asks; prices in cents) that answer the chart request. */
    static final String BARS = "7127=100|7116=20270115-14:30:00|7131=1 D|7136=60|7130="
                + "13980/14000/14030/13970/0;14000/14050/14080/14020/1;14050/14100/14130/14070/2;14100/14150/14180/14120/3;14150/14200/14230/14170/4;";

    @After
    public void stop() throws Exception {
        TradingControl.getInstance().logoutAndDisconnect(false);
        UserPersistentStorage.reset();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fullChartHoldsTheBarsOfTheReply() throws Exception {
        TradingServer server = ServerLogin.server();
        // the study feature (7007 bit 8) and a default subject (TRADES) whose chart settings offer studies
        server.reply("A", "7007=256|" + LOGIN_WITH_CHARTS.replace("1m=1m:1d", "1m=1m:1d\\u007c#S\\u007cTRADES=TRADES:1d,1w,1m\\u007c#D\\u007cd=TRADES"));
        ServerLogin.logIn(server, "trader");

        server.reply("w", BARS);
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, detailsIntent()).setup().get();
        settle();
        details.findViewById(R.id.full_chart).performClick();
        Intent intent = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(FullScreenChartActivity.class.getName(), intent.getComponent().getClassName());
        FullScreenChartActivity chart = Robolectric.buildActivity(FullScreenChartActivity.class, intent).setup().get();
        settle();
        assertFalse("full chart refused to show", chart.isFinishing());

        // drawn as the screen shows it, the chart asks for older bars, which the server answers with the same five
        View decor = chart.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        settle();
        ChartPaintData painted = painted(chart.findViewById(R.id.full_screen_chart));
        assertEquals(5, painted.getPainter().getTickCount());
        // the price labels run up to the last bar's prices (141.70-142.30), not only the first bar's
        View view = chart.findViewById(R.id.chart_area);
        List<String> labels = new ArrayList<>();
        List<Float> priceYs = new ArrayList<>();
        float[] textSize = new float[1];
        List<RectF> rects = new ArrayList<>();
        int[] plot = new int[2];
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
                if (text.matches("\\d+\\.\\d+")) {
                    priceYs.add(y);
                    textSize[0] = paint.getTextSize();
                }
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                rects.add(new RectF(rect));
            }

            @Override
            public boolean clipRect(int left, int top, int right, int bottom) {
                if (plot[1] == 0) { // the first clip: the plot of the bars
                    plot[0] = left;
                    plot[1] = right;
                }
                return super.clipRect(left, top, right, bottom);
            }
        };
        painted.draw(canvas, view.getWidth(), view.getHeight(), ChartColorScheme.fromContext(chart), 30f);
        assertTrue(labels.toString(), labels.stream().anyMatch(l -> l.matches("\\d+\\.\\d+") && Double.parseDouble(l) >= 141.7));
        // each of the five bars (type BAR) has its high-low body, narrower than its slot, between its open and close ticks
        assertTrue(rects.toString(), rects.stream().filter(r -> r.height() > 20 && r.width() > 0 && r.width() < view.getWidth() / 10).count() >= 5);
        // the bars' bodies, the first and the last too, whole inside the plot, right of the chart's left border and left of the
        // price labels; no "Loading" left once the answer for older bars came
        assertTrue(rects + " in " + plot[0] + "-" + plot[1], rects.stream().filter(r -> r.height() > 20).allMatch(r -> r.left >= plot[0] && r.right <= plot[1]));
        assertFalse(labels.toString(), labels.contains("Loading"));
        // the price labels (drawn again with each pass) apart, at least one and a half labels' height as BarRenderer.niceStep spaces them
        List<Float> rows = priceYs.stream().distinct().sorted().toList();
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(labels + " at " + rows, rows.get(i) - rows.get(i - 1) >= 1.5f * textSize[0]);
        }

        // the settings' indicators (study feature, subject TRADES the default) load the study config when the settings open
        server.reply("S", "7000=1|7155=STUDY_CONFIG|7156=#S\\|84/Simple Moving Average/SMA/SMA(%PRD%)/0/AVG\\|PRD/Period/I[1;1000]/*:9\\|OFS/Offset/D[0;10;0.00;0.5]/*:1.5"
                + "|7000=1|7155=GROUP_CONFIG|7156=#G\\|AVG\\|Averages");
        chart.findViewById(R.id.chart_toolbar_settings).performClick();
        settle();
        // the settings dialog that the tap's showDialog(40) shows on a device
        Dialog settings = LogoutScreenTest.shownDialog(chart, 40);
        settle();
        // the settings sheet spans the phone's width from its left edge
        View sheet = settings.findViewById(R.id.design_bottom_sheet);
        int[] at = new int[2];
        sheet.getLocationOnScreen(at);
        assertEquals("sheet at x " + at[0] + ", " + sheet.getWidth() + " wide", "0/" + view.getRootView().getWidth(), at[0] + "/" + sheet.getWidth());
        // the chosen bar size is drawn on a background of its own, the others alike, its text in another colour than that
        ViewGroup barSizes = settings.findViewById(R.id.barSize);
        List<Integer> others = new ArrayList<>();
        int[] chosen = new int[2];
        for (int i = 0; i < barSizes.getChildCount(); i++) {
            TextView item = (TextView) barSizes.getChildAt(i);
            Bitmap drawnItem = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
            item.draw(new Canvas(drawnItem));
            if (item.isSelected()) {
                chosen = new int[]{drawnItem.getPixel(1, 1), item.getCurrentTextColor()};
            } else {
                others.add(drawnItem.getPixel(1, 1));
            }
        }
        assertEquals(others.toString(), 1, others.stream().distinct().count());
        assertTrue(Integer.toHexString(chosen[0]) + " among " + others, chosen[0] != others.get(0) && chosen[0] != chosen[1] && chosen[0] != 0);
        // the chart-type toggles not chosen, line and candle, show different pictures
        ViewGroup types = settings.findViewById(R.id.chart_type);
        Bitmap[] drawn = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            Drawable picture = ((TextView) types.getChildAt(2 * i)).getCompoundDrawables()[1].getConstantState().newDrawable();
            drawn[i] = Bitmap.createBitmap(picture.getIntrinsicWidth(), picture.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            picture.setBounds(0, 0, drawn[i].getWidth(), drawn[i].getHeight());
            picture.draw(new Canvas(drawn[i]));
        }
        assertFalse("line and candle drawn alike", drawn[0].sameAs(drawn[1]));
        settings.findViewById(R.id.indicator_holder).performClick();
        settle();
        // the chart answers with the study's line: five values of the moving average
        server.reply("w", BARS + "|7149=0/84\\|PRD=9|7151=SMA|7153=14000;14025;14050;14075;14100");
        clickText(settings.findViewById(R.id.studies_holder), "Select study");
        settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        clickText(picker.findViewById(R.id.studies_holder), "Averages");
        settle();
        clickText(picker.findViewById(R.id.studies_holder), "Simple Moving Average");
        settle();
        String request = server.received().get(server.received().size() - 1);
        assertTrue(request, TradingServer.field(request, "7149").endsWith("84|PRD=9|OFS=1.50"));
        painted = painted(chart.findViewById(R.id.full_screen_chart));
        Field series = ChartPainter.class.getDeclaredField("seriesCollection");
        series.setAccessible(true);
        ChartSeriesCollection studies = (ChartSeriesCollection) series.get(painted.getPainter());
        assertNotNull("no study drawn", studies);
        List<?> lines = studies.getPlots();
        assertEquals(14100, ((BarRenderer) lines.get(0)).getDataSet().getCandle(4).getHigh());

        // the study's row opens its parameters, the whole-number period showing 9 and the offset 1.5; the period
        // typed 20 and the row closed, the chart asks again with it
        List<TextView> rowTexts = new ArrayList<>();
        OtherScreensTest.collect(settings.findViewById(R.id.studies_holder), TextView.class, rowTexts);
        View name = rowTexts.get(0); // the row's name, before its Remove button
        name.performClick();
        settle();
        EditText period = paramEditor(settings, "Period");
        assertEquals("9", period.getText().toString());
        assertEquals("1.5", paramEditor(settings, "Offset").getText().toString());
        period.setText("20");
        period.onEditorAction(EditorInfo.IME_ACTION_DONE);
        name.performClick();
        settle();
        request = server.received().get(server.received().size() - 1);
        assertTrue(request, TradingServer.field(request, "7149").endsWith("84|PRD=20|OFS=1.50"));
    }

    @Test
    public void settingsKeepAPeriodPickedAfterABarSizeAlone() throws Exception {
        TradingServer server = ServerLogin.server();
        // periods that allow a line ("l"): ChartPresenter.buildChartRequest keeps a period only for such a source
        FullScreenChartActivity chart = fullChart(server, LOGIN_WITH_CHARTS.replace("=1d:", "=1d:l,").replace("=1w:", "=1w:l,").replace("=1m:", "=1m:l,"));
        chart.findViewById(R.id.chart_toolbar_settings).performClick();
        Dialog settings = LogoutScreenTest.shownDialog(chart, 40); // the settings that the tap's showDialog(40) shows on a device
        settle();
        // a bar size, then a period: the period is marked alone and asked for without a bar size (9920)
        clickText(settings.findViewById(R.id.barSize), "5 min");
        settle();
        clickText(settings.findViewById(R.id.timePeriod), "1W");
        settle();
        assertEquals("[1W] []", marked(settings, R.id.timePeriod) + " " + marked(settings, R.id.barSize));
        String request = ServerLogin.received(server, body -> "w".equals(TradingServer.field(body, "35")) && "1w".equals(TradingServer.field(body, "7131")));
        assertNull(request, TradingServer.field(request, "9920"));
        // closed and opened again: the period still chosen, alone
        settings.dismiss();
        Dialog again = LogoutScreenTest.shownDialog(chart, 40);
        settle();
        assertEquals("[1W] []", marked(again, R.id.timePeriod) + " " + marked(again, R.id.barSize));
    }

    @Test
    public void barOnALineOnlySourceKeepsThePeriod() throws Exception {
        TradingServer server = ServerLogin.server();
        // every period allows only a line: no period allows bars
        FullScreenChartActivity chart = fullChart(server, "108=30|7098=60|7005=U1234567|8082={\"accessPolicy\":\"#T\\u007c1d=1d:l\\u007c1w=1w:l\\u007c1m=1m:l\"}");
        chart.findViewById(R.id.chart_toolbar_settings).performClick();
        Dialog settings = LogoutScreenTest.shownDialog(chart, 40);
        settle();
        // the period that the sheet opens with (1M for a new user; the app keeps one picked before)
        List<String> period = marked(settings, R.id.timePeriod);
        assertEquals(1, period.size());
        int sent = server.received().size();
        settings.findViewById(R.id.chart_type).findViewWithTag(ChartType.BAR).performClick();
        settle();
        assertEquals(period + " []", marked(settings, R.id.timePeriod) + " " + marked(settings, R.id.barSize));
        String request = ServerLogin.received(server, body -> server.received().lastIndexOf(body) >= sent && "w".equals(TradingServer.field(body, "35")));
        assertEquals(request, period.get(0).toLowerCase(), TradingServer.field(request, "7131"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void olderBarsOfAChartWithoutStudiesGoBeforeItsBars() throws Exception {
        TradingServer server = ServerLogin.server();
        FullScreenChartActivity chart = fullChart(server, LOGIN_WITH_CHARTS);
        // drawn, the chart asks for older bars: the server answers with five from 14:27, two of them bars the chart holds;
        // no study on either
        server.reply("w", BARS.replace("14:30:00", "14:27:00"));
        View decor = chart.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        long end = System.currentTimeMillis() + 5000;
        int bars;
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            bars = painted(chart.findViewById(R.id.full_screen_chart)).getPainter().getTickCount();
        } while (bars != 8 && System.currentTimeMillis() < end);
        assertEquals(8, bars);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fullChartDrawsTheAccountsPriceAlert() throws Exception {
        TradingServer server = ServerLogin.server();
        // the account's alerts: a price alert on IBM within the bars' prices
        server.reply("t?6040=l", "6040=l|1=U1234567|11=7|6228=IBM >= 141.00");
        FullScreenChartActivity chart = fullChart(server, LOGIN_WITH_CHARTS);
        String request = ServerLogin.received(server, body -> "t".equals(TradingServer.field(body, "35")) && "l".equals(TradingServer.field(body, "6040")));
        assertEquals("U1234567", TradingServer.field(request, "1"));
        View view = chart.findViewById(R.id.chart_area);
        List<String> labels = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        };
        painted(chart.findViewById(R.id.full_screen_chart)).draw(canvas, view.getWidth(), view.getHeight(), ChartColorScheme.fromContext(chart), 30f);
        assertTrue(labels.toString(), labels.contains("IBM >= 141.00"));
    }

    /** Logs in with the login reply and opens the full-screen chart from contract details, as its button does. */
    private static FullScreenChartActivity fullChart(TradingServer server, String loginReply) throws Exception {
        server.reply("A", loginReply);
        ServerLogin.logIn(server, "trader");
        server.reply("w", BARS);
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, detailsIntent()).setup().get();
        settle();
        details.findViewById(R.id.full_chart).performClick();
        FullScreenChartActivity chart = Robolectric.buildActivity(FullScreenChartActivity.class, Shadows.shadowOf(details).getNextStartedActivity()).setup().get();
        settle();
        return chart;
    }

    /** The texts of the items that the settings' list marks as chosen. */
    private static List<String> marked(Dialog settings, int list) {
        List<TextView> items = new ArrayList<>();
        OtherScreensTest.collect(settings.findViewById(list), TextView.class, items);
        return items.stream().filter(View::isSelected).map(t -> t.getText().toString()).toList();
    }

    /** The text field of the editor that the chart settings show beside the study parameter's name. */
    private static EditText paramEditor(Dialog settings, String name) {
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(settings.findViewById(R.id.studies_holder), TextView.class, texts);
        View row = (View) texts.stream().filter(t -> name.contentEquals(t.getText())).findFirst().get().getParent();
        List<EditText> fields = new ArrayList<>();
        OtherScreensTest.collect(row, EditText.class, fields);
        return fields.get(0);
    }

    @Test
    public void contractDetailsTurnedToLandscapeDrawTheBarsOfTheReply() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", LOGIN_WITH_CHARTS);
        ServerLogin.logIn(server, "trader");
        server.reply("w", BARS);
        ActivityController<ContractDetailsActivity2> details = Robolectric.buildActivity(ContractDetailsActivity2.class, detailsIntent()).setup();
        settle();
        // the phone turned: the screen is made again in landscape, where it shows its chart
        Configuration landscape = new Configuration(details.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers("+land");
        details.configurationChange(landscape).visible();
        settle();
        assertEquals(5, painted(details.get().findViewById(R.id.chart_holder)).getPainter().getTickCount());
    }

    /** What the chart view under root paints. */
    static ChartPaintData painted(View root) throws Exception {
        List<ChartView> views = new ArrayList<>();
        OtherScreensTest.collect(root, ChartView.class, views);
        Field data = ChartView.class.getDeclaredField("m_chartPaintData");
        data.setAccessible(true);
        ChartPaintData painted = (ChartPaintData) data.get(views.get(0));
        assertNotNull("nothing painted", painted);
        return painted;
    }

    /** Contract details of IBM as a watchlist row opens them. */
    static Intent detailsIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ContractDetailsActivity2.class)
                .putExtra("atws.contractdetails.data", new ContractSelection("8314@SMART", "IBM", null, "STK", null, null, null, null, null, null, null));
    }

    /** Taps the view under root that shows the text. */
    private static void clickText(View root, String text) {
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(root, TextView.class, texts);
        for (TextView view : texts) {
            if (text.contentEquals(view.getText())) {
                View target = view;
                while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " shown");
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
