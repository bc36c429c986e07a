package app.i18n;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Display strings fall back to the bundled English text. Every enum and label of the lower layers
 * (order types, sides, accounts) reads them when its class loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class AppStringsTest {

    @Test
    public void keyTranslatesToItsBundledTextBeforeAnyPlatformIsSet() {
        assertEquals("Balances", AppStrings.translate(AppStrings.BALANCES));
        assertEquals("Unknown", AppStrings.translate(AppStrings.UNKNOWN));
    }
}
