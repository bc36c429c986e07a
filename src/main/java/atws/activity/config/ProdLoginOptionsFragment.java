/*
 * Builds the production login options from the login_options_prod XML and sets the BUILD_ID title
 * from IB_VERSION with the "${companyName}" argument. It supplies no dialogs and returns null for
 * every id.
 */
package atws.activity.config;

import android.app.Dialog;
import android.os.Bundle;

import atws.app.R;
import atws.shared.lang.ResourceLookup;

/**
 * Login configuration dialog.
 */
public class ProdLoginOptionsFragment extends BasePreferenceFragment {
    @Override
    public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {
        addPreferencesFromResource( R.xml.login_options_prod );
        setPreferenceTitle( "BUILD_ID", ResourceLookup.getStringWithArg( R.string.IB_VERSION, "${companyName}") );
    }

    @Override
    public Dialog createDialog( int id, Bundle args ) {
        return null;
    }
}
