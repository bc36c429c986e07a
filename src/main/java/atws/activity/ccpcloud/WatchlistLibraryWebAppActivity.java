/*
 * Hosts the watchlist library web page in a single-top activity and gives its subscription a
 * native header made of a title, tabs and right-side action buttons. The subscription calls
 * setHeaderTitle, clearHeader, addHeaderActions, clearTabs and setTabs from any thread, and each
 * of them posts its work to the UI thread. Taps on header buttons, and tab selections in the
 * fragment, go back to the subscription as header action codes. Dialog 103 asks for a new
 * watchlist name through the subscription. Dialog 142 confirms adding a watchlist and answers with
 * addWatchlist or sendFailResponse. An OK result for request code 3, or a new intent carrying the
 * quotes-modified extra, resubscribes and refreshes the quotes page.
 */
package atws.activity.ccpcloud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;

import atws.activity.base.ActionTargetProvider;
import atws.activity.quotes.QuotesSubscription;
import atws.activity.webdrv.WebDrivenActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;

/**
 * Activity hosting the watchlist library web app.
 */
public class WatchlistLibraryWebAppActivity<T extends WatchlistLibraryWebAppSubscription> extends WebDrivenActivity<T> {

	
	@Override
	protected void onCreateGuarded(Bundle savedInstanceState) {
		super.onCreateGuarded(savedInstanceState);
		// The activity may be started without extras; a toast is shown only when the
		// "atws.activity.open.message" extra is non-empty.
		String message = getIntent().getStringExtra("atws.activity.open.message");
		if (LogUtils.isNotEmpty(message)) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected int getTitleLayoutId() {
		return R.layout.window_title_default_back;
	}

    /**
     * Passes the launching intent's extras to the fragment as its arguments, so the
     * "atws.activity.ccp_cloud.watchlist.tab" extra reaches
     * WatchlistLibraryWebAppFragment.createSubscription.
     */
    @Override
    protected WebDrivenFragment createWebFragment() {
        WebDrivenFragment<WatchlistLibraryWebAppSubscription> watchListFragment = new WatchlistLibraryWebAppFragment();
        watchListFragment.setArguments(getIntent().getExtras());
        return watchListFragment;
    }

	@Override
	public boolean hasNavMenu() {
		return false;
	}

    @Override
    public ActionTargetProvider.ActionTarget getAction() {
        return ActionTargetProvider.ActionTarget.SEND_ACTION_TO_WEB_APP;
    }

    @Override
	public void onNavMenuClick(View v) {
		onBackPressed();
	}

    /**
     * Restores the activity's own title. The "native_header" handling calls this before a single
     * center item may replace the title.
     */
    public void resetTitle() {
        setHeaderTitle(getTitle().toString());
    }

    /**
     * Safe to call off the UI thread because the toolbar is changed inside the posted runnable;
     * title may be null when the single center entry is not a JSON object.
     */
    public void setHeaderTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getToolbar().setTitleText(title);
            }
        });
    }

    /**
     * Removes every tool view from the toolbar, including action buttons added by earlier
     * addHeaderActions calls, so a new header starts empty.
     */
    public void clearHeader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getToolbar().clearTools();
            }
        });
    }

    /**
     * The list is read later on the UI thread, so it must not be changed after this call; buttons
     * are added in list order.
     */
    public void addHeaderActions(final ArrayList<WatchlistLibraryWebAppSubscription.HeaderItem> actions) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WatchlistLibraryWebAppSubscription.HeaderItem a : actions) {
                    addHeaderAction(a.getText(), a.getCode());
                }
            }
        });
    }

    /**
     * Inflates the button without attaching it, then adds it at the right with width -2
     * (WRAP_CONTENT) and height -1 (MATCH_PARENT); a click sends the item's code, and does nothing
     * when there is no subscription.
     */
    private void addHeaderAction(final String title, final String code) {
        TextView edit = (TextView) getLayoutInflater().inflate(R.layout.watchlist_library_header_action, getToolbar(), false);
        edit.setText(title);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WatchlistLibraryWebAppSubscription subscription = (WatchlistLibraryWebAppSubscription) getSubscription();
                if (subscription != null) {
                    subscription.sendHeaderAction(code);
                }
            }
        });
        getToolbar().addToolView(edit, -2, -1, Gravity.RIGHT);
    }

    /**
     * The fragment is looked up when the runnable runs, not at call time; with no current fragment
     * the call does nothing.
     */
    public void clearTabs() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WatchlistLibraryWebAppFragment fragment = (WatchlistLibraryWebAppFragment) getCurrentFragment();
                if (fragment != null) {
                    fragment.clearTabs();
                }
            }
        });
    }

    /**
     * As with clearTabs, the current fragment is resolved on the UI thread, and the tabs are
     * dropped if there is none.
     */
    public void setTabs(final ArrayList<WatchlistLibraryWebAppSubscription.HeaderItem> tabs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WatchlistLibraryWebAppFragment fragment = (WatchlistLibraryWebAppFragment) getCurrentFragment();
                if (fragment != null) {
                    fragment.setTabs(tabs);
                }
            }
        });
    }

    /**
     * Reports RESULT_OK to the caller on every finish, back navigation included.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    /**
     * For 103 a missing subscription falls through to super. Dialog 142 is not cancelable, so it
     * closes only through Yes or No, and each of these answers the web request when the
     * subscription is present.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 103:
                WatchlistLibraryWebAppSubscription subscription = (WatchlistLibraryWebAppSubscription) getSubscription();
                if (subscription != null) {
                    return subscription.createNewWatchlistDialog();
                }
                break;
            case 142:
                AlertDialog dlg = ViewUtils.createAlertBuilder(this).setCancelable(false).create();
                setupConfirmDialog(dlg, args);
                return  dlg;
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * Reads the bundle built by the subscription's "add_watchlist" handling; read_only becomes
     * false when the key is missing, and requestID identifies the web request to answer.
     */
    private void setupConfirmDialog(AlertDialog dialog, Bundle dialogData) {
        final String confirmText = dialogData.getString("confirm_text");
        final String id = dialogData.getString("id");
        final String name = dialogData.getString("name");
        final Boolean readOnly = dialogData.getBoolean("read_only");
        final String requestId = dialogData.getString("requestID");

        dialog.setMessage(confirmText);
        // Yes saves the watchlist, and after the save the subscription sends SUCCESS with this
        // requestID.
        dialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getText(R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseSubscription subscription = getSubscription();
                if (subscription instanceof WatchlistLibraryWebAppSubscription) {
                    ((WatchlistLibraryWebAppSubscription)subscription).addWatchlist(
                            id, name, readOnly, requestId);
                }
            }
        });
        // No sends FAIL for the same requestID, so the web page gets an answer either way.
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getText(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
           public void onClick(DialogInterface dialog, int which) {
                BaseSubscription subscription = getSubscription();
                if (subscription instanceof WatchlistLibraryWebAppSubscription) {
                    ((WatchlistLibraryWebAppSubscription)subscription).sendFailResponse(requestId);
                }
            }
        });
    }

    /**
     * A created dialog is reused by showDialog, so dialog 142 is rebound here with the latest
     * bundle; otherwise the buttons would answer the first request's id and name.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle dialogData) {
        switch(id) {
            case 142:
                setupConfirmDialog((AlertDialog) dialog, dialogData);
                break;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog, dialogData);
    }

    /**
     * Only an OK result for request code 3 triggers a refresh; other codes and canceled results
     * are ignored.
     */
    @Override
	protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				refreshAfterChange();
				break;
			}
		}
	}

    /**
     * Resubscribes the current subscription, then tells the quotes page its rows changed; each
     * step is skipped when its object is absent.
     */
    private void refreshAfterChange() {
        BaseSubscription<?> s = getSubscription();
        if (s != null) {
            s.resubscribe();
        }
        QuotesSubscription quotesPage = AppRegistry.getQuotesPage();
        if (quotesPage != null) {
            quotesPage.notifyRowsChanged(false);
        }
    }

	/**
	 * With SINGLE_TOP, a relaunch onto an existing instance arrives here. The refresh depends only
	 * on the key being present, not on its value.
	 */
	@Override
	protected void handleNewIntent(Intent intent) {
		super.handleNewIntent(intent);
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null && extras.containsKey("atws.form.quotes.quotesPageContentModified")) {
			refreshAfterChange();
		}
	}

    /**
     * NEW_TASK lets callers start this from a non-activity context; SINGLE_TOP reuses an instance
     * already on top, routing the intent to handleNewIntent.
     */
    public static Intent createIntent(Context ctx) {
        Intent intent = new Intent(ctx, WatchlistLibraryWebAppActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
}
