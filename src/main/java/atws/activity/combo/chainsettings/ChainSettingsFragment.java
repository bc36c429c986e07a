/*
 * Owns a ChainSettingsController for the life of the fragment's view and forwards lifecycle events
 * to it. createView inflates the layout and builds the controller from the "conidex" and
 * "default_section" arguments. Resume loads the stored settings, pause persists them, and state
 * saving records focus and scroll position. onCloseRequested closes the screen.
 */
package atws.activity.combo.chainsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseFragment;
import atws.app.R;

public class ChainSettingsFragment extends BaseFragment {

    private ChainSettingsController controller;

    @Override
    protected void initFragment(Bundle savedInstance) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.chain_settings, null, false);

        // A missing key yields null, and the controller then selects no default tab.
        String conid = getArguments().getString("conidex");
        String tabId = getArguments().getString("default_section");

        controller = new ChainSettingsController(getActivity(), root, conid, tabId, savedInstance);
        controller.setup(savedInstance);

        return root;
    }

    @Override
    protected void onPreResume() {
        super.onPreResume();
        // The controller is created in createView, so this check covers a resume before a view
        // exists.
        if (controller != null) {
            controller.loadSettings();
        }
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        controller.saveState(bundle);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (controller != null) {
            controller.persistSettings();
        }
    }

    public void onCloseRequested() {
        if (controller != null) {
            controller.closeScreen();
        }
    }
}
