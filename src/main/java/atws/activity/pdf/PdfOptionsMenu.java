/*
 * Serves the PDF screen's options menu and its config button. About opens the standalone config
 * screen, config opens PdfConfigActivity, and quick start opens the intro; the about item is
 * hidden in every build except test builds.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import atws.app.R;
import pricing.TradingControl;

public class PdfOptionsMenu {

    private final Activity activity;

    /**
     * Must be built after setContentView so the config view can be found; if that view is absent,
     * no listener is attached.
     */
    PdfOptionsMenu(Activity activity, int configId) {
        this.activity = activity;
        View config = this.activity.findViewById(configId);
        if (config != null) {
            config.setOnClickListener(clickListener);
        }
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when the
     * constructor attaches it.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            launchConfig();
        }
    };

    public boolean handleMenuItem(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.about: {
                Intent intent = new Intent(activity, PdfStandaloneConfigActivity.class);
                activity.startActivity(intent);
                break;
            }
            case R.id.config:
                launchConfig();
                break;
            case R.id.quick_start:
                PdfActivity.refreshNavMenu(activity);
                break;
            // An unhandled item returns false, so the activity passes it on to its base class.
            default:
                handled = false;
        }
        return handled;
    }

    public boolean inflateMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.pdf_contract_standalone_menu, menu);
        return true;
    }

    public boolean updateMenu(Menu menu) {
        if (!TradingControl.isTestBuild()) {
            menu.findItem(R.id.about).setVisible(false);
        }
        return true;
    }

    protected void launchConfig() {
        Intent intent = new Intent(activity, PdfConfigActivity.class);
        activity.startActivity(intent);
    }
}
