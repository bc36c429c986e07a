/*
 * Hosts the rating screen: the base host activity shows the fragment from createFragment in a
 * custom-themed window with a back-style title bar. The toolbar's navigation view is wired to back
 * handling.
 */
package atws.activity.rating;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.DialogFragmentHost;
import atws.activity.base.FragmentHostActivity;
import atws.app.R;

public class RatingActivity extends FragmentHostActivity {

    @Override
    protected DialogFragmentHost createFragment() {
        return new RatingFragment();
    }

    @Override
    protected boolean usesCustomTheme() { return true; }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the navigation view runs the same path as the system back key.
                onBackPressed();
            }
        });
    }
}
