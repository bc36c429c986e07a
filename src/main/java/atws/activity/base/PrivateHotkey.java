/*
 * Binds a hotkey string to a callback and a confirm flag, and runs the callback for an activity
 * with logging.
 */
package atws.activity.base;

import android.app.Activity;

import app.LogUtils;

/**
 * A private hotkey bound to an action.
 */
class PrivateHotkey
{
    private final String key;
    private final PrivateHotkeyManager.ResultCallback action;

    String getKey()
    {
        return key;
    }

    private final boolean requiresConfirm;

    boolean isRequiresConfirm()
    {
        return requiresConfirm;
    }

    PrivateHotkey( String key, PrivateHotkeyManager.ResultCallback action )
    {
        // The two-argument form needs no confirmation.
        this( key, false, action );
    }

    PrivateHotkey( String key, boolean requiresConfirm, PrivateHotkeyManager.ResultCallback action )
    {
        this.key = key;
        this.action = action;
        this.requiresConfirm = requiresConfirm;
    }


    void invoke( Activity activity )
    {
        LogUtils.logValue( "Private key:" + key + " is invoked", true );
        // An exception from the callback is logged and not rethrown, so callback failures do not
        // reach the caller.
        try
        {
            action.execute( activity );
        } catch( Exception e )
        {
            LogUtils.logError( "Error executing private hotkey '" + key + "': " + e, e );
        }
    }
}
