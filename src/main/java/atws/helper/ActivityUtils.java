/*
 * Static helpers shared by the app's screens, layered on ViewUtils: they build activity intents,
 * confirmation, exit and edit dialogs, screen content views, nav menu items and keyboard Enter
 * handlers, and map a market data record to a numeric display state. The cancel-all-orders menu
 * item and createAuthDialog call startFullAuth first, which decides from the session's full access
 * flag and the auth token whether the full access login activity is started. Only when no login
 * was started does the item show dialog 134, or the dialog send the cancel request through
 * TradingControl. Showing a dialog is gated by isReadyToShow and the collapse manager. The display
 * density is static state set from outside and read back through its getter.
 */
package atws.helper;

import app.allocation.Account;
import app.allocation.AllocationProperties;
import app.order.OrderRequest;
import app.order.OrderRequestCallback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.LogUtils;
import app.ThrottledLogger;

import atws.activity.base.BaseActivity;
import atws.activity.base.CollapseManager;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.image.StartupActivity;
import atws.activity.login.FullAccessLoginActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.SessionClient;
import atws.app.TwsApp;
import atws.app.TwsPlatform;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.app.AutoLogout;
import atws.shared.app2.ComponentLocator;
import atws.shared.dialog.BackgroundActivityDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.TextProgressBar;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.PaceableListView;
import atws.shared.util.ViewUtils;
import atws.shared.util.Validator;

import com.connection.auth2.AuthenticationHandler;
import com.connection.util.BaseUtils;

import java.util.List;

import contract.SecType;
import pricing.MarketDataAvailability;
import pricing.MarketRecord;
import pricing.TradingControl;
import sso.SsoAction;

/**
 * Helper functions related to activities. F.ex. creating new activity intents, etc.
 *
 */
public class ActivityUtils extends ViewUtils {

    /**
     * Throttled logger used only for the autofill debug messages at the end of this class.
     */
    private static ThrottledLogger authLog = new ThrottledLogger("AFLL", 10, 20_000L);

    /** The package of the app, for createPackageContext. */
    public static final String PACKAGE_NAME = "atws.app";

    /** Debug switch: every dialog request is logged as refused by a pending collapse. */
    public static boolean simulateCollapseAll;

    /** The display density, set when the platform starts. */
    private static float displayDensity = 1f;

    /**
     * Until this is called, getDisplayDensity returns the default 1.
     */
    public static void setDensity(float density) {
        displayDensity = density;
    }

    public static float getDisplayDensity() {
        return displayDensity;
    }

    /** Dialogs may be shown once the app has started and the session was not logged out. */
    public static boolean isReadyToShow() {
        // Both must hold; canShowDialog checks this before it asks the collapse manager anything.
        return TwsApp.isReady() && !AutoLogout.isLoggedOut();
    }

    public static void logActivityEvent(String event, Activity activity) {
        // A null activity is logged as "no activity" instead of failing, so callers may pass null.
        LogUtils.logValue(event + " [" + (activity != null ? activity.getClass().getSimpleName() : "no activity") + "]", true);
    }

    public static void requestOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    /** Same as requestOrientation (6: sensor landscape). */
    public static void launch(Activity activity, int orientation) {
        requestOrientation(activity, orientation);
    }

    /** True when the current screen is at least as high as the last saved one (none saved: true). */
    public static boolean fitsPortfolioHeight(int lastSavedHeight, int currentHeight) {
        // A negative saved height means none was saved. Example: saved -1 gives true; saved 800
        // with current 790 gives false, with current 800 gives true.
        return lastSavedHeight < 0 || currentHeight >= lastSavedHeight;
    }

    /** Runs the action when the field's Enter key (or its "go"/"done" action) is used. */
    public static void setOnEnterAction(Context context, TextView field, final Runnable action) {
        // setOnEditorActionListener replaces any earlier listener on the field, so of several
        // calls to this method or to runOnEnter, setupOnEnter or setOnDoneAction on one field only
        // the last action stays.
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // A hardware Enter press arrives as a down and an up event; only the down counts,
                // so one press runs the action once. keyEvent is null when the action comes from
                // the soft keyboard's action button, hence the null check.
                boolean enter = keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN;
                if (enter || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    action.run();
                    // Returning true consumes the event, so the field does no default handling for
                    // it; other actions return false and keep the default.
                    return true;
                }
                return false;
            }
        });
    }

    /** The keyboard shows "done", which runs the action. */
    public static void setOnDoneAction(Context context, TextView field, Runnable action) {
        // Set before the listener so the soft keyboard offers a done key, whose IME_ACTION_DONE
        // the listener handles.
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        setOnEnterAction(context, field, action);
    }

    public static void runOnEnter(Context context, TextView field, Runnable action) {
        setOnEnterAction(context, field, action);
    }

    public static void setupOnEnter(Context context, TextView field, Runnable action) {
        setOnEnterAction(context, field, action);
    }

    /** A notice with one button that continues. */
    public static Dialog createNoticeDialog(Activity activity, String message, final Runnable continueAction) {
        // Not cancelable, so the back key or a tap outside does not close it; the continue button
        // is the only way out, and it runs continueAction.
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.CONTINUE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        continueAction.run();
                    }
                })
                .create();
    }

    /** The upgrade offer: the positive button upgrades, the negative one runs the other action. */
    public static Dialog createUpgradeDialog(Activity activity, String message, int positiveText, int negativeText,
                                             final Runnable upgradeAction, final Runnable otherAction) {
        // Not cancelable: the user must pick one of the two buttons, and each runs its own action
        // before the dialog closes.
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upgradeAction.run();
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        otherAction.run();
                    }
                })
                .create();
    }

    /** A question with a yes and a no button; either action may be null. */
    public static Dialog createYesNoDialog(Activity activity, String message, int yesText, int noText,
                                           Runnable yesAction, Runnable noAction) {
        return ViewUtils.createDialog(activity, message, yesText, noText, yesAction, noAction);
    }

    /**
     * Asks before all orders of the selected account are cancelled (dialog 134); the replies go to
     * the callback.
     */
    public static Dialog createCancelDialog(final OrderRequestCallback callback, Activity activity) {
        // Only yes has an action; no just closes. On yes the request is sent at once, without the
        // full access check that createAuthDialog makes.
        return createYesNoDialog(activity, ResourceLookup.getString(R.string.CANCEL_ALL_ORDERS) + "?", R.string.YES, R.string.NO,
                new Runnable() {
                    @Override
                    public void run() {
                        cancelAllOrders(callback);
                    }
                }, null);
    }

    /**
     * Same question as createCancelDialog, for a session that may be read-only: on yes the full
     * access login is started where it is needed, and the orders are cancelled only with full
     * access.
     */
    public static Dialog createAuthDialog(final OrderRequestCallback callback, final Activity activity) {
        return createYesNoDialog(activity, ResourceLookup.getString(R.string.CANCEL_ALL_ORDERS) + "?", R.string.YES, R.string.NO,
                new Runnable() {
                    @Override
                    public void run() {
                        // startFullAuth returns true exactly when the session has full access
                        // enabled; then the login is started and nothing is cancelled here,
                        // otherwise the cancel request is sent at once.
                        if (!startFullAuth(activity)) {
                            cancelAllOrders(callback);
                        }
                    }
                }, null);
    }

    /** A request with the account and neither order nor contract cancels all its orders. */
    private static void cancelAllOrders(OrderRequestCallback callback) {
        // The request carries the account's display key with null order and contract. With no
        // account selected nothing is sent and the callback is never called.
        Account account = TradingControl.getInstance().getAccount();
        if (account != null) {
            TradingControl.getInstance().sendOrderRequest(OrderRequest.create(account.getDisplayKey(), null, null), callback);
        } else {
            LogUtils.logFailure("cancel all orders: no account selected");
        }
    }

    /** Links the orders table of the orders screen to its list; see setupOrdersList. */
    public static void setupTable(Activity activity, ListView listView, BaseTableAdapter<?> adapter) {
        setupOrdersList(activity, listView, adapter);
    }

    /**
     * The adapter rebinds visible rows in place through the list, and is told which rows are on
     * screen (a paceable list reports that itself).
     */
    public static void setupOrdersList(Activity activity, ListView listView, final BaseTableAdapter<?> adapter) {
        adapter.setListView(listView);
        // setOnScrollListener replaces any existing scroll listener, so it is left alone on a
        // PaceableListView, which reports its viewport itself.
        if (!(listView instanceof PaceableListView)) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Example: with rows 20 to 27 on screen the adapter gets (20, 8); the total
                    // row count is not passed on.
                    adapter.setViewPort(firstVisibleItem, visibleItemCount);
                }
            });
        }
    }

    /**
     * The screen content: the layout, with the overlays drawn over it. A standalone screen (the
     * probability lab build, where these screens are also the login screens) gets the hidden
     * in-layout login progress bar the login shows instead of a dialog.
     */
    public static ViewGroup createContentView(Activity activity, int layoutId, boolean standalone, View... overlays) {
        FrameLayout root = new FrameLayout(activity);
        // attachToRoot true puts the layout into the frame first, so overlays added after it draw
        // above it, later ones above earlier ones, each filling the frame.
        LayoutInflater.from(activity).inflate(layoutId, root, true);
        for (View overlay : overlays) {
            root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (standalone) {
            TextProgressBar progressBar = new TextProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            // The id is how the bar is found later in the view tree; it starts GONE, spans the
            // full width and is centred.
            progressBar.setId(R.id.glass_progress_bar);
            progressBar.setVisibility(View.GONE);
            root.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        return root;
    }

    public static View inflateContent(Activity activity, int layoutId, boolean standalone, View[] overlays) {
        return createContentView(activity, layoutId, standalone, overlays);
    }

    /**
     * How market data is shown: 0 live, 1 delayed, 2 not subscribed (values kept, no colours),
     * 4 nothing arrived yet (the last values stay), 5 halted, 6 frozen. The trading state "H"
     * counts as halted too; ignoreHalted shows a halted contract by its data state.
     */
    public static int computeDisplayState(MarketRecord rec, String tradingState, boolean ignoreHalted) {
        // No record at all gives 4, the same as data that has not arrived. Halted wins over every
        // availability code unless ignoreHalted is set. Example: a delayed record with trading
        // state "H" gives 5, or 1 when ignoreHalted is true.
        if (rec == null) {
            return 4;
        }
        if (!ignoreHalted && (rec.isHalted() || "H".equals(tradingState))) {
            return 5;
        }
        String availability = rec.availability();
        // a record whose server sent no availability code is live, as in ViewUtils.resolveState
        if (LogUtils.isEmpty(availability)) {
            return 0;
        }
        // The first matching test wins, and an availability that matches none of the known codes
        // falls through to live (0).
        if (MarketDataAvailability.notSubscribedCode.matchesCode(availability)) {
            return 2;
        }
        if (MarketDataAvailability.delayedCode.matchesCode(availability)) {
            return 1;
        }
        if (MarketDataAvailability.frozenCode.matchesCode(availability) || MarketDataAvailability.isCodeZ(availability)) {
            return 6;
        }
        return 0;
    }

    /** The display state of a section headed by the description: without one, nothing arrived yet. */
    public static int getSectionTextColor(MarketRecord rec, String description, boolean ignoreHalted) {
        // An empty description gives 4 even when the record has data. Otherwise the trading state
        // is taken from the record itself, and a null record reaches computeDisplayState and gives
        // 4 there.
        return LogUtils.isEmpty(description) ? 4 : computeDisplayState(rec, rec != null ? rec.getTradingState() : null, ignoreHalted);
    }

    public static DisplayMetrics getScreenMetrics() {
        // Read through the application instance, so no activity is needed.
        return getDisplayMetrics(TwsApp.getInstance());
    }

    public static int getMaxScreenDimension() {
        DisplayMetrics displayMetrics = getScreenMetrics();
        // Taking the larger side makes the result the same in both orientations; for example 1080
        // by 2340 gives 2340.
        return Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
    }

    /**
     * Creates new intent with the specified key and value.
     */
    public static Intent createIntentWithExtra(final Context caller, Class<? extends Activity> target, final String key, final String value) {
        // A null intent from createIntent is passed through; the extra is added only when both key
        // and value are non-null.
        final Intent result = createIntent(caller, target);
        if (result != null && key != null && value != null) {
            result.putExtra(key, value);
        }
        return result;
    }

    /**
     * creates new intent with all additional extra params
     */
    public static Intent createIntentWithBundle(
            final Context caller,
            final Class<? extends Activity> target,
            final Bundle bundle) {
        Intent result = ActivityUtils.createIntent(caller, target);
        // A null bundle leaves the intent without extras.
        if (result != null && bundle != null) {
            result.putExtras(bundle);
        }
        return result;
    }

    /**
     * Creates an intent for the target activity using the application package context.
     * Returns null if the target is missing or the package context can not be created.
     */
    public static Intent createIntent(final Context caller, final Class<? extends Activity> target) {
        Intent result = null;
        if (target != null) {
            try {
                // The intent is built on a context for the app package, not on the caller itself;
                // if that package can't be resolved the failure is logged and null is returned. A
                // null target also gives null.
                result = new Intent(caller.createPackageContext(packageName, 0), target);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.logError("Activity could not be created: " + target.getSimpleName(), e);
            }
        }
        return result;
    }

    public static void finishActivity(final Activity activity) {
        // After a logout the app is restarted; a StartupActivity is then left running only when
        // the app is already ready, and every other case is logged and finished.
        if (AutoLogout.isLoggedOut()) {
            AutoLogout.restartApp(activity);
            if (TwsApp.isReady() && activity instanceof StartupActivity) {
                return;
            }
        }
        logActivityEvent("Finish activity forced: logout=" + AutoLogout.isLoggedOut() + " corrStart=" + TwsApp.isReady(), activity);
        activity.finish();
    }

    /**
     * Starts full auth activity.
     */
    public static boolean startFullAuth(final Activity caller) {
        // With no problem action the login starts exactly when the session has full access
        // enabled, whatever the token state.
        return startFullAuthIfNeeded(caller, null);
    }

    /**
     * Start full auth if needed
     *
     * @return true if full auth activity has been started in result
     */
    public static boolean startFullAuthIfNeeded(final Activity caller, SsoAction problemAction) {
        boolean result = false;

        SessionClient sessionClient = SessionClient.getInstance();
        boolean fullAuthEnabled = sessionClient.isFullAccessEnabled();
        boolean authAvailable = AuthenticationHandler.isTokenAvailable();

        // Full access enabled: start unless the problem action is an IB Key help action. Not
        // enabled: start only when a token is available and a problem action was given. Example:
        // enabled with a null action starts; disabled with a token and a null action does not.
        if (fullAuthEnabled
                ? (problemAction == null || !problemAction.isIbKeyHelp())
                : (authAvailable && problemAction != null)) {

            try {
                if (caller != null) {
                    // The transparent extra is always true on this path.
                    boolean transparent = true;
                    final Intent intent = new Intent(caller.createPackageContext(packageName, 0), FullAccessLoginActivity.class);
                    intent.putExtra("atws.activity.transparent", transparent);
                    caller.startActivity(intent);
                } else {
                    LogUtils.logFailure("Unable to start full auth procedure due to missing caller activity!");
                }
            } catch (final PackageManager.NameNotFoundException nnfe) {
                LogUtils.logException(nnfe);
            }
            // Set whenever the condition held, even if no activity was started because the caller
            // was null or the package context failed; callers then skip their own action.
            result = true;
        }

        return result;
    }

    public static void startContractSearch(Activity activity, char side, String queryStr, boolean inlineSearchMode) {
        // Built straight on the activity, unlike createIntent.
        Intent intent = new Intent(activity, QueryContractActivity.class);
        if (queryStr != null) {
            intent.putExtra("atws.form.selectcontract.contractQuery", queryStr);
        }
        // After a contract is picked, the search forwards to the order edit screen.
        intent.putExtra("atws.selectcontract.redirect_to", OrderEditActivity.class.getName());
        intent.putExtra(
                "atws.form.selectcontract.secTypeFilter",
                new String[]{SecType.INDEX.toString(), SecType.BAG.toString()});
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.joinCodes(SecType.getOrderTypes()));
        // Only 'B' or 'S' is passed as the order side; any other char leaves the side unset.
        if (side == 'B' || side == 'S') {
            intent.putExtra("atws.act.contractdetails.orderSide", side);
        }
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", inlineSearchMode);

        activity.startActivity(intent);
    }

    /**
     * used for editing purposes
     */
    public static Validator.DialogEditHolder createRenameDialog(
            Activity _activity,
            final int _dialogId,
            final String _titleText,
            final String _messageText,
            final String _imeActionLabel,
            final Validator _validator) {
        // The page_rename_dialog layout provides the R.id.entry_edit field that buildEditDialog
        // needs.
        return buildEditDialog(R.layout.page_rename_dialog, _activity, _dialogId, _titleText, _messageText, _imeActionLabel, _validator);
    }

    /**
     * Generic function of edit dialog creation.<BR>
     * When the user taps OK button given Validator is called to do Dialog "content" validation
     *
     * @param _customLayout layout that contains an edit field with id = R.id.entry_edit
     */
    public static Validator.DialogEditHolder buildEditDialog(
            int _customLayout,
            final Activity _activity,
            final int _dialogId,
            final String _titleText,
            final String _messageText,
            final String _imeActionLabel,
            final Validator _validator) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

        final LayoutInflater inflater = LayoutInflater.from(builder.getContext());

        // Inflated with the builder's context, so the views pick up the dialog theme; the parent
        // is null because the dialog attaches the view through setView.
        View layout = inflater.inflate(_customLayout, null);
        final EditText editText = (EditText) layout.findViewById(R.id.entry_edit);
        editText.setHint(_messageText);
        // The label is applied only when one was given; otherwise the keyboard keeps its default
        // label.
        if (LogUtils.isNotEmpty(_imeActionLabel)) {
            editText.setImeActionLabel(_imeActionLabel, EditorInfo.IME_ACTION_DONE);
            editText.setImeActionLabel(_imeActionLabel, EditorInfo.IME_ACTION_GO);
            editText.setImeActionLabel(_imeActionLabel, EditorInfo.IME_ACTION_SEARCH);
        }

        View.OnKeyListener okListener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;

                // An Enter press on the edit field validates and then dismisses the dialog whether
                // or not the text passed; returning true consumes the key.
                if (v.getId() == R.id.entry_edit && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    onEditConfirmed(_activity, _dialogId, editText, _validator);

                    try {
                        _activity.dismissDialog(_dialogId);
                    } catch (IllegalArgumentException ex) {
                        // the dialog might be already dismissed
                        LogUtils.logMessage("Dialog dismiss error: " + ex.getMessage());
                    }
                    result = true;
                }
                return result;
            }
        };

        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only IME_ACTION_DONE is handled, and returning false lets the editor's default
                // handling of the action run too.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    onEditConfirmed(_activity, _dialogId, editText, _validator);

                    try {
                        _activity.dismissDialog(_dialogId);
                    } catch (IllegalArgumentException ex) {
                        // the dialog might be already dismissed
                        LogUtils.logMessage("Dialog dismiss error: " + ex.getMessage());
                    }
                }
                return false;
            }
        };

        editText.setOnKeyListener(okListener);
        editText.setOnEditorActionListener(editorListener);

        // The OK button only validates; AlertDialog buttons close the dialog themselves after
        // their click, and Cancel does nothing beyond that.
        AlertDialog result = builder.setView(layout)
                .setTitle(_titleText)
                .setPositiveButton(ResourceLookup.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        onEditConfirmed(_activity, _dialogId, editText, _validator);
                    }
                })
                .setNegativeButton(ResourceLookup.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // On every dismissal the view tree is cleared, pairing with initViewTree on
                    // show, and removeDialog drops the managed dialog so the next showDialog with
                    // this id builds a fresh one.
                    public void onDismiss(DialogInterface _dialogInterface) {
                        AlertDialog dlg = (_dialogInterface != null) ? (AlertDialog) _dialogInterface : null;
                        if (dlg.getWindow() != null)
                            ViewUtils.clearViewTree(dlg.getWindow().getDecorView());

                        _activity.removeDialog(_dialogId);
                    }
                })
                .create();

        result.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface _dialogInterface) {
                AlertDialog dlg = (_dialogInterface != null) ? (AlertDialog) _dialogInterface : null;
                if (dlg.getWindow() != null)
                    ViewUtils.initViewTree(dlg.getWindow().getDecorView());
            }
        });

        // will pop up soft keyboard
        result.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The holder returns the edit field along with the dialog, so the caller can reach the
        // text.
        return new Validator.DialogEditHolder(result, editText);
    }

    private static void onEditConfirmed(final Activity _activity, final int _dialogId, final EditText _editText, Validator _validator) {
        // The keyboard is hidden only when the validator accepts the text; rejection leaves it up.
        boolean isValid = _validator.validate(_editText.getText().toString());
        if (isValid) {
            ViewUtils.hideKeyboard(_activity, _editText.getWindowToken());
        }
    }

    public static boolean canShowDialog(Activity a) {
        if (simulateCollapseAll) {
            LogUtils.logFailure("not allowed to show - s_simulateCollapseAll on " + a);
        }
        // Short-circuit order: the collapse manager is consulted only when the app is ready, and a
        // true result from tryCompleteCollapse refuses the dialog.
        return isReadyToShow() && !CollapseManager.getInstance().tryCompleteCollapse(a);
    }

    public static Dialog createExitDialog(final Activity _activity) {
        // removeDialog below drops the managed dialog by this id, so it must match the id the
        // activity showed it with.
        final int dialogId = 2;
        final Runnable positiveAction = new Runnable() {
            public void run() {
                LogUtils.logValue("ARE_YOU_SURE_YOU_WANT_TO_EXIT dlg OK selected", true);
                // The dialog is removed and the activity finished before the logout is started.
                _activity.removeDialog(dialogId);
                _activity.finish();
                TwsPlatform.getInstance().logout(true);
            }
        };
        BackgroundActivityDialog dlg = new BackgroundActivityDialog(_activity, dialogId, true, false);
        dlg.setConfirmAction(positiveAction);
        dlg.setTitle(ResourceLookup.getString(R.string.EXIT_APPLICATION) + "?");
        dlg.setMessage(""); // not intended to have any
        dlg.setPositiveButton(ResourceLookup.getString(R.string.EXIT), positiveAction);
        dlg.setNegativeButton(ResourceLookup.getString(R.string.CANCEL), null);

        final View content = dlg.getContentView();
        final View mainContainer = content.findViewById(R.id.main);
        // The R.id.main container of the dialog content is hidden, since the message is empty.
        mainContainer.setVisibility(View.GONE);
        return dlg;
    }

    /**
     * Simple util that does VISIBLE/GONE logic
     */
    public static void setVisibleOrGone(final View view, final boolean makeVisible) {
        if (view != null) {
            final int expectedVisibility = makeVisible ? View.VISIBLE : View.GONE;
            // setVisibility is called only on an actual change; a null view is ignored.
            if (expectedVisibility != view.getVisibility()) {
                view.setVisibility(expectedVisibility);
            }
        }
    }

    public static void setVisibleOrInvisible(final View view, final boolean makeVisible) {
        if (view != null) {
            final int expectedVisibility = makeVisible ? View.VISIBLE : View.INVISIBLE;
            if (expectedVisibility != view.getVisibility()) {
                view.setVisibility(expectedVisibility);
            }
        }
    }

    public static void addCloseAllPositionsItem(final BaseActivity activity, final List<PageConfigMenuItem<? extends Object>> o) {
        // The item is listed only when the read-only state allows closing all positions.
        if (TradingControl.getInstance().getReadOnlyState().isCloseAllAllowed()) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (ComponentLocator.getAppHost().supportsCloseAll()) {
                        activity.isMenuVisible();
                    } else {
                        Intent intent = new Intent(activity, CloseAllPositionsActivity.class);
                        activity.startActivity(intent);
                    }
                }
            };
            Account account = TradingControl.getInstance().getAccount();
            AllocationProperties allocationProperties = (account != null) ? account.getAllocation() : null;
            // Enabled only when the selected account has an allocation that is enabled; with no
            // account or no allocation the item is still listed, but disabled.
            boolean enabled = (allocationProperties != null && allocationProperties.isEnabled());
            o.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.CLOSE_ALL_POSITIONS), PageConfigMenuItem.MenuItemType.ACTION, r, null, enabled, "CloseAllPositions"));
        }
    }

    public static void addPlaceholderItems(Activity activity, String categoryHeader, List<PageConfigMenuItem<? extends Object>> o) {

    }

    public static void addCancelAllOrdersItem(final Activity activity, final List<PageConfigMenuItem<? extends Object>> o, boolean enabled) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // Dialog 134 is shown only when startFullAuth started no login.
                if (!ActivityUtils.startFullAuth(activity)) {
                    activity.showDialog(134);
                }
            }
        };
        o.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.CANCEL_ALL_ORDERS), PageConfigMenuItem.MenuItemType.ACTION, r, null, enabled, "CancelAllOrders"));
    }

    public static void lockOrientation(BaseActivity activity, int orientation) {
        // The listener stays registered, so the orientation is requested again on every layout
        // pass of the toolbar's view tree, not just once.
        activity.getToolbar().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activity.setRequestedOrientation(orientation);
            }
        });
    }

    public static void disableAutofill(View view) {
        // setImportantForAutofill exists from Android Oreo on; older versions and a null view are
        // skipped. The flag excludes the view and all its descendants.
        if (BaseUtils.isAtLeastOreo() && view != null) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            authLog.logDebug("global disableAutofill ok");
        }
    }

    public static void disableAutofillServices(Context context) {
        if (BaseUtils.isAtLeastOreo()) {
            final AutofillManager autofillManager = context.getSystemService(AutofillManager.class);
            // A device without autofill support has no manager, and the call is skipped.
            if (autofillManager != null) {
                autofillManager.disableAutofillServices();
                authLog.logDebug("disableAutofillServices DONE");
            }
        }
    }
}
