/*
 * Shows a bottom sheet that walks the user through closing the listed currency balances on three
 * pages: a warning, a loading page, and an order preview with a submit button. Only one page is
 * visible at a time. The symbols arrive as one comma-separated argument, are split in onCreateView
 * and handed to the controller, which is looked up from the activity provider by a fixed key or
 * created on first use. Continue switches to loading and asks the controller for a preview; the
 * controller answers through showPreview and showOrderResult, which post to the fragment's handler
 * before touching views. Every stage change is also stored in the controller so it can be restored
 * when a fragment is rebound.
 */
package atws.activity.fxconversion;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;

import atws.activity.base.ActivityLifecycleHelper;
import atws.activity.base.DialogFragmentHost;
import atws.activity.fxconversion.CloseCurrencyController.ContractRow;
import atws.activity.fxconversion.CloseCurrencyController.OrderPreview;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app2.ComponentLocator;
import atws.shared.currencies.CurrencyDataManager;
import atws.shared.dialog.ActionDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CloseCurrencyBottomSheetFragment extends BottomSheetDialogFragment implements DialogFragmentHost {

    /**
     * One key shared by every instance, so a new fragment can look up the same controller in
     * getController.
     */
    private static final BaseSubscription.SubscriptionKey cacheKey = new BaseSubscription.SubscriptionKey(CloseCurrencyBottomSheetFragment.class.getName());
    private View contentView;
    private CloseCurrencyController controller;
    private ActivityLifecycleHelper lifecycleHelper;
    /**
     * Set in onCreateView and null before that, which matters because getController passes it to a
     * newly created controller.
     */
    private List<String> currencySymbols;

    private View warningContainer;
    private TextView warningText;
    private TextView fxPositionsWarningText;
    private TextView learnMoreButton;
    private CheckBox dialogCheckBox;
    private Button continueButton;

    private View loadingContainer;

    private View submitContainer;
    private ViewGroup currencyRows;
    private TextView orderTypeValue;
    private TextView routingValue;
    private TextView commissionValue;
    private TextView totalValue;

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper; showPreview
     * and showOrderResult go through it because the controller may call them from background
     * threads.
     */
    private Handler handler = new Handler();

    @Override
    public BaseSubscription getContent() {
        // Exposes the controller as this host's subscription, looking it up or creating it on the
        // first call.
        return getController();
    }

    @Override
    public Activity getActivity2() {
        return super.getActivity();
    }

    @Override
    public int getTheme() {
        // Picks the dark or light sheet style according to the app's current theme.
        return ViewUtils.isDarkTheme() ? R.style.CloseCurrencyDialogDark : R.style.CloseCurrencyDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any of the lifecycle callbacks below, since each of them forwards to
        // it.
        lifecycleHelper = new ActivityLifecycleHelper(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.close_currency_bottom_sheet, container, false);
        final Bundle arguments = getArguments();
        // Arguments must be present here: the fragment expects to be created with the symbols
        // bundle.
        currencySymbols = splitSymbols(arguments.getString("atws.activity.close.currency.symbols"));

        // The symbols are read first because initWarningViews formats its text from
        // currencySymbols.
        initWarningViews();
        initLoadingViews();
        initSubmitViews();

        return contentView;
    }

    private void initWarningViews() {
        warningContainer = contentView.findViewById(R.id.warning_container);
        warningText = (TextView) warningContainer.findViewById(R.id.close_currency_warning);
        fxPositionsWarningText = (TextView) warningContainer.findViewById(R.id.fx_positions_warning);
        learnMoreButton = (TextView) warningContainer.findViewById(R.id.learn_more_btn);
        dialogCheckBox = (CheckBox) warningContainer.findViewById(R.id.dialog_check_box);
        continueButton = (Button) warningContainer.findViewById(R.id.continue_button);
        // Example: symbols USD and EUR give "USD, EUR", placed in both warnings; the main warning
        // also names the base currency from CurrencyDataManager.
        final String joinedSymbols = joinSymbols(currencySymbols);
        warningText.setText(ResourceLookup.getFormattedString(R.string.CLOSE_CURRENCY_WARNING, new Object[]{joinedSymbols, CurrencyDataManager.INSTANCE.getBaseCurrency()}));
        fxPositionsWarningText.setText(ResourceLookup.getFormattedString(R.string.CLOSE_CURRENCY_FX_POSITIONS_WARNING, new Object[]{joinedSymbols}));
        learnMoreButton.setVisibility(View.INVISIBLE);
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking the box suppresses this warning under the same id the controller checks
                // in its constructor, so the next controller starts directly in LOAD_PREVIEW.
                if (dialogCheckBox.isChecked()) {
                    ActionDialog.suppress(144);
                }
                requestPreview();
            }
        });
    }

    private void initLoadingViews() {
        loadingContainer = contentView.findViewById(R.id.loading_container);
    }

    private void initSubmitViews() {
        submitContainer = contentView.findViewById(R.id.submit_container);
        currencyRows = (ViewGroup) submitContainer.findViewById(R.id.currency_rows);
        orderTypeValue = (TextView) submitContainer.findViewById(R.id.order_type_value);
        routingValue = (TextView) submitContainer.findViewById(R.id.routing_value);
        commissionValue = (TextView) submitContainer.findViewById(R.id.estimated_commission_value);
        totalValue = (TextView) submitContainer.findViewById(R.id.estimated_total_value);
        submitContainer.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller acts only once it holds a preview; the outcome comes back through
                // showOrderResult.
                getController().submitOrder();
            }
        });
    }

    /**
     * Stages of the sheet; PLACE_ORDER has no page of its own, so showState leaves visibility
     * unchanged for it.
     */
    public static enum PreviewState {
        SHOW_WARNING, LOAD_PREVIEW, SHOW_PREVIEW, PLACE_ORDER
    }

    private void showState(PreviewState state) {
        // Recorded in the controller first, so a later showPreview(null) after rebinding restores
        // this stage.
        getController().setRow(state);
        switch (state) {
            case SHOW_WARNING:
                loadingContainer.setVisibility(View.GONE);
                submitContainer.setVisibility(View.GONE);
                warningContainer.setVisibility(View.VISIBLE);
                break;
            case LOAD_PREVIEW:
                warningContainer.setVisibility(View.GONE);
                submitContainer.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.VISIBLE);
                break;
            case SHOW_PREVIEW:
                warningContainer.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.GONE);
                submitContainer.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Splits on commas without trimming: "USD,EUR" gives USD and EUR, "USD, EUR" gives a second
     * entry with a leading space, and a trailing comma adds nothing because split drops trailing
     * empty strings. A value rejected by isNotEmpty yields an immutable empty list.
     */
    private static List<String> splitSymbols(String value) {
        return LogUtils.isNotEmpty(value) ? Arrays.asList(value.split(",")) : Collections.<String>emptyList();
    }

    /**
     * Joins for display with a comma and a space, e.g. USD and EUR become "USD, EUR"; an empty
     * list gives an empty string.
     */
    private static String joinSymbols(List<String> symbols) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < symbols.size(); i++) {
            joined.append(symbols.get(i));
            if (i < symbols.size() - 1) {
                joined.append(", ");
            }
        }
        return joined.toString();
    }

    private void requestPreview() {
        // Switching to loading first hides the Continue button, so it cannot be pressed again
        // while the request runs.
        showState(PreviewState.LOAD_PREVIEW);
        getController().reloadPreview();
    }

    public void showPreview(final OrderPreview preview) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null preview means none has arrived yet, for example when the controller
                // rebinds a fresh fragment, so the stage stored in the controller is shown
                // instead.
                if (preview != null) {
                    showState(PreviewState.SHOW_PREVIEW);
                    // Rows are rebuilt from scratch so a repeated preview does not add duplicates.
                    currencyRows.removeAllViews();
                    final LayoutInflater layoutInflater = getLayoutInflater();
                    for (ContractRow contract : preview.getContracts()) {
                        final View row = layoutInflater.inflate(R.layout.close_currency_row, null);
                        ((TextView) row.findViewById(R.id.currency_from)).setText(contract.getCurrencyFrom());
                        ((TextView) row.findViewById(R.id.amount_from)).setText(contract.getAmountFrom());
                        ((TextView) row.findViewById(R.id.currency_to)).setText(contract.getCurrencyTo());
                        ((TextView) row.findViewById(R.id.amount_to)).setText(contract.getAmountTo());
                        currencyRows.addView(row);
                    }
                    orderTypeValue.setText(preview.getOrderType());
                    routingValue.setText(preview.getRouting());
                    // Value and currency are joined with a space, e.g. value 2.00 and currency USD
                    // show as "2.00 USD"; getCommission and getTotal must be non-null here.
                    String commission = preview.getCommission().getValue() + " " + preview.getCommission().getCurrency();
                    commissionValue.setText(commission);
                    String total = preview.getTotal().getValue() +  " " + preview.getTotal().getCurrency();
                    totalValue.setText(total);
                } else {
                    showState(getController().getPreviewState());
                }
            }
        });
    }

    public void showOrderResult(final String result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A non-empty result is error text from the controller, while null or empty means
                // success; the sheet closes in both cases.
                if (LogUtils.isNotEmpty(result)) {
                    LogUtils.logFailure(result);
                    Toast.makeText(getContext(), R.string.ERR_ORDER_SUBMIT, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.ORDER_SUBMITTED, Toast.LENGTH_SHORT).show();
                }
                dismiss();
            }
        });
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public View findView(int id) {
        View ret = null;
        // Views exist only after onCreateView; before that the lookup logs a stack trace and
        // returns null.
        if (contentView != null) {
            ret = contentView.findViewById(id);
        } else {
            LogUtils.logError("Can not find view by id, m_content==null" + " on " + this, new Exception("TRACE"));
        }
        return ret;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        // This host creates no dialogs by id, and prepareDialog below reports that nothing was
        // prepared.
        return null;
    }

    @Override
    public boolean prepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    @Override
    public void refresh() {
    }

    public CloseCurrencyController getController() {
        if (controller == null) {
            // A controller cached by the activity provider takes precedence, and the field keeps
            // it for later calls.
            controller = (CloseCurrencyController) ComponentLocator.getActivityProvider().getSubscription(cacheKey);
        }
        if (controller == null) {
            // Built with whatever currencySymbols holds, so this should run only after
            // onCreateView has set them.
            controller = new CloseCurrencyController(cacheKey, currencySymbols);
        }
        return controller;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle callback lets the superclass run first and then forwards to the helper.
        lifecycleHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHelper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleHelper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleHelper.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // On show, the sheet is forced fully open and its collapsed step is skipped, so dragging
        // down dismisses it rather than stopping halfway.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = (FrameLayout) d
                        .findViewById(R.id.design_bottom_sheet);

                // The design library's sheet container may be absent, in which case the default
                // behaviour is kept.
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleHelper.onSaveState();
    }
}
