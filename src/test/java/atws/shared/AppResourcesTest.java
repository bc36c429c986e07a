/*
 * Resolves theme attributes on the application context to check that the dark and light themes
 * give different primary text colours, and that the light theme's buy and negative colours differ.
 * It also inflates a shared news row layout under the dark theme and looks up its headline view.
 */
package atws.shared;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    /**
     * setTheme changes the shared application context for every later call, so each call sets its
     * own theme before resolving. resolveAttribute with true follows references to the final
     * value, and the assertion fails when the theme lacks the attribute.
     */
    private static int themeColor(int theme, int attr) {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(theme);
        TypedValue value = new TypedValue();
        assertTrue(context.getTheme().resolveAttribute(attr, value, true));
        return value.data;
    }

    @Test
    public void launcherThemesGiveTheColoursThatScreensResolve() {
        int dark = themeColor(R.style.TwsDarkTheme, R.attr.primary_text);
        int light = themeColor(R.style.TwsLightTheme, R.attr.primary_text);
        assertNotEquals(dark, light);
        // Both colours are resolved from the light theme, so only the two attributes differ
        // between the calls.
        assertNotEquals(themeColor(R.style.TwsLightTheme, R.attr.buy_blue_100),
                themeColor(R.style.TwsLightTheme, R.attr.negative_red_100));
    }

    @Test
    public void sharedLayoutInflatesWithTheLauncherTheme() {
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.TwsDarkTheme);
        // Inflating with a null parent gives the row without a parent's layout parameters, which
        // is enough to look up the headline view.
        View row = LayoutInflater.from(themed).inflate(AppResources.LayoutIds.news_list_row, null);
        assertNotNull(row.findViewById(AppResources.ViewIds.news_headline));
    }
}
