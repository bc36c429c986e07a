/*
 * Keeps one Callback in a static field shared by all subclasses; setCallback replaces it.
 */
package app;

public abstract class CallbackHolder
{
    public interface Callback
    {
    }

    private static Callback callback;

    protected static void setCallback(Callback callback)
    {
        CallbackHolder.callback = callback;
    }
}
