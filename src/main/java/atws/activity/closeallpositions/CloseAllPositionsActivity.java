/*
 * Hosts the screen that closes all positions at once. onCreateGuarded inflates the layout, wires
 * the toolbar back arrow and the cancel button to onBackPressed and the confirm button to
 * submitOrder, then builds a CloseAllPositionsForm over the root view. The form's state follows
 * the lifecycle: it is restored on resume, saved on pause and reset on stop. Confirming asks the
 * form for a ComboOrder and hands it to the shared subscription, which also supplies the status
 * and error dialogs.
 */
package atws.activity.closeallpositions;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.order.builder.ComboOrder;

import atws.activity.base.BaseActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.closeallpositions.CloseAllPositionsSubscription;
import atws.shared.activity.closeallpositions.CloseAllPositionsForm;
import atws.shared.activity.closeallpositions.NoLimitPriceException;
import atws.shared.activity.orderentry.DialogMarker;
import atws.shared.app2.ComponentLocator;
import atws.shared.dialog.DetailedErrorDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.TwsToolbar;

public class CloseAllPositionsActivity extends BaseActivity<CloseAllPositionsSubscription<CloseAllPositionsActivity>> implements DialogMarker {
    /**
     * Cached by obtainSubscription so every caller in this activity works with one instance.
     */
    private CloseAllPositionsSubscription<CloseAllPositionsActivity> subscription;
    /**
     * Stays null until onCreateGuarded runs, which is why the lifecycle hooks check it before use.
     */
    private CloseAllPositionsForm form;

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        return obtainSubscription();
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.CloseAllPositionsKey;
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        ViewGroup root = getViewGroup(R.layout.close_all_positions);
        setContentView(root);

        TwsToolbar toolbar = getToolbar();
        toolbar.setTitleText(ResourceLookup.getString(R.string.CLOSE_ALL_POSITIONS));
        // One listener serves both the toolbar navigation view and the cancel button, so both
        // behave as back.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        };
        toolbar.getNavigationView().setOnClickListener(onClickListener);
        root.findViewById(R.id.cap_cancel).setOnClickListener(onClickListener);
        root.findViewById(R.id.cap_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order goes out only when the app host does not block order submission.
                if (ComponentLocator.getAppHost().isOrderSubmissionBlocked()) {
                    isMenuVisible();
                } else {
                    submitOrder();
                }
            }
        });
        form = new CloseAllPositionsForm(this, root);
    }

    /**
     * Looks first at the cached field, then at the window component. Only when both are null does
     * it create a subscription keyed by getActivityState. The result is cached, so later calls
     * return the same instance.
     */
    public CloseAllPositionsSubscription<CloseAllPositionsActivity> obtainSubscription() {
        if (subscription == null) {
            subscription = getWindowComponent();
        }
        if (subscription == null) {
            subscription = new CloseAllPositionsSubscription<CloseAllPositionsActivity>(getActivityState());
        }
        return subscription;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        if (form != null) {
            form.restore();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (form != null) {
            form.save();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (form != null) {
            form.reset();
        }
    }

    /**
     * When the form has no usable limit price, createOrder throws NoLimitPriceException and the
     * user sees a long toast. Otherwise the order is handed to the subscription through setRow.
     */
    private void submitOrder() {
        try {
            ComboOrder order = form.createOrder();
            obtainSubscription().setRow(order);
        } catch (NoLimitPriceException e) {
            Toast.makeText(this, ResourceLookup.getString(R.string.CAP_SELECT_VALID_LIMIT_PRICE), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Each time dialog 113 is shown, its message is refreshed from the "cap_error_message"
        // argument, empty when absent, before the superclass prepares it.
        if (id == 113 && dialog instanceof DetailedErrorDialog) {
            ((DetailedErrorDialog)dialog).setMessage(args.getString("cap_error_message", ""));
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Dialog 110 is the subscription's status holder and 113 is its error dialog built from
        // the args; every other id goes to the superclass.
        if (id == 110) {
            return obtainSubscription().getStatusHolder();
        } else if (id == 113) {
            return obtainSubscription().createErrorDialog(this, args);
        }
        return super.onCreateDialog(id, args);
    }
}
