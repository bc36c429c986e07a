/*
 * Debug fragment showing a version button, an identifier, a reset button and an optional
 * request-push button, forwarding each click to an IbKeyDebugListener. Values arrive through the
 * arguments bundle from newInstance and are read back in initFragment before createView uses them.
 * The reset button's enabled state can be set before or after the view exists, since the flag is
 * kept in a field and applied in both places.
 */
package atws.activity.ibkey.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

public class IbKeyDebugFragment extends IbKeyBaseFragment {

    /**
     * Set by the controller; every click handler checks it for null, so clicks before setListener
     * are ignored.
     */
    private IbKeyDebugListener listener;
    private String version;
    private String identifier;
    private boolean pushEnabled;
    private boolean resetAllowed;
    private View resetButton;

    @Override
    protected CharSequence getTitleText() {
        return ResourceLookup.getStringWithArg(R.string.IBKEY_DEBUG_TITLE2, "${keyApp}");
    }

    public void setListener(IbKeyDebugListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the version, identifier and push flag to the title arguments under the keys
     * initFragment reads back; changing a key here needs the same change there.
     */
    public static Bundle createArguments(int titleResId, String version, String identifier, boolean pushEnabled) {
        Bundle res = IbKeyBaseFragment.createTitleArguments(titleResId);
        res.putString("version", version);
        res.putString("identifier", identifier);
        res.putBoolean("push", pushEnabled);
        return res;
    }

    public static IbKeyDebugFragment newInstance(int titleResId, String version, String identifier, boolean pushEnabled) {
        IbKeyDebugFragment fragment = new IbKeyDebugFragment();
        Bundle arguments = createArguments(titleResId, version, identifier, pushEnabled);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        Bundle args = getArguments();
        version = args.getString("version");
        identifier = args.getString("identifier");
        pushEnabled = args.getBoolean("push");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.ibkey_debug_fragment, container, false);
        View versionButton = res.findViewById(R.id.versionButton);
        versionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVersionClicked();
                }
            }
        });
        ((TextView) versionButton.findViewById(R.id.versionTextView)).setText(version);
        ((TextView) res.findViewById(R.id.identifierTextView)).setText(identifier);

        // Kept in a field so setResetAllowed can toggle it after the view exists.
        resetButton = res.findViewById(R.id.resetIbKeyButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResetClicked();
                }
            }
        });
        // Applies any flag set through setResetAllowed before the view was built.
        ViewUtils.setEnabled(resetButton, resetAllowed);
        ((TextView) resetButton.findViewById(R.id.resetIbKeyLabel)).setText(ResourceLookup.getStringWithArg(R.string.IBKEY_DEBUG_RESETIBKEY_LABEL, "${keyApp}"));
        ((TextView) resetButton.findViewById(R.id.resetIbKeyDescription)).setText(ResourceLookup.getStringWithArg(R.string.IBKEY_DEBUG_RESETIBKEY_DESCRIPTION, "${keyApp}"));

        View requestPushButton = res.findViewById(R.id.requestPushButton);
        // When push is disabled the button gets no click listener and is removed from layout.
        if (pushEnabled) {
            requestPushButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRequestPushClicked();
                    }
                }
            });
            ((TextView) requestPushButton.findViewById(R.id.requestPushDescription)).setText(ResourceLookup.getStringWithArg(R.string.IBKEY_DEBUG_REQUESTPUSH_DESCRIPTION, "${keyApp}"));
        } else {
            requestPushButton.setVisibility(View.GONE);
        }
        return res;
    }

    /**
     * May run before createView, when resetButton is still null; the field keeps the value for
     * createView to apply.
     */
    public void setResetAllowed(boolean allowed) {
        this.resetAllowed = allowed;
        if (resetButton != null) {
            ViewUtils.setEnabled(resetButton, this.resetAllowed);
        }
    }

    /**
     * Callbacks the host implements; package-private, so only classes in this package can
     * implement it.
     */
    interface IbKeyDebugListener {

        void onVersionClicked();

        void onResetClicked();

        void onRequestPushClicked();
    }
}
