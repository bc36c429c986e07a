package atws.activity.ibkey;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import atws.ibkey.model.BaseIbKeyModel;

/**
 * Controller of a screen that hosts one fragment in the activity's container, kept under the
 * flow's tag: the fragment is created on a fresh start and found again after recreation, and each
 * time it is handed to {@link #attachFragment(Fragment, Bundle)} so the subclass can wire it.
 */
public abstract class FragmentHostController<M extends BaseIbKeyModel, F extends Fragment> extends IbKeyFragmentController<M> {

    protected FragmentHostController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        super(savedInstanceState, activity, containerId);
        hostFragment(savedInstanceState);
    }

    protected FragmentHostController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId, Bundle arguments) {
        super(savedInstanceState, activity, containerId, arguments);
        hostFragment(savedInstanceState);
    }

    /**
     * Builds the hosted fragment; by default the one {@link #onStartMigrateClicked()} makes.
     */
    protected Fragment instantiateFragment() {
        return onStartMigrateClicked();
    }

    protected Fragment onStartMigrateClicked() {
        return null;
    }

    /**
     * Hosts the fragment while the controller is built, so a subclass's constructor already finds
     * it through {@link #regenerateTransactionId()}.
     */
    private void hostFragment(Bundle savedInstanceState) {
        Fragment fragment;
        if (savedInstanceState == null) {
            fragment = instantiateFragment();
            if (fragment == null) {
                log.error("FragmentHostController: no fragment to host for " + getValue());
                return;
            }
            // The controller's extras are the fragment's arguments unless it brought its own.
            if (fragment.getArguments() == null && !getExtras().isEmpty()) {
                fragment.setArguments(getExtras());
            }
            getFragmentManager().beginTransaction().add(getContainerId(), fragment, getValue()).commitNow();
        } else {
            fragment = getFragmentManager().findFragmentByTag(getValue());
        }
        if (fragment != null) {
            attachFragment(fragment, savedInstanceState);
        }
    }

    protected void attachFragment(Fragment fragment, Bundle savedInstanceState) {
        initFragment(fragment, savedInstanceState);
    }

    protected void initFragment(Fragment fragment, Bundle savedInstanceState) {
        onFragmentReady(fragment, savedInstanceState);
    }

    protected void onFragmentReady(Fragment fragment, Bundle savedInstanceState) {
    }

    /**
     * The hosted fragment, or null while it is not in the fragment manager.
     */
    @SuppressWarnings("unchecked")
    protected F regenerateTransactionId() {
        return (F) getFragmentManager().findFragmentByTag(getValue());
    }
}
