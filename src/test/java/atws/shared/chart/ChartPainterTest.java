/*
 * Paints a short price series onto a bitmap the way the chart view does, through
 * FullChartPaintData on a ChartScale, and reads pixels back to see where the line sits. Bars are
 * built as slash-separated text that StudyInfo and TimeSeriesData parse, and fillTop finds the
 * highest coloured pixel of a column so two columns can be compared.
 */
package atws.shared.chart;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.TestDevice;

import atws.shared.R;

import chart.ChartScale;
import chart.ChartType;
import chart.TimeSeriesKey;

import contract.ComboContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import timeseries.StudyInfo;
import timeseries.TimeSeriesData;
import timeseries.TimeSeriesManager;

/** A price series from a time-series reply, painted by the chart painter onto a bitmap. */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartPainterTest {

    private static final int W = 300;
    private static final int H = 200;

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    /** Bars as high/low/close/minute/volume; closes given in cents (price factor 100). */
    private static TimeSeriesData series(String bars) {
        StudyInfo reply = new StudyInfo(null, null, 100, "20250117-14:30:00", null, null, bars, null, "1 D", 60000L,
                null, null, null, null, null, null, null, null, null, 2);
        // The %h/%l/%c/%t/%v fields of the format follow the order of each bar's text.
        TimeSeriesKey key = new TimeSeriesKey(new ComboContract("265598@SMART"), "AAPL/%h/%l/%c/%t/%v", "1d", null);
        return new TimeSeriesData(reply, key, TimeSeriesManager.UpdateType.SNAPSHOT);
    }

    private static Bitmap paint(TimeSeriesData data, ChartType mode, ChartColorScheme style) {
        // ARGB_8888 keeps the alpha channel that fillTop checks for full opacity.
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // as the chart view paints it: through its paint data, on the view's scale
        ChartPaintData.FullChartPaintData paintData =
                new ChartPaintData.FullChartPaintData(new ChartPainter(data, false, mode, false, null), false, false, false);
        ChartScale scale = new ChartScale();
        // The scale is given the series' bar count from data.getSize().
        scale.update(0, 1f, data.getSize(), 0);
        paintData.setScale(scale);
        paintData.draw(new Canvas(bitmap), W, H, style, 12f);
        return bitmap;
    }

    /** Top row of the drawn series (its line and the area under it: neither the background nor a grey grid line) in a column; -1 if none. */
    private static int fillTop(Bitmap bitmap, int x) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int c = bitmap.getPixel(x, y);
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            // Opaque and not grey: a grey such as 0xFF888888 has equal r, g and b and is skipped,
            // while any channel gap above 4 counts as drawn series.
            if ((c >>> 24) == 0xff && (Math.abs(r - g) > 4 || Math.abs(g - b) > 4)) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void risingSeriesIsDrawnHigherOnTheRight() {
        StringBuilder bars = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // Closes rise by 100 cents a bar from 10000 to 11900, with high close + 50 and low
            // close - 50, so bar 0 reads "10050/9950/10000/0/10;".
            int close = 10000 + i * 100;
            bars.append(close + 50).append('/').append(close - 50).append('/').append(close).append('/').append(i)
                    .append("/10;");
        }
        Context context = RuntimeEnvironment.getApplication();
        // The light theme is applied before ChartColorScheme reads its colours from the context.
        context.setTheme(R.style.TwsLightTheme);
        ChartColorScheme style = ChartColorScheme.fromContext(context);
        Bitmap bitmap = paint(series(bars.toString()), ChartType.LINE, style);
        // Columns at x = 15 and x = 45 of 300; the series rises, so its top must lie at a smaller
        // y in the right one.
        int left = fillTop(bitmap, W / 20);
        int right = fillTop(bitmap, W * 3 / 20);
        // right >= 0 also fails the test when nothing coloured was drawn in that column.
        assertTrue(left + " " + right, right >= 0 && right < left);
    }
}
