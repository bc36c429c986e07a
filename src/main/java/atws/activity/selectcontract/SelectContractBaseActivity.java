/*
 * Holds the SelectContractController presenter shared with subclasses. getDefaultState creates it
 * lazily: it reuses the window component when there is one, otherwise it builds a new controller
 * keyed by getActivityState. Toasts are posted to the UI thread so callers on any thread can use
 * them.
 */
package atws.activity.selectcontract;

import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;

public abstract class SelectContractBaseActivity extends BaseActivity {

    private SelectContractController presenter;

    SelectContractController getPresenter() {
        return presenter;
    }

    /** The controller that selects the contracts a result card stands for. */
    SelectContractController getInflater() {
        return presenter;
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        // Adds the intent counter to the key when it is present, so separate launches keep
        // separate state; -1 means absent.
        int requestCounter = getIntent().getIntExtra("atws.intent.counter", -1);
        String className = SelectContractBaseActivity.class.getName();
        return requestCounter == -1 ?
                new BaseSubscription.SubscriptionKey(className) :
                new BaseSubscription.SubscriptionKey(className, requestCounter);
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        if (presenter == null) {
            final BaseSubscription windowComponent = getWindowComponent();
            if (windowComponent != null) {
                presenter = (SelectContractController) windowComponent;
            } else {
                presenter = new SelectContractController(getActivityState());
            }
        }
        return presenter;
    }

    void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SelectContractBaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    abstract void showSnackbarMessage(String message);
}
