/*
 * Starts the app and opens the currency converter with the extras the navigation menu uses, picks
 * the from and to currencies by spinner position, and commits a typed amount with the keyboard's
 * done action. The main looper is drained after each step so that work posted by the change has
 * run before the next step reads the views. The checks cover the rate line, the converted amount
 * and two balance rows.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.converter.ConverterActivity;
import atws.app.R;
import atws.app.TwsApp;

/** The currency converter opened from the menu after the app's start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class ConverterScreenTest {

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
    }

    /** The amount the user types in the from currency shows converted in the to currency, and both balances after it. */
    @Test
    public void typedAmountShowsConvertedIntoTheOtherCurrency() {
        // the extras the navigation menu opens the converter with
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConverterActivity.class)
                .putExtra("no_collapse", "true").putExtra("CONVERT_EXTRA", "CONVERT_EXTRA");
        ConverterActivity screen = Robolectric.buildActivity(ConverterActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        ((Spinner) screen.findViewById(R.id.from_currency_spinner)).setSelection(1); // USD
        ShadowLooper.idleMainLooper();
        ((Spinner) screen.findViewById(R.id.to_currency_spinner)).setSelection(3); // EUR
        ShadowLooper.idleMainLooper();
        // The rate gives 0.9 EUR per USD, which the conversion below uses.
        assertEquals("1 USD = 0.9 EUR", text(screen, R.id.currency_rate));

        EditText fromAmount = editText(screen, R.id.from_amount_spinner);
        fromAmount.setText("200");
        // The amount is committed with IME_ACTION_DONE, the action the keyboard's done key sends.
        fromAmount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();

        // Follows from the rate: 200 USD × 0.9 = 180 EUR.
        assertEquals("180", editText(screen, R.id.to_amount_spinner).getText().toString());
        assertEquals("1000", text(screen, R.id.row_2_text_2));
        assertEquals("192.5", text(screen, R.id.row_2_text_3));
    }

    private static String text(ConverterActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The id names a container, so the first EditText found inside it is used; a container holding
     * none fails with an IndexOutOfBoundsException.
     */
    private static EditText editText(ConverterActivity screen, int id) {
        List<EditText> found = new ArrayList<>();
        OtherScreensTest.collect(screen.findViewById(id), EditText.class, found);
        return found.get(0);
    }
}
