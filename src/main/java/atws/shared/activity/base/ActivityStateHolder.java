/*
 * Ties a KeyedSubscriber to the binder's lifecycle. Binding and unbinding an activity or a
 * fragment, and subscribe and unsubscribe, are each forwarded to the holder created in the
 * constructor. Subclasses supply the holder through newStateHolder, and the subscription-key
 * constructor goes through createStateHolder, which a subclass can override to use the key.
 */
package atws.shared.activity.base;

import android.app.Activity;

import atws.activity.base.DialogFragmentHost;

public abstract class ActivityStateHolder<T extends Activity, Key, Param> extends StatefulActivityBinder<T> {

    private final KeyedSubscriber<T, Key, Param> stateHolder;

    public KeyedSubscriber<T, Key, Param> getStateHolder() {
        return stateHolder;
    }

    public ActivityStateHolder(Activity activity) {
        super(activity);
        // newStateHolder runs inside the constructor, before any subclass field initializers, so
        // an implementation cannot rely on subclass fields.
        stateHolder = newStateHolder();
    }

    public ActivityStateHolder(SubscriptionKey subsKey) {
        super(subsKey);
        stateHolder = createStateHolder(subsKey);
    }

    protected KeyedSubscriber<T, Key, Param> createStateHolder(SubscriptionKey subsKey) {
        return newStateHolder();
    }

    @Override
    protected void onBindActivity(T activity) {
        // A null holder, returned by newStateHolder or createStateHolder, turns each forwarding
        // method into a no-op.
        if (stateHolder != null) {
            stateHolder.onActivityBound(activity);
        }
    }

    @Override
    protected void onUnbindActivity(T activity) {
        if (stateHolder != null) {
            stateHolder.onActivityUnbound(activity);
        }
    }

    @Override
    protected void onBindFragment(DialogFragmentHost fragment) {
        if (stateHolder != null) {
            // Fragment bind and unbind map to the holder's start and stop callbacks, not to its
            // bound and unbound ones.
            stateHolder.onActivityStart(fragment);
        }
    }

    @Override
    protected void onUnbindFragment(DialogFragmentHost fragment) {
        if (stateHolder != null) {
            stateHolder.onActivityStop(fragment);
        }
    }

    @Override
    protected void unsubscribe() {
        if (stateHolder != null) {
            stateHolder.stop();
        }
    }

    @Override
    protected void subscribe() {
        if (stateHolder != null) {
            stateHolder.start();
        }
    }

    protected abstract KeyedSubscriber<T, Key, Param> newStateHolder();
}
