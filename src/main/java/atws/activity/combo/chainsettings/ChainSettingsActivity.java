/*
 * Hosts the chain settings fragment in a toolbar activity with a back arrow and a Settings title.
 * The intent extras are passed unchanged to the fragment as its arguments. Both the toolbar arrow
 * and the system back key go to the fragment's onCloseRequested, which stores the settings and
 * finishes the activity.
 */
package atws.activity.combo.chainsettings;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.DialogFragmentHost;
import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.TwsToolbar;

public class ChainSettingsActivity extends FragmentHostActivity {

    @Override
    protected DialogFragmentHost createFragment() {

        return createSettingsFragment();
    }

    @Override
    protected boolean showsBackButton() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        TwsToolbar toolbar = getToolbar();

        toolbar.setTitleText(ResourceLookup.getString(R.string.SETTINGS));

        toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The cast matches createSettingsFragment. super.onBackPressed is never called, so closing
        // is left entirely to the fragment.
        ChainSettingsFragment fragment = (ChainSettingsFragment) getFragmentHost();
        fragment.onCloseRequested();
    }

    protected ChainSettingsFragment createSettingsFragment() {
        ChainSettingsFragment logic = new ChainSettingsFragment();

        Bundle extras = getIntent().getExtras();
        logic.setArguments(extras);

        return logic;
    }
}
