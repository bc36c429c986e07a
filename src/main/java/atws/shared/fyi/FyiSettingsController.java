/*
 * Connects the FYI settings screen's lifecycle to FyiSettingsAdapter. On each resume it rebuilds
 * the views from the presenter's configuration data. The state bundle passed at construction is
 * used only on the first restore. onDestroy copies the views back into the model before the
 * presenter saves.
 */
package atws.shared.fyi;

import android.os.Bundle;

import atws.shared.gcm.GcmAvailability;

public class FyiSettingsController {

    private final FyiListView presenter;
    private final FyiSettingsAdapter adapter;

    private Bundle pendingState;

    public FyiSettingsController(FyiListView presenter, Bundle state) {
        this.presenter = presenter;
        this.adapter = new FyiSettingsAdapter(presenter);
        pendingState = state;
        // Building the controller performs the first restore right away.
        onResume();
    }

    public void onPause() {
        adapter.onPause();
    }

    public void onResume() {
        FyiSettingsSubscriptionLogic.FyiConfigurationData data = presenter.getPresenter().getConfigData();
        adapter.restore(data, pendingState);
        pendingState = null;
        // Called right after restore to fill the new views from the model, not to save anything.
        adapter.onPause();
    }

    public void saveState(Bundle bundle) {
        adapter.save(bundle);
    }

    public void onDestroy() {
        // With a null bundle, the view values are still copied into the model before the presenter
        // saves it.
        adapter.save(null);
        presenter.getPresenter().save();
    }

    public void applyPushState(GcmAvailability status) {
        adapter.applyPushState(status);
    }
}
