/*
 * Base for server-data subscriptions that are bound to an Activity or DialogFragmentHost and can
 * outlive it. A host binds with bindActivity or bindFragment and marks the subscription saved with
 * saveActivity or saveFragment, which registers top-level subscriptions with the activity
 * provider. destroyActivityIfNeeded and destroyFragmentIfNeeded unsubscribe and unregister only
 * when the subscription is neither saved nor bound. setSubscribed drives the abstract
 * subscribe/unsubscribe pair, guarded by a one-shot ignore flag and a login check. Subscribing,
 * activity binding, saving, resetting and destroying recurse into children added with addChild;
 * bindFragment and unbindFragment do not.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.content.Intent;

import app.LogUtils;

import atws.activity.base.DialogFragmentHost;
import atws.shared.app2.ComponentLocator;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all components that have ability to subscribe for some server side data.
 */
@SuppressWarnings("ConstantConditions")
public abstract class BaseSubscription<T extends Activity> {
    /**
     * Every hook is a no-op, so binding or subscribing it changes only the base-class bookkeeping
     * flags.
     */
    public static BaseSubscription<Activity> NULL_SUBSCRIPTION = new BaseSubscription<Activity>(SubscriptionKey.DEFAULT_KEY) {

        @Override
        protected void onActivityBound(Activity activity) {
        }

        @Override
        protected void onActivityUnbound(Activity activity) {
        }

        @Override
        protected void subscribe() {
        }

        @Override
        protected void unsubscribe() {
        }

        @Override
        public String toString() {
            return "NULL subscription";
        }
    };
    /**
     * Set by saveActivity/saveFragment and cleared by any bind or by resetBindings; while true,
     * destroyActivityIfNeeded and destroyFragmentIfNeeded do nothing.
     */
    private boolean saved;
    private T activity;
    private DialogFragmentHost<T> fragment;
    private boolean subscribed;
    /**
     * One-shot: the next setSubscribed(true) is swallowed and this flag is cleared again.
     */
    private boolean ignoreNextSubscribe;
    // true for child subscriptions
    private boolean isChild = false;
    /**
     * Children are kept in insertion order without duplicates (see addChild); subscribe, activity
     * bind, save, reset and destroy calls cascade into them.
     */
    private List<BaseSubscription<T>> children = new ArrayList<BaseSubscription<T>>();
    /**
     * Identity of this subscription: the host class name plus an optional intent counter.
     */
    private final SubscriptionKey state;

    public BaseSubscription(Activity baseActivity) {
        state = createState(baseActivity);
    }

    public BaseSubscription(SubscriptionKey state) {
        this.state = state;
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public DialogFragmentHost getFragment() {
        return fragment;
    }

    public void ignoreNextSubscribe() {
        setIgnoreNextSubscribe(true);
    }

    public void setIgnoreNextSubscribe(boolean value) {
        ignoreNextSubscribe = value;
    }

    protected void onFragmentBound(DialogFragmentHost fragment) {
    }

    protected void onFragmentUnbound(DialogFragmentHost fragment) {
    }

    protected void onSubscribedChanged(boolean newSubscribedValue) {
    }

    public List<BaseSubscription<T>> getChildren() {
        return children;
    }

    protected boolean allowSubscribeWithoutLogin() {
        return true;
    }

    public SubscriptionKey getState() {
        return state;
    }

    /**
     * Returns whether this subscription is subscribable; true by default.
     *
     * @return true if this subscription is subscribable or false otherwise
     */
    public boolean isSubscribable() {
        return true;
    }

    public T getHost() {
        // Prefers the bound activity, otherwise asks the bound fragment for its activity; null
        // when neither is bound.
        return activity != null ? activity : fragment != null ? fragment.getActivity2() : null;
    }

    public static SubscriptionKey createState(Activity activity) {
        final Intent intent = activity.getIntent();
        // The value -1 means the extra is absent, which yields a name-only key whose counter is
        // Integer.MAX_VALUE; an extra of 3 gives a key of the class name and 3.
        final int value = intent.getIntExtra("atws.intent.counter", -1);
        final String name = activity.getClass().getName();
        return value == -1 ? new SubscriptionKey(name) : new SubscriptionKey(name, value);
    }

    protected void unregisterActivity(T activity) {
        ComponentLocator.getActivityProvider().removeSubscription(this);
    }

    protected void unregisterFragment(DialogFragmentHost fragment) {
        ComponentLocator.getActivityProvider().removeSubscription(this);
    }

    public void propagateEnabled(boolean enabled) {
        // Here it only forwards to every child, and each child recurses in turn.
        for (BaseSubscription<T> child : children) {
            child.propagateEnabled(enabled);
        }
    }

    public void resetChildren() {
        for (BaseSubscription<T> child : children) {
            child.resetChildren();
        }
    }

    public static class SubscriptionKey {
        public static SubscriptionKey DEFAULT_KEY = new SubscriptionKey(SubscriptionKey.class.getName());

        private final String name;

        private final int counter;

        public int getCounter() {
            return counter;
        }

        public SubscriptionKey(SubscriptionKey key) {
            this.name = key.name;
            this.counter = key.counter;
        }

        public SubscriptionKey(String name, int counter) {
            this.name = name;
            this.counter = counter;
        }

        public SubscriptionKey(String name) {
            // Name-only keys use Integer.MAX_VALUE as the counter, which toString prints as an
            // empty suffix.
            this(name, Integer.MAX_VALUE);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes the same two fields that equals compares, so equal keys hash equally.
            result = prime * result + counter;
            return prime * result + name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Requires an exact class match, so a subclass instance never equals a base key.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            SubscriptionKey other = (SubscriptionKey) obj;
            return counter == other.counter && LogUtils.equalsStrings(name, other.name);
        }

        @Override
        public String toString() {
            return "Hash:" + hashCode() + " " + "Key:" + name + " : " + (counter == Integer.MAX_VALUE ? "" : counter);
        }
    }

    public void resubscribe() {
        // Unsubscribes and resubscribes without checking or changing the subscribed flag, then
        // does the same for each child.
        unsubscribe();
        subscribe();
        for (BaseSubscription<T> child : children) {
            child.resubscribe();
        }
    }

    public final void setSubscribed(boolean subscribe) {
        if (pricing.TradingControl.isLoginPending()) {
            LogUtils.logRecord(" BaseSubscription.setSubscribed(subscribe=" + subscribe + ") on " + this);
        }
        // This branch consumes the one-shot ignore flag; nothing is subscribed and the subscribed
        // flag is left unchanged.
        if (subscribe && ignoreNextSubscribe) {
            LogUtils.logValue("ignored SubscribeRequest for " + this, true);
            ignoreNextSubscribe = false;
        } else if (subscribe && !TradingControl.getInstance().isLoggedIn() && !allowSubscribeWithoutLogin()) {
            // The subscription is marked subscribed without calling subscribe, and the children
            // are marked the same way. Because of this, a later setSubscribed(true) will not
            // subscribe it.
            subscribed = subscribe;
            setChildrenSubscribed(subscribe);
            LogUtils.logMessage(String.format("BaseSubscription.setSubscribed: \"%s\" ignored subscribe since app isn't logged in", this));
        } else {
            // Order matters: on unsubscribe the children go first and then the parent, while on
            // subscribe the parent goes first and then the children. The flag is set before
            // subscribe() and cleared after unsubscribe().
            final boolean wasSubscribed = subscribed;

            // unsubscribe children before the parent
            if (!subscribe && wasSubscribed) {
                setChildrenSubscribed(subscribe);
            }
            if (subscribe && !subscribed) {
                subscribed = true;
                subscribe();
            } else if (!subscribe && subscribed) {
                unsubscribe();
                subscribed = false;
            }
            // subscribe children after the parent
            if (!wasSubscribed & subscribe) {
                setChildrenSubscribed(subscribe);
            }
            // Fires only on a real change, passing true for subscribe and false for unsubscribe;
            // the logged-out branch above never reaches it.
            if (subscribe != wasSubscribed) {
                boolean subscribeEvent = !wasSubscribed & subscribe;
                onSubscribedChanged(subscribeEvent);
            }
        }
    }

    private void setChildrenSubscribed(boolean subscribe) {
        for (BaseSubscription<T> child : children) {
            child.setSubscribed(subscribe);
        }
    }

    abstract protected void onActivityUnbound(T activity);

    public final void unbindCurrent() {
        if (activity != null) {
            unbindActivity(activity);
        } else if (fragment != null) {
            unbindFragment(fragment);
        }
    }

    public final void unbindActivity(T concreteActivity) {
        // A null argument means the currently bound activity.
        if (concreteActivity == null) {
            concreteActivity = activity;
        }

        // Acts only if the argument is the bound activity by reference, so a different activity
        // instance is ignored; children are unbound with the same activity.
        if (activity == concreteActivity && concreteActivity != null) {
            activity = null;
            onActivityUnbound(concreteActivity);
            for (BaseSubscription<T> child : children) {
                child.unbindActivity(concreteActivity);
            }
        }
    }

    public final void unbindFragment(DialogFragmentHost fragment) {
        if (fragment == null) {
            fragment = this.fragment;
        }

        // Uses the same matching rule as unbindActivity but leaves children untouched.
        if (this.fragment == fragment && fragment != null) {
            this.fragment = null;
            onFragmentUnbound(fragment);
        }
    }

    public final void resetBindings(boolean full) {
        // Clears saved across the whole tree; with full=true each node then runs
        // destroyActivityIfNeeded(null), which tears it down if no activity is bound.
        saved = false;
        if (full) {
            destroyActivityIfNeeded(null);
        }
        for (BaseSubscription<T> child : children) {
            child.resetBindings(full);
        }
    }

    protected abstract void onActivityBound(T activity);

    public final void bindActivity(T activity) {
        // Clears saved before notifying onActivityBound, so a rebound subscription is no longer
        // treated as saved.
        saved = false;
        this.activity = activity;
        onActivityBound(this.activity);
        for (BaseSubscription<T> child : children) {
            child.bindActivity(activity);
        }
    }

    public final void bindFragment(DialogFragmentHost fragment) {
        if (pricing.TradingControl.isLoginPending()) {
            LogUtils.logRecord(" BaseSubscription.doBind(fragment=" + fragment + ")");
        }
        saved = false;
        this.fragment = fragment;
        // Unlike bindActivity, this does not propagate to children.
        onFragmentBound(fragment);
    }

    public final void saveActivity(T activity) {
        // Acts only when called with the bound activity; only non-child subscriptions are added to
        // the activity provider, while children are just marked saved.
        if (this.activity == activity) {
            if (!isChild) {
                ComponentLocator.getActivityProvider().addSubscription(this);
            }
            saved = true;
            for (BaseSubscription<T> child : children) {
                child.saveActivity(activity);
            }
        }
    }

    public final void saveFragment(DialogFragmentHost dialogFragmentHost) {
        if (pricing.TradingControl.isLoginPending()) {
            LogUtils.logRecord(" BaseSubscription.doSave() m_fragment=" + fragment);
        }
        // Same rule as saveActivity, matched against the bound fragment by reference.
        if (fragment == dialogFragmentHost) {
            if (!isChild) {
                ComponentLocator.getActivityProvider().addSubscription(this);
            }
            saved = true;
            for (BaseSubscription<T> child : children) {
                child.saveFragment(dialogFragmentHost);
            }
        }
    }

    protected abstract void subscribe();

    protected abstract void unsubscribe();

    public final void destroyActivityIfNeeded(T activity) {
        // Tears down only when not saved and no activity is bound: it unsubscribes (children
        // first, via setSubscribed), removes itself from the activity provider and then recurses.
        // A saved or still-bound subscription leaves its children intact.
        if (!saved && this.activity == null) {
            setSubscribed(false);
            unregisterActivity(activity);
            LogUtils.logMessage("Subscription: destroyed " + this);
            for (BaseSubscription<T> child : children) {
                child.destroyActivityIfNeeded(activity);
            }
        }
    }

    public final void destroyFragmentIfNeeded(DialogFragmentHost fragment) {
        if (pricing.TradingControl.isLoginPending()) {
            LogUtils.logRecord(" BaseSubscription.destroyIfNeeded() m_saved=" + saved + "; m_fragment=" + this.fragment);
        }

        // Fragment counterpart of destroyActivityIfNeeded, gated on no fragment being bound.
        if (!saved && this.fragment == null) {
            setSubscribed(false);
            unregisterFragment(fragment);
            LogUtils.logMessage("Subscription: destroyed " + this);
            for (BaseSubscription<T> child : children) {
                child.destroyFragmentIfNeeded(fragment);
            }
        }
    }

    public final void addChild(BaseSubscription<T> child) {
        // Marks the child even if it is already present, so saveActivity/saveFragment never
        // register it with the provider; the duplicate check uses the child's equals.
        child.isChild = true;
        if (!children.contains(child)) {
            children.add(child);
        }
    }

    @Override
    public String toString() {
        // The key followed by Object.toString, i.e. the class name and identity hash.
        return state + " " + super.toString();
    }
}
