/*
 * Hosts one DialogFragmentHost in a single-fragment layout and routes the activity's dialog
 * callbacks to it. When multi-fragment mode is active at creation, the activity starts
 * MultiFragmentActivity and finishes. Otherwise, a fresh start creates the fragment through the
 * subclass, registers it with the base activity under two keys and adds it to the holder. After
 * recreation, the first fragment the fragment manager restored is reused instead. Dialog creation
 * falls back to the base class when there is no host or the host returns null.
 */
package atws.activity.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import java.util.List;

import pricing.TradingControl;

/**
 * Activity hosting a single fragment.
 *
 * @param <T> - type of base subscription.
 */
public abstract class FragmentHostActivity<T extends BaseSubscription<?>> extends BaseFragmentActivity<T>
{
    private DialogFragmentHost fragment;

    protected DialogFragmentHost getFragmentHost()
    {
        return fragment;
    }

    @Override
    protected void onCreateContent( Bundle savedInstanceState )
    {
        // The content view is set first, so the views set up by super are found in it.
        setContentView( R.layout.single_fragment );
        super.onCreateContent( savedInstanceState );
        if( FragmentMode.isMultiFragmentActive() )
        {
            LogUtils.logValue( "cfg change -> switch to multi fragment mode", true );
            Intent intent = new Intent();
            intent.setClass( this, MultiFragmentActivity.class );
            startActivity( intent );
            finish();
        } else
        {
            if( TradingControl.isLoginPending() )
            {
                LogUtils.logRecord( " savedInstanceState: " + savedInstanceState );
            }
            if( savedInstanceState == null )
            {
                fragment = createFragment();
                // addFragmentTag reads the field, so the fragment must be created before this
                // call.
                addFragmentTag( "atws.intent.counter" );
                addFragmentTag( "atws.intent.counter.delegate" );
                getSupportFragmentManager().beginTransaction().add( R.id.fragment_holder, fragment.getFragment() ).commit();
            } else
            {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if( TradingControl.isLoginPending() )
                {
                    LogUtils.logRecord( " fragments: " + fragments );
                }
                if( fragments != null && !fragments.isEmpty() )
                {
                    Fragment f = fragments.get( 0 );
                    // fragment stays null if the first restored fragment is not a
                    // DialogFragmentHost, and the dialog callbacks below then skip it.
                    if( f instanceof DialogFragmentHost )
                    {
                        fragment = (DialogFragmentHost) f;
                    }
                }
            }
        }
    }

    /**
     * Passes the current fragment to the base activity under the given key.
     */
    private void addFragmentTag( String tag )
    {
        addFragment( tag, fragment.getFragment() );
    }

    @Override
    protected Dialog onCreateDialog( int id, Bundle args )
    {
        DialogFragmentHost host = getFragmentHost();
        Dialog result = host == null ? null : host.createDialog( id, args );
        return result == null ? super.onCreateDialog( id, args ) : result;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog, Bundle args )
    {
        DialogFragmentHost host = getFragmentHost();
        if( host != null )
        {
            // The boolean that prepareDialog returns is ignored, and the base preparation runs
            // afterwards in every case.
            host.prepareDialog( id, dialog, args );
        }
        super.onPrepareDialog( id, dialog, args );
    }

    /**
     * Called only on a fresh start, never when the activity is recreated with saved state.
     */
    protected abstract DialogFragmentHost createFragment();
}
