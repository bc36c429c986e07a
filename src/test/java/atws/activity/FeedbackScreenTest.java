package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.rating.RatingActivity;
import atws.app.R;
import atws.app.TwsApp;
import standin.TradingServer;

/** The navigation menu's feedback section. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class FeedbackScreenTest {

    /** A read-only session's menu has the feedback section: its rows ask whether the user likes the app and offer feedback; the rating screen's text links to the feedback. */
    @Test
    public void feedbackSectionShowsForAReadOnlySession() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", "108=30|7098=60|7005=U1234567|7007=2"); // read-only access (7007 bit 1)
        NavMenuBlankActivity main = ServerLogin.logIn(server, "user1");
        ServerLogin.nextScreen(5000); // the watchlists, which the main screen goes on to
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_menu_nav_view)).getMenu();
        MenuItem section = WatchlistCloudScreenTest.find(menu, "Feedback");
        assertTrue("feedback section", section != null && section.isVisible());
        menu.performIdentifierAction(section.getItemId(), 0);
        MenuItem feedback = WatchlistCloudScreenTest.find(menu, "Provide feedback");
        assertTrue(feedback.isVisible());
        menu.performIdentifierAction(feedback.getItemId(), 0); // read-only: no feedback request, and no crash

        RatingActivity rating = WatchlistCloudScreenTest.openFromMenu(main, "Do you like EMKT Go?", RatingActivity.class);
        TextView ask = rating.findViewById(R.id.ratingTextView);
        URLSpan[] links = ((Spanned) ask.getText()).getSpans(0, ask.length(), URLSpan.class);
        assertEquals("feedback", links[0].getURL());
    }
}
