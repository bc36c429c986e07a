/*
 * Base activity that can wrap its content in a layout with a floating trade button; the button
 * opens the launchpad as a dialog fragment. onAuthCancelled decides whether a screen supports it.
 * setContentStub inflates the wrapper and onPostCreateGuarded wires the button. resumeDelegate and
 * the page-config checkbox set the button's visibility from the stored preference.
 * onAttachFragment links the fragment to a matching child subscription, or adds the fragment's
 * content as a new child.
 */
package atws.activity.base;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import app.LogUtils;

import atws.activity.portfolio.LaunchpadController;
import atws.activity.portfolio.TradeLaunchpadFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.app.TradeLaunchpad;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

import java.util.List;

public abstract class TradeLaunchpadBaseActivity<T extends BaseSubscription<?>> extends BaseActivity<T> {
	/*
	 * Subclasses return true to allow the trade launchpad on their screen.
	 */
	protected boolean onAuthCancelled() {
		return false;
	}
	
	private FloatingActionButton quickTradeButton;
	
	/**
	 * Button visibility here follows only the stored preference, so it can show the button even
	 * where shouldShowTradeButton() is false; it is a no-op until onPostCreateGuarded has found the
	 * button.
	 */
	protected void onDestroyLogic2() {
		ViewUtils.setVisible(quickTradeButton, AppPreferences.INSTANCE.isShowTradeLaunchpad());
	}
	
	@Override
	protected void onPostCreateGuarded() {
		// The button is looked up only on screens that allow it; on those screens a missing button
		// is logged.
		if(onAuthCancelled()) {
			quickTradeButton = (FloatingActionButton) findViewById(R.id.quick_trade_button);
			if (quickTradeButton != null) {
				quickTradeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openTradeLaunchpad();
					}
				});
				ViewUtils.setVisible(quickTradeButton, shouldShowTradeButton());
			} else {
				LogUtils.logFailure("Trade launchpad is allowed for current screen but it's missing from the layout!");
			}
		}
	}

	public boolean shouldShowTradeButton() {
		// Both conditions must hold: the screen allows the launchpad and the display is large.
		return onAuthCancelled() && ViewUtils.isLargeScreen();
	}

	public void updateWhenAllowed(boolean preferenceCENSOR)  {
		// Passing true hides the button even where it is otherwise shown.
		boolean visible = shouldShowTradeButton() && (!preferenceCENSOR);
		ViewUtils.setVisible(quickTradeButton, visible);
	}

	public void openTradeLaunchpad() {
		// Once the state is saved or the activity is finishing, no fragment transaction is
		// attempted, since showing a dialog fragment commits one.
		if (getReceiver().isSaveInstance() || isFinishing()) {
			LogUtils.logFailure("Couldn't open Trade Launchpad as Activity has already saved its state");
			return;
		}

		FragmentManager fm = getSupportFragmentManager();
		// Running pending transactions first lets findFragmentByTag see a launchpad whose show was
		// just committed, so it is not opened twice.
		fm.executePendingTransactions();
		if (fm.findFragmentByTag("trade_launchpad") == null) {
			TradeLaunchpadFragment.newInstance().show(fm, "trade_launchpad");
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof TradeLaunchpadFragment) {
			BaseSubscription subscription = getActiveActivity();
			if (subscription != null) {
				TradeLaunchpadFragment tradeLaunchpadFragment = (TradeLaunchpadFragment) fragment;
				BaseSubscription sub = null;
				for (BaseSubscription child : (List<BaseSubscription>) subscription.getChildren()) {
					// If several children match the fragment, the last one wins. With no match,
					// the fragment's content becomes a new child; with a match, the fragment
					// reuses that child as its model.
					if (child.getState().equals(tradeLaunchpadFragment.getLogger())) {
						sub = child;
					}
				}
				if (sub == null) {
					BaseSubscription content = tradeLaunchpadFragment.getContent();
					if (content != null) {
						subscription.addChild(content);
					}
				} else {
					tradeLaunchpadFragment.setModel((LaunchpadController)sub);
				}
			}
		}
	}

	@Override
	protected void setContentStub(int resId, View root) {

		ViewStub contentStub = (ViewStub) root.findViewById(R.id.contentViewStub);
		// On screens that allow the launchpad the inflation has two levels: the FAB wrapper first,
		// then the screen's layout inside its realContentViewStub.
		if(onAuthCancelled()) {
			contentStub.setLayoutResource(R.layout.trade_launchpad_fab_base);
			View layout = contentStub.inflate();
			ViewStub vsBody = (ViewStub) layout.findViewById(R.id.realContentViewStub);
			vsBody.setLayoutResource(resId);
			vsBody.inflate();
		} else {
		    contentStub.setLayoutResource(resId);
		    contentStub.inflate();
		}

	}
	

	private View fabPlaceholder;
	protected void updateListFooter(ListView listView) {
		// The placeholder is inflated once and removed before being added again, so the list never
		// holds it twice; it is added as a non-selectable footer.
		if (listView != null) {
			if (shouldShowTradeButton()) {
				if (fabPlaceholder != null) {
					listView.removeFooterView(fabPlaceholder);
				} else {
					fabPlaceholder = getLayoutInflater().inflate(R.layout.fab_placeholder, null);
				}
				listView.addFooterView(fabPlaceholder, null, false);
			} else if (fabPlaceholder != null) {
				listView.removeFooterView(fabPlaceholder);
			}
		}
	}

	@Override
	protected void resumeDelegate() {
        super.resumeDelegate();
		// The button's visibility is restored from the preference before the pages refresh.
		onDestroyLogic2();
		refreshPages();
	}

	protected void refreshPages() {}
	
	private BaseSubscription getActiveActivity() {
		// Falls back to the window component when there is no default state; the result may still
		// be null.
		BaseSubscription subscription = getDefaultState();
		if (subscription == null) {
			subscription = getWindowComponent();
		}
		return subscription;
	}

	public void addDefaultMenuItems(List<PageConfigMenuItem<? extends Object>> out) {
		addTradeButtonMenuItem(out);
	}

	public void addDefaultConfig(List<PageConfigMenuItem<? extends Object>> out) {
		addTradeButtonMenuItem(out);
	}

	public void addTradeButtonMenuItem(List<PageConfigMenuItem<? extends Object>> out) {
		TradingControl tc = TradingControl.getInstance();
		
		// The menu item is offered only when the read-only state allows the trade button. Its
		// action flips the preference, updates the button, subscribes or unsubscribes the
		// launchpad to match, and then refreshes the pages.
		if(tc.getReadOnlyState().isTradeButtonAllowed()) {
			Runnable action = new Runnable() {
				@Override
				public void run() {
					boolean shouldShow = !AppPreferences.INSTANCE.isShowTradeLaunchpad();
					AppPreferences.INSTANCE.setShowTradeLaunchpad(shouldShow);

					onDestroyLogic2();
					if (shouldShow) {
						TradeLaunchpad.getInstance().subscribeIfNeeded();
					} else {
						TradeLaunchpad.getInstance().unsubscribe();
					}

					refreshPages();
				}
			};
			boolean checked = AppPreferences.INSTANCE.isShowTradeLaunchpad();
			out.add(new PageConfigMenuItem<Boolean>(ResourceLookup.getString(R.string.SHOW_TRADE_BUTTON), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS, action, checked, "DisplayCashRows"));
		}
	}
}
