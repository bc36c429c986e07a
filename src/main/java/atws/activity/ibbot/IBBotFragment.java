/*
 * Web fragment for the bot that attaches to the shared IBBotBridge and times the web app setup.
 * createSubscription reuses the bridge registered under AppRegistry.IBBotKey, or creates one, and
 * copies order data, origin and contract id from the fragment arguments into it. The timer runs
 * from initFragment to onNavigateBack. The first run longer than two seconds is logged and sets a
 * static flag, which the bridge reads to turn animations off.
 */
package atws.activity.ibbot;

import android.os.Bundle;

import app.LogUtils;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.AppRegistry;
import atws.shared.activity.orderentry.OrderData;

import com.connection.util.DebugLog;

import java.util.concurrent.TimeUnit;

public class IBBotFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T> {
  // Set once a setup taking longer than two seconds has been logged in this process.
  private static boolean setupLogged;
  private final DebugLog setupTimer = new DebugLog();

  public static boolean isSetupLogged() {
    return setupLogged;
  }

  @Override
  protected void initFragment(Bundle savedInstanceState) {
    // Once a slow setup has been logged, later fragments skip timing.
    if (!setupLogged) {
      setupTimer.setEnabled(true);
      setupTimer.start();
    }
    super.initFragment(savedInstanceState);
  }

  @Override
  protected WebDrivenSubscription createSubscription(Bundle savedInstanceState) {
    IBBotBridge model = (IBBotBridge) lookupModel(AppRegistry.IBBotKey);
    if (model == null) {
      model = new IBBotBridge(AppRegistry.IBBotKey);
    }
    if (getArguments() != null) {
      // Because the bridge may be reused, arguments without the order key reset any earlier order
      // data to null.
      model.setOrderData((OrderData) (getArguments().containsKey("atws.bot.order.data") ? getArguments().getParcelable("atws.bot.order.data") : null));
      model.setOrigin(getArguments().getString("bot_origin"));
      model.setConidEx(getArguments().getString("bot_conidex"));
    }
    return model;
  }

  @Override
  public void onNavigateBack() {
    if (!setupLogged && setupTimer.elapsedNanos() > TimeUnit.SECONDS.toNanos(2)) {
      setupLogged = true;
      LogUtils.logVerbose("Setup of IBot webapp took: " + setupTimer.formatElapsed());
    }
    // Timing stops on every back navigation, whether or not it was logged.
    setupTimer.setEnabled(false);
    super.onNavigateBack();
  }
}
