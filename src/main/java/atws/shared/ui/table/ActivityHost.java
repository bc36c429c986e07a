/*
 * Gives table code access to an activity, view lookup by id and posting work to the UI thread,
 * whether the table sits directly in an Activity or inside a dialog fragment host.
 * DirectActivityHost forwards each call to its Activity. FragmentActivityHost asks the
 * DialogFragmentHost for the activity and views on every call, so it follows whatever activity the
 * host currently reports.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.view.View;

import atws.activity.base.DialogFragmentHost;
import app.LogUtils;

/**
 * This adapter allows to use this or another mechanism for accessing
 * some fundamental activity properties under control.
 */
public interface ActivityHost {
    Activity getActivity();

    <T extends View> T findViewById( int id );

    void runOnUiThread( Runnable runnable );

    public static class DirectActivityHost implements ActivityHost {
        /**
         * findViewById and runOnUiThread call it without a null check.
         */
        private final Activity activity;

        public DirectActivityHost( Activity _activity ) {
            activity = _activity;
        }

        @Override public Activity getActivity() {
            return activity;
        }

        @Override public View findViewById( int id ) {
            return activity.findViewById( id );
        }

        @Override public void runOnUiThread( Runnable runnable ) {
            activity.runOnUiThread( runnable );
        }
    }
    
    public static class FragmentActivityHost implements ActivityHost {
        private final DialogFragmentHost host;

        public FragmentActivityHost( DialogFragmentHost host ) {
            this.host = host;
        }

        @Override public Activity getActivity() {
            return host.getActivity2();
        }

        @Override public View findViewById( int id ) {
            return host.findView( id );
        }

        @Override public void runOnUiThread( Runnable runnable ) {
            // A null activity drops the runnable without running it, and an exception while
            // posting is logged instead of thrown.
            try {
                final Activity activity = getActivity();
                if ( activity != null) {
                    activity.runOnUiThread( runnable );
                }
            } catch ( Exception e ) {
                LogUtils.logFailure( "error: " + e );
            }
        }
    }
}
