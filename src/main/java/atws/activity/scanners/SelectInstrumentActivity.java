/*
 * Lets the user pick an instrument through an InstrumentPickerController attached to the window,
 * reusing the scanners list layout. When an OK result with request code 2 comes back, its data
 * becomes this activity's own OK result and the activity closes. The pick then reaches whichever
 * screen opened this one.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.scanner.ActivityProvider;
import atws.shared.activity.scanner.InstrumentPickerController;
import atws.shared.ui.TwsToolbar;

public class SelectInstrumentActivity extends BaseActivity implements ActivityProvider {

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.scanners_list);

        TwsToolbar tb = getToolbar();
        tb.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed(); 
            }
        });

        // The controller is attached to the decor view and not kept in a field.
        new InstrumentPickerController().attach(this, getWindow().getDecorView());
    }


    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results leave this screen open.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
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
