/*
 * Covers three price-display helpers. countDecimals counts how many trailing characters to
 * decorate, calcDecorationWidth turns that into a width, and NameSplitter splits a price into
 * three cell parts. applyDecimalStyle highlights a FixedColumnTextView for some alignments.
 * expecting builds a TextColorProvider whose colour is fixed at 0, so the number of decimals is
 * the only input that varies.
 */
package atws.shared.ui.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import atws.shared.lang.ResourceLookup;
import atws.shared.util.NameSplitter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PriceDecorationsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ResourceLookup.initialize(context);
    }

    private static TextColorProvider expecting(final int decimals) {
        return new TextColorProvider() {
            @Override
            public int getTextColor() {
                return 0;
            }

            @Override
            public int getDecimals() {
                return decimals;
            }
        };
    }

    /** Decorated are the characters from the point on, less the decimals the row expects. */
    @Test
    public void countsFromThePointBeyondTheExpectedDecimals() {
        // "1.12345" has 6 characters from the point on ('.12345'), and 6 - 4 = 2. "12.3456" gives
        // 5 - 2 = 3, and "12.34" gives 3 - 2 = 1.
        assertEquals(2, PriceDecorations.countDecimals("1.12345", 4));
        assertEquals(3, PriceDecorations.countDecimals("12.3456", 2));
        assertEquals(1, PriceDecorations.countDecimals("12.34", 2));
    }

    @Test
    public void marksNothingWithoutAPointARuleOrAText() {
        // No point, a point at index 0, an expectation of 0 decimals and a null text all give 0.
        // With the leading point, the rule would otherwise give 6 - 2 = 4.
        assertEquals(0, PriceDecorations.countDecimals("1234", 2));
        assertEquals(0, PriceDecorations.countDecimals(".12345", 2));
        assertEquals(0, PriceDecorations.countDecimals("1.12345", 0));
        assertEquals(0, PriceDecorations.countDecimals(null, 2));
        assertEquals(0, PriceDecorations.calcDecorationWidth(null, "1.12345"));
    }

    /** The split of a price into cells puts the decorated digits into the last part. */
    @Test
    public void nameSplitterPutsTheDecoratedDigitsApart() {
        // "1.12345" with 4 decimals splits as "1.1" + "23" + "45". The array holds the middle
        // first, then the head, then the decorated tail. "ABCDE" with no provider gives "ABC" and
        // "DE" with an empty tail, and "A/B" stays whole in the first slot.
        assertArrayEquals(new String[] {"23", "1.1", "45"}, NameSplitter.splitText("1.12345", expecting(4)));
        assertArrayEquals(new String[] {"DE", "ABC", ""}, NameSplitter.splitText("ABCDE", null));
        assertArrayEquals(new String[] {"A/B", "", ""}, NameSplitter.splitText("A/B", expecting(4)));
    }

    @Test
    public void onlyAlignmentSixWithTextHighlightsTheCell() {
        // Text "12.50" with alignment 6 turns the highlight on.
        FixedColumnTextView cell = new FixedColumnTextView(context);
        cell.setText("12.50");
        PriceDecorations.applyDecimalStyle(cell, 6);
        assertTrue(cell.isHighlighted());

        // The same cell is reused, so alignment 3 must also clear the highlight set by the call
        // before.
        PriceDecorations.applyDecimalStyle(cell, 3);
        assertFalse(cell.isHighlighted());

        // Text made only of spaces counts as no text, so alignment 6 leaves the cell plain.
        cell.setText("   ");
        PriceDecorations.applyDecimalStyle(cell, 6);
        assertFalse(cell.isHighlighted());
    }
}
