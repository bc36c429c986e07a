package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import atws.lock.AppLock;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;

/** <pre>
 *  BaseFragment
 *
 *      Most lifecycle methods are final.
 *      Subclasses override the protected hooks ({@link #onViewReady(View, Bundle)},
 *      {@link #onRestoreViewState(Bundle)}, {@link #onSaveState(Bundle)}, {@link #onPreResume()},
 *      {@link #onPostResume()}, {@link #onFinalDestroy()}) instead.
 *
 *      The view is created via {@link #createView(LayoutInflater, ViewGroup, Bundle)} and is only created
 *      when the fragment is allowed to show and the activity is not destroyed.
 *      </pre>
 */
public abstract class BaseFragment<T extends BaseSubscription<?>> extends Fragment implements DialogFragmentHost {

    /**
     * Null until createView runs, and stays null when the fragment was not allowed to show;
     * findView then logs and returns null.
     */
    private View rootView;
    // Unique to intent that brings current fragment:
    private SubscriptionKey pageKey;
    // Flag indicating if onDestroy has been called
    private boolean destroyCalled;
    private ActivityLifecycleHelper lifecycleHelper;

    @Override
    public Activity getActivity2() {
        return getActivity();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        return null;
    }

    @Override
    public boolean prepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    @Override
    public void refresh() {
    }

    @Override
    public BaseSubscription<?> getContent() {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public View findView(int viewId) {
        View view = null;
        if (rootView != null) {
            view = rootView.findViewById(viewId);
        } else {
            // The trace exception is only logged, never thrown, so callers still get null back.
            LogUtils.logError("Can not find view by id, m_rootView==null on " + this,
                    new Exception("TRACE"));
        }
        return view;
    }

    public View getRootView() {
        return rootView;
    }

    protected void onViewReady(final View view, final Bundle savedInstanceState) {
    }

    protected void onRestoreViewState(final Bundle savedInstanceState) {
    }

    protected void onSaveState(final Bundle outState) {
    }

    protected void onPreResume() {
    }

    protected void onPostResume() {
    }

    protected void onFinalDestroy() {
    }

    /**
     * Gates creation, view setup and state restore; while the app is locked these hooks are
     * skipped and the fragment stays an empty shell.
     */
    protected boolean isAllowedToShow() {
        return AppLock.isUnlocked();
    }

    protected boolean isDestroyCalled() {
        return destroyCalled;
    }

    @Override
    public void onAttach(Context context) {
        logLifecycle("onAttach()");
        super.onAttach(context);
    }

    //
    //  A F U N C T I O N   I S   C A L L E D   F O R   E V E R Y   L I F E C Y C L E   E V E N T 
    //  T O   R E C O R D  T H E   L O G   M E S S A G E 
    // 
    @Override
    final public void onCreate(Bundle savedInstanceState) {
        logLifecycle("onCreate()");
        try {
            super.onCreate(savedInstanceState);
            if (isAllowedToShow()) {
                // The helper exists only when creation was allowed, so every later helper call
                // checks for null.
                lifecycleHelper = new ActivityLifecycleHelper(this);
                initFragment(savedInstanceState);
            } else {
                LogUtils.logVerbose("not allowed to create " + this);
            }
        } catch (Throwable e) {
            // Errors are logged and swallowed so a failing subclass does not crash the host
            // activity.
            Log.e("aTws", "Error in onCreate() on " + this + " : " + e, e);
        }
    }

    @Override
    final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logLifecycle("onCreateView()");
        View view = null;
        try {
            // Reads the activity, so this throws when the fragment is detached; the catch below
            // then returns a null view.
            boolean activityDestroyed = getActivity().isDestroyed();
            boolean allowedToShow = isAllowedToShow();
            if (allowedToShow && !activityDestroyed) {
                rootView = createView(inflater, container, savedInstanceState);
                view = rootView;
            } else {
                // Show empty view until activity is really destroyed
                LogUtils.logVerbose("not allowed to create " + this + "; allowedToShow=" + allowedToShow + "; activityDestroyed="
                        + activityDestroyed + "; Returning empty view!");
                // A plain View is returned instead of null so the framework still has a view to
                // attach.
                view = new View(getActivity());
            }
        } catch (Throwable e) {
            LogUtils.logError("Error in onCreateView() on " + this + " : " + e, e);
        }
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        logLifecycle("onViewCreated()");
        try {
            super.onViewCreated(view, savedInstanceState);
            boolean activityDestroyed = getActivity().isDestroyed();
            boolean allowedToShow = isAllowedToShow();
            if (allowedToShow && !activityDestroyed) {
                // Runs only under the same condition that produced rootView, so subclasses can
                // rely on rootView being set here.
                onViewReady(view, savedInstanceState);
            } else {
                // Do not initialize view before application is unlocked
                // until activity is really destroyed
                LogUtils.logVerbose("not allowed for onViewCreated " + this + "; allowedToShow=" + allowedToShow + "; activityDestroyed="
                        + activityDestroyed);
            }
        } catch (Throwable e) {
            LogUtils.logError("Error in onViewCreated() on " + this + " : " + e, e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logLifecycle("onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Calls {@link #onRestoreViewState(Bundle)} if the fragment is allowed to show and the activity is not destroyed.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        logLifecycle("onViewStateRestored()");
        try {
            super.onViewStateRestored(savedInstanceState);
            boolean activityDestroyed = getActivity().isDestroyed();
            boolean allowedToShow = isAllowedToShow();
            if (allowedToShow && !activityDestroyed) {
                onRestoreViewState(savedInstanceState);
            } else {
                // Do not initialize view before application is unlocked
                // until activity is really destroyed
                LogUtils.logVerbose("not allowed for onViewStateRestored " + this + "; allowedToShow=" + allowedToShow + "; activityDestroyed="
                        + activityDestroyed);
            }
        } catch (Throwable e) {
            LogUtils.logError("Error in onViewStateRestored() on " + this + " : " + e, e);
        }
    }

    @Override
    public void onStart() {
        logLifecycle("onStart()");
        super.onStart();
    }

    /**
     * Calls {@link #onPreResume()}, notifies the lifecycle helper and then calls {@link #onPostResume()}.
     */
    @Override
    final public void onResume() {
        logLifecycle("onResume()");
        try {
            super.onResume();
            // onPreResume runs before the helper is told to resume and onPostResume after it;
            // subclasses may depend on this order.
            onPreResume();
            if (lifecycleHelper != null) {
                lifecycleHelper.onResume();
            }
            onPostResume();
        } catch (Throwable e) {
            LogUtils.logError("Error in onResume() on " + this + " : " + e, e);
        }
    }
    
    @Override
    public void onPause() {
        logLifecycle("onPause()");
        super.onPause();
        if (lifecycleHelper != null) {
            lifecycleHelper.onPause();
        }
        // Do not save state if activity is about to finish!

        if (!getActivity().isFinishing()) {
            saveState(new Bundle());
        }
    }

    /**
     * Lets the fragment save additional info in the {@link Bundle}; subclasses override {@link #onSaveState(Bundle)}
     * instead of this method.
     */
    @Override
    final public void onSaveInstanceState(Bundle outState) {
        logLifecycle("onSaveInstanceState()");
        try {
            // Subclass state is written before the super call; saveState also notifies the helper,
            // so the helper can be notified both here and in onPause.
            saveState(outState);
            super.onSaveInstanceState(outState);
        } catch (Throwable e) {
            LogUtils.logError("Error in onSaveInstanceState() on " + this + " : " + e, e);
        }
    }

    /**
     * Calls {@link #onSaveState(Bundle)} and notifies the lifecycle helper.
     */
    public void saveState(Bundle bundle) {
        onSaveState(bundle);
        if (lifecycleHelper != null) {
            lifecycleHelper.onSaveState();
        }
    }

    @Override
    public void onStop() {
        logLifecycle("onStop()");
        super.onStop();
        if (lifecycleHelper != null) {
            lifecycleHelper.onStop();
        }
    }

    @Override
    public void onDestroyView() {
        logLifecycle("onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        logLifecycle("onDestroy()");
        super.onDestroy();
        releaseLifecycle();
    }

    @Override
    public void onDetach() {
        logLifecycle("onDetach()");
        super.onDetach();
    }

    private void releaseLifecycle() {
        // The flag makes release run at most once even if onDestroy is called again.
        if(!destroyCalled) {
            destroyCalled = true;
            if(lifecycleHelper != null) {
                // onFinalDestroy runs only when the helper exists, so fragments that were never
                // allowed to create skip it.
                onFinalDestroy();
                lifecycleHelper.onDestroy();
            }
        }
    }

    protected void logLifecycle(String msg) {
        logFragmentState(this, msg);
    }

    public static void logFragmentState(Fragment fragment, String message) {
        String logString = "FragmentState:" + "(" + fragment + ")." + message;

        if (AppPreferences.instance.isExtendedLog()) {
            LogUtils.logValue(logString, true);
        } else {
            Log.i("aTws", logString);
        }
    }

    protected abstract void initFragment(Bundle savedInstanceState);

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public SubscriptionKey getFragmentKey() {
        if (pageKey == null) {
            // Throws when no arguments were set; a missing counter (-1) gives a key built from the
            // class name alone, so such instances share one key.
            final int requestId = getArguments().getInt("atws.intent.counter", -1);
            final String activityTag = getClass().getName();
            // The key is computed once and cached, so later changes to the arguments are ignored.
            pageKey = requestId == -1 ? new SubscriptionKey(activityTag) : new SubscriptionKey(activityTag, requestId);
        }
        return pageKey;
    }

    public T getModel() {
        return lookupModel(getFragmentKey());
    }

    public T lookupModel(SubscriptionKey subscriptionKey) {
        // Unchecked cast; a subscription of another type under this key fails only where the
        // result is used as T.
        return (T) ComponentLocator.getSubscriptionRegistry().getSubscription(subscriptionKey);
    }
}
