/*
 * Hosts the bot web page in an activity whose title bar and navigation button depend on whether
 * the launching intent carries a non-empty "bot_origin" extra. onCreateGuarded reads that extra
 * before running base setup. The intent extras become the arguments of the IBBotFragment it
 * creates, and the fragment passes them on to the bridge.
 */
package atws.activity.ibbot;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.LogUtils;

import atws.activity.base.FlagAware;
import atws.activity.webdrv.WebDrivenActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

public class IBBotActivity<T extends WebDrivenSubscription<?>> extends WebDrivenActivity<T> implements FlagAware {
  /**
   * True by default. It becomes false for launches with a bot origin, which switches to the
   * back-arrow title layout and turns the navigation button into a back press.
   */
  private boolean showNavMenu;

  {
    showNavMenu = true;
  }


  @Override
  public boolean isLoaded() {
    // Reports loaded only while the navigation menu is shown, so launches with a bot origin report
    // false.
    return showNavMenu;
  }

  @Override
  protected int getTitleLayoutId() {
    return showNavMenu ? R.layout.window_title_ibbot : R.layout.window_title_ibbot_back;
  }

  @Override
  public void onNavMenuClick(View view) {
    if (showNavMenu) {
      super.onNavMenuClick(view);
    } else {
      onBackPressed();
    }
  }

  @Override
  protected WebDrivenFragment createWebFragment() {
    WebDrivenFragment fragment = new IBBotFragment();
    fragment.setArguments(getIntent().getExtras());
    return fragment;
  }

  @Override
  protected void onCreateGuarded(Bundle savedInstanceState) {
    Bundle extras = getIntent().getExtras();
    // The flag must be final before super.onCreateGuarded runs, so that base setup and
    // getTitleLayoutId see the same value.
    if (extras != null && LogUtils.isNotEmpty(extras.getString("bot_origin"))) {
      showNavMenu = false;
    }
    super.onCreateGuarded(savedInstanceState);
    setupHelpButton();
  }

  private void setupHelpButton() {
    View button = getToolbar().findViewById(R.id.help);
    // Release builds hide the help button. In other builds it opens the help page in a browser and
    // shows a short toast when no browser could open it.
    if (TradingControl.isReleaseBuild()) {
      button.setVisibility(View.GONE);
    } else {
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          boolean result = ViewUtils.openInBrowser(IBBotActivity.this, "https://www.broker.example/bot");
          if (!result) {
            Toast.makeText(IBBotActivity.this, R.string.UNABLE_TO_OPEN_BROWSER, Toast.LENGTH_SHORT).show();
          }
        }
      });
    }
  }
}
