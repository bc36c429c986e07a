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

    protected boolean hasBackButton() {
        return true;
    }

    @Override protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    /**
     * The toolbar navigation icon behaves like the system back button. The toolbar exists once the
     * base has set the content view.
     */
    @Override protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
