/*
 * Shows the currency converter screen as a single ConverterFragment, with a title bar that has a
 * back button. The fragment is created with the launching intent's extras as its arguments. When
 * the fragment attaches, the activity keeps a reference to it and asks it for its controller, so
 * the ConverterController exists before the fragment builds its view.
 */
package atws.activity.converter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import atws.activity.base.DialogFragmentHost;
import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.activity.base.Marker;

public class ConverterActivity extends FragmentHostActivity implements Marker {
    private ConverterFragment fragment;

    @Override
    protected DialogFragmentHost getFragmentHost() {
        return getConverterFragment();
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ConverterFragment) {
            this.fragment = (ConverterFragment) fragment;
            // The return value is ignored. The call is made so the fragment's controller field is
            // filled, because createView reads that field directly.
            this.fragment.getController();
        }
    }

    @Override
    protected DialogFragmentHost createFragment() {
        ConverterFragment converterFragment = new ConverterFragment();
        Bundle arguments = getIntent().getExtras();
        converterFragment.setArguments(arguments);
        return converterFragment;
    }

    protected ConverterFragment getConverterFragment() {
        // Calls the superclass getFragmentHost rather than this class's override, so this method
        // does not call itself again.
        return (ConverterFragment) super.getFragmentHost();
    }

    protected boolean showsBackButton() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onNavMenuClick(View v) {
        // The navigation menu button acts as a back press.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
