package atws.activity;

import static org.junit.Assert.assertTrue;

import com.connection.connect.Message2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.allocation.Account;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.app.TwsApp;
import messages.FixFieldMap;
import pricing.AllowedFeatures;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The portfolio in partitioned mode, for a user whose permissions allow partitions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class PartitionedPortfolioScreenTest {

    private LoopbackSession session;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
    }

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /** With the partition permission the partitioned portfolio stays open and subscribes the account's portfolio. */
    @Test
    public void partitionedPortfolioStaysOpenAndSubscribes() throws Exception {
        TradingControl.getInstance().getSettings().setFeature(AllowedFeatures.allowPartitionPortfolio);
        OtherScreensTest.open(PartitionedPortfolioActivity.class);
        boolean subscribed = false;
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            subscribed |= "O".equals(fields.getFieldValue(35)) && "S".equals(fields.getFieldValue(6040)) && "U1".equals(fields.getFieldValue(1));
        }
        assertTrue("portfolio subscribed", subscribed);
    }
}
