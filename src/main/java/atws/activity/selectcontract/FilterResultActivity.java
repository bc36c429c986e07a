package atws.activity.selectcontract;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.DialogFragmentHost;
import atws.activity.base.FragmentHostActivity;
import atws.app.R;

/**
 * Presents the search filter configuration.
 */
public class FilterResultActivity extends FragmentHostActivity {
    @Override protected DialogFragmentHost createFragment() {
        return new FilterResultFragment();
    }

    @Override protected boolean hasBackButton() {
        return true;
    }

    @Override protected int getLayoutResId() {
        return R.layout.window_title_default_back;
    }

    /**
     * The toolbar navigation icon behaves like the system back button.
     */
    @Override protected void setupView(Bundle savedInstanceState) {
        super.setupView(savedInstanceState);

        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
