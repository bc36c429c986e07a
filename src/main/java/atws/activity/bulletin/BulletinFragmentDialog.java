/*
 * Hosts a single BulletinDetailsFragment in a dialog; after the view exists, it marks the fragment
 * visible at once and hands it this dialog so the fragment's Done button can dismiss it.
 */
package atws.activity.bulletin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.Dismissible;
import atws.shared.ui.SingleFragmentDialog;

public class BulletinFragmentDialog extends SingleFragmentDialog implements Dismissible {

    @Override
    protected Fragment createFragment(FragmentManager fragmentManager) {
        return new BulletinDetailsFragment();
    }

    @Override
    protected String getLogTag() {
        return "Bulletins Fragment";
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call creates the fragment, so getFragment is only cast and used after it has
        // returned.
        View view = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        ((BulletinDetailsFragment) getFragment()).onLoadingChanged(true);
        ((BulletinDetailsFragment) getFragment()).setDialog(this);
        return view;
    }
}
