/*
 * Shows the mobile tour through a MobileTourView presenter. The presenter builds its own view from
 * the layout inflater and any saved state. It is given a skip action that closes this activity.
 */
package atws.activity.links;

import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.shared.activity.links.MobileTourView;

public class MobileTourActivity extends BaseActivity {

    private MobileTourView tourPresenter;

    @Override
    protected void setUpViews(Bundle savedInstanceState) {
        disableWindowTitle();
        // The tour calls this when the user skips it, which simply closes the screen.
        Runnable onSkip = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        tourPresenter = new MobileTourView();
        tourPresenter.createView(this, onSkip, getLayoutInflater(), savedInstanceState);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // The presenter is only set in setUpViews, so the null check covers state being saved
        // before the views were set up.
        if (tourPresenter != null) tourPresenter.saveState(outState);
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }
}
