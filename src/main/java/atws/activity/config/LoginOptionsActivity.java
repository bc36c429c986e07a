/*
 * Hosts the login options screen; the toolbar's navigation button acts as back, and the screen
 * always reports itself as not configured. A dev build or a ready ClientEnvironment selects the
 * full options layout; otherwise the production layout is used.
 */
package atws.activity.config;

import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.shared.app.ClientEnvironment;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.TwsToolbar;

public class LoginOptionsActivity extends ConfigBaseActivity {
    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    protected void setupToolbar( Bundle savedInstanceState ) {
        TwsToolbar twsToolbar = (TwsToolbar) findViewById( R.id.twsToolbar0);

        twsToolbar.getNavigationView().setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                onBackPressed();
            }
        });

        twsToolbar.setVisibility( View.VISIBLE );
    }

    @Override
    protected void setupContentView()
    {
        // Either condition alone is enough to select the full layout.
        if( AppPreferences.INSTANCE.isDevBuild() || ClientEnvironment.isReady() ) {
            setContentView( R.layout.login_options_appcompat );
        } else {
            setContentView( R.layout.login_options_prod_appcompat );
        }
    }
}
