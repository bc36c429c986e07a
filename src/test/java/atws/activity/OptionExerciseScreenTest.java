package atws.activity;

import static org.junit.Assert.assertTrue;


import com.connection.connect.Message2;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.allocation.Account;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.app.TwsApp;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The option exercise list, created after the app's own start-up and fed through the loopback session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class OptionExerciseScreenTest {

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
    }

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /** The screen subscribes to the positions with the exercise filter; an option position of the snapshot shows as a row: symbol and position. */
    @Test
    public void optionPositionOfTheSnapshotShowsAsARow() throws Exception {
        LoopbackSession session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        OptionExerciseListActivity screen = OtherScreensTest.open(OptionExerciseListActivity.class);
        FixFieldMap subscription = null;
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if ("S".equals(fields.getFieldValue(6040))) {
                subscription = fields;
            }
        }
        assertTrue("positions subscribed with the exercise filter: " + session.sent(),
                subscription != null && subscription.toString().contains("OE=ALL"));
        session.reply(subscription.getFieldValue(35), subscription.getFieldValue(320),
                "6040=S|9901=0|9911=1|9913=r1|6119=0|7094=412345678@SMART|6070=OPT|7512=2|55=AAPL|7221=AAPL JAN 200 C|76=3");
        List<String> shown = PortfolioScreenTest.rowTexts(screen.findViewById(atws.app.R.id.option_exercise_list), "AAPL");
        assertTrue(shown.toString(), shown.contains("AAPL") && shown.contains("3"));
    }
}
