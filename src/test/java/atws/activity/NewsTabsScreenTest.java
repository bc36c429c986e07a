package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.news.NewsAndVideoActivity;
import atws.app.TwsApp;

/** The news screen's tabs, logged in to the trading server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class NewsTabsScreenTest {

    /** Tapping the video tab shows its page, the news tab the news again. */
    @Test
    public void newsTabsSwitch() throws Exception {
        ServerLogin.logIn(ServerLogin.server(), "user1");
        // from_nav_menu marks the screen as opened from the navigation menu.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsAndVideoActivity.class).putExtra("from_nav_menu", true);
        NewsAndVideoActivity screen = Robolectric.buildActivity(NewsAndVideoActivity.class, intent).setup().get();
        TabLayout tabs = screen.findViewById(atws.app.R.id.tabs);
        ViewPager pages = screen.findViewById(atws.app.R.id.viewpager);

        // Each selection is followed by idling the main looper before the pager's current item is
        // read.
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pages.getCurrentItem());

        tabs.getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        assertEquals(0, pages.getCurrentItem());
        // Neither switch closes the screen.
        assertFalse(screen.isFinishing());
    }
}
