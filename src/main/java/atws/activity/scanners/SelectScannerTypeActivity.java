/*
 * Lets the user pick a scanner type with a ScannerTypePickerController attached to the window,
 * reusing the scanners list layout. When an OK result with request code 3 comes back, its data is
 * forwarded as this activity's own OK result and the screen closes. Any other result leaves it
 * open.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.scanner.IntentActivityProvider;
import atws.shared.activity.scanner.ScannerTypePickerController;
import atws.shared.ui.TwsToolbar;

public class SelectScannerTypeActivity extends BaseActivity implements IntentActivityProvider {

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    private ScannerTypePickerController typeController;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.scanners_list);

        TwsToolbar tb = getToolbar();
        tb.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from the toolbar sets no result here.
                onBackPressed(); 
            }
        });

        typeController = new ScannerTypePickerController();
        typeController.attach(this, getWindow().getDecorView());
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This picker expects request code 3, unlike code 2 in the instrument picker. The received
        // Intent is passed to setResult as it is.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }
}
