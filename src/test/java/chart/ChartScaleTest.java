/*
 * Builds ChartData from bars with high, low, close and volume, and checks the ranges of the price
 * and volume series, as getStartTime for the top and getEndTime for the bottom. It also checks
 * that the range shrinks when an extreme bar is removed and that a flat series gets padded. Two
 * stand-alone pieces are covered as well: the Scaler's value-to-pixel mapping and how
 * LabelBuilder.Scale picks a label scale for a time span.
 */
package chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class ChartScaleTest {

    private static Tick bar(long high, long low, long close, long volume) {
        Tick tick = new Tick();
        tick.setField("%h", high);
        tick.setField("%l", low);
        tick.setField("%c", close);
        tick.setField("%v", volume);
        return tick;
    }

    private static ChartData series(Tick... ticks) {
        ChartData data = new ChartData();
        // Each tick is added after initialize, which prepares the series the ticks are added to.
        data.initialize(ticks.length, 0, 100, 10, null, 60000, 1.0, "AAPL", null, null);
        for (Tick tick : ticks) {
            data.addTick(tick);
        }
        return data;
    }

    @Test
    public void priceAndVolumeAxesSpanTheBars() {
        // Highs 105, 110 and 107 give a top of 110, and lows 98, 101 and 95 give a bottom of 95.
        // Index 1 holds the second bar's close, 108. Volumes come out ten times the bar value: the
        // largest, 20, gives 200, and the third bar's 8 gives 80.
        ChartData data = series(bar(105, 98, 100, 5), bar(110, 101, 108, 20), bar(107, 95, 96, 8));
        ChartSeries price = data.getPriceData();
        assertEquals(110, price.getStartTime());
        assertEquals(95, price.getEndTime());
        assertEquals(108, price.getTimestamp(1));
        ChartSeries volume = data.getVolumeData();
        assertEquals(200, volume.getStartTime());
        assertEquals(80, volume.getTimestamp(2));
    }

    @Test
    public void removingTheBarOnAnExtremeShrinksTheRange() {
        ChartData data = series(bar(120, 90, 100, 50), bar(110, 101, 108, 20), bar(107, 95, 96, 8));
        // The removed bar held the high 120, the low 90 and the volume 50. The ranges must be
        // recomputed from the rest: 110, 95 and 200.
        data.removeFirstTick();
        assertEquals(110, data.getPriceData().getStartTime());
        assertEquals(95, data.getPriceData().getEndTime());
        assertEquals(200, data.getVolumeData().getStartTime());
    }

    @Test
    public void flatSeriesIsPaddedSoTheAxisHasHeight() {
        // With high and low both 1000, the axis is padded to 1100 and 900. A zero volume still
        // gives a volume top of 1.
        ChartData data = series(bar(1000, 1000, 1000, 0));
        assertEquals(1100, data.getPriceData().getStartTime());
        assertEquals(900, data.getPriceData().getEndTime());
        assertEquals(1, data.getVolumeData().getStartTime());
    }

    @Test
    public void priceMapsToFlippedPixelsAndBack() {
        // The value range 95..110 maps onto pixels 0..300 upside down, so 95 is at 300 and 110 at
        // 0. 100 survives the round trip, and Long.MAX_VALUE is clamped to Integer.MAX_VALUE.
        Scaler scaler = new Scaler(95, 110, 0, 300, true);
        assertEquals(300, scaler.toPixel(95));
        assertEquals(0, scaler.toPixel(110));
        assertEquals(100, scaler.toValue(scaler.toPixel(100)));
        assertEquals(Integer.MAX_VALUE, scaler.toPixel(Long.MAX_VALUE));
    }

    @Test
    public void labelScaleFollowsTheTimeSpan() {
        long hour = 60 * 60 * 1000L;
        // One hour gives fifteenMinute, 72 hours give threeHour and 200 days give monthScale. With
        // the flag true, one hour gives dayScale.
        assertSame(LabelBuilder.Scale.fifteenMinute, LabelBuilder.Scale.forSpan(hour, false));
        assertSame(LabelBuilder.Scale.threeHour, LabelBuilder.Scale.forSpan(72 * hour, false));
        assertSame(LabelBuilder.Scale.monthScale, LabelBuilder.Scale.forSpan(200 * 24 * hour, false));
        assertSame(LabelBuilder.Scale.dayScale, LabelBuilder.Scale.forSpan(hour, true));
    }
}
