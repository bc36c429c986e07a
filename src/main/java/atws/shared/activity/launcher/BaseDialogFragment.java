/*
 * Wraps the DialogFragment lifecycle so that subclasses do their work in the *Guarded hooks, which
 * run only while isAllowedToShow() holds; by default that means the app has started. onCreate,
 * onCreateView, onViewCreated and onActivityResult are final, so a subclass cannot skip this gate.
 * onCreate and onCreateView catch and log any Throwable. onAttach dismisses the dialog before it
 * shows if the app has not started. getLogTag supplies the prefix for every log line.
 */
package atws.shared.activity.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import atws.shared.util.ViewUtils;

public abstract class BaseDialogFragment extends DialogFragment {

    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null view is the DialogFragment default and means the subclass supplies no custom
        // content view.
        return null;
    }

    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Any Throwable from the super call or from the hook is logged and swallowed, so the
        // failure does not reach the framework.
        try {
            super.onCreate(savedInstanceState);
            if (isAllowedToShow()) {
                onCreateGuarded(savedInstanceState);
            } else {
                Log.w("aTws", getLogTag() + ":not allowed to create " + this);
            }
        } catch (Throwable e) {
            Log.e("aTws", getLogTag() + ":error in onCreate() on "  + this + " : " + e, e);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        try {
            // If getActivity() returns null, the NullPointerException is caught below and null is
            // returned as the view.
            boolean destroyed = getActivity().isDestroyed();
            boolean allowedToShow = isAllowedToShow();
            if (allowedToShow && !destroyed) {
                result = onCreateViewGuarded(inflater, container, savedInstanceState);
            } else {
                Log.w("aTws", getLogTag() + ":not allowed to onCreateView " + this + "; allowedToShow=" + allowedToShow + "; activityDestroyed=" + destroyed + "; Returning empty view!");
                // When the gate fails, an empty placeholder View is returned instead of the
                // subclass content.
                result = new View(getActivity());
            }
        } catch (Throwable e) {
            // When the hook throws, result is still null at this point, so null is returned.
            LogUtils.logError("Error in onCreateView() on " + this + " : " + e, e);
        }
        return result;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Unlike onCreate and onCreateView, there is no try/catch here, so an exception from the
        // hook or from a null activity propagates.
        super.onViewCreated(view, savedInstanceState);
        boolean destroyed = getActivity().isDestroyed();
        boolean allowedToShow = isAllowedToShow();
        if (allowedToShow && !destroyed) {
            onViewCreatedGuarded(view, savedInstanceState);
        } else {
            Log.w("aTws", getLogTag() + String.format(":not allowed to create allowedToShow=%s, activityDestroyed=%s", allowedToShow, destroyed));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach is not final, so a subclass that overrides it must call super to keep this
        // dismissal.
        if (!isAllowedToShow()) {
            Log.e("aTws", getLogTag() + String.format(":dismissing %s since app didn't start yet", this));
            dismiss();
        }
    }

    protected boolean isAllowedToShow() {
        return ViewUtils.isAppStarted();
    }

    /** Set while onActivityResult() is being handled, to detect re-entrant calls. */
    private boolean inResult;

    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A call that arrives while another call is still being handled is logged and dropped, so
        // the hook and super never run twice for one result.
        if (inResult) {
            LogUtils.logVerbose(getLogTag() + ":invalid onActivityResult() call - children of BaseDialogFragment should override onActivityResultGuarded() only");
        } else {
            inResult = true;
            if (isAllowedToShow()) {
                onActivityResultGuarded(requestCode, resultCode, data);
            } else {
                Log.e("aTws", getLogTag() + String.format(":ignored [requestCode=%s, resultCode=%s, data=%s] since app didn't start yet", requestCode, resultCode, data));
            }
            // super.onActivityResult runs on both branches, after the hook. The flag is cleared
            // only after super returns.
            super.onActivityResult(requestCode, resultCode, data);
            inResult = false;
        }
    }

    protected abstract String getLogTag();
}
