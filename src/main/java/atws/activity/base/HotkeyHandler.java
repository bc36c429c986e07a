/*
 * Hotkey handler held in one static slot. Subclasses register through setInstance, and getInstance
 * returns null until one does.
 */
package atws.activity.base;

import android.app.Activity;

public abstract class HotkeyHandler
{
    private static HotkeyHandler instance;

    public static HotkeyHandler getInstance()
    {
        return instance;
    }

    protected void setInstance( HotkeyHandler instance )
    {
        HotkeyHandler.instance = instance;
    }

    protected HotkeyHandler()
    {
    }

    public abstract void handleHotkey( char keyCode, Activity activity );
}
