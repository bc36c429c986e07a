package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import atws.shared.activity.base.BaseSubscription;

/**
 * Fragment host that provides dialogs, views and content to its activity.
 *
 * @param <T> - activity type supported by this fragment host.
 */
public interface DialogFragmentHost<T extends Activity>
{
    /**
     * May return null when the host has no dialog for this id; callers then fall back to the
     * activity's dialogs.
     */
    Dialog createDialog( int id, Bundle args );

    Fragment getFragment();

    View findView( int id );

    boolean prepareDialog( int id, Dialog dialog, Bundle args );

    void refresh();

    BaseSubscription<?> getContent();

    T getActivity2();
}
