/*
 * Builds a custom title bar for an activity window and fills it with the activity title and, when
 * called for, the market data mode. The private constructor installs the title layout, looks up
 * the label and right-hand text views, then calls updateMode and setTitle. updateMode decides
 * whether the mode is shown and which mode it is; applyMode writes it to the right-hand view. The
 * two share currentMode and modeVisible. For activities that implement Marker it also hides the
 * vertical menu icon when no menu items are provided, and adds or hides a left navigation button
 * depending on GatedRefreshable.isEnabled.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.i18n.AppStrings;

import atws.shared.AppResources;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import pricing.MarketDataAvailability;
import pricing.TradingControl;

@Deprecated
public class WindowHeader {

    /**
     * Last mode written to the right-hand view; applyMode compares against it so an unchanged mode
     * is not written again.
     */
    private MarketDataAvailability currentMode;
    /**
     * Set by updateMode; while false, applyMode writes nothing.
     */
    private boolean modeVisible;
    /**
     * Null when the installed layout has no TextView with the label id; setLabelText checks for
     * this.
     */
    private final TextView labelTextView;
    private final TextView rightTextView;

    /**
     * Subclasses may return a different layout; returning -1 leaves the window's title layout
     * untouched.
     */
    protected int getLayoutId() {
        return AppResources.LayoutIds.window_header_layout;
    }

    private int getLabelId() {
        return AppResources.ViewIds.header_label;
    }

    public WindowHeader(Activity activity) {
        this(activity, false, null);
    }

    public WindowHeader(Activity activity, boolean isModeOn, MarketDataAvailability mode) {
        this(activity, activity.getWindow(), isModeOn, mode);
    }

    /**
     * The layout is installed first so that the findViewById calls below can see the header views.
     */
    private WindowHeader(Activity activity, Window window, boolean isModeOn, MarketDataAvailability mode) {
        int layoutId = getLayoutId();
        if (layoutId != -1) {
            window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, layoutId);
        }
        View vv = window.findViewById(AppResources.ViewIds.header_to_right_of_label);
        rightTextView = (TextView) (vv instanceof TextView ? vv : null);

        View lb = window.findViewById(getLabelId());
        if (lb instanceof TextView) {
            labelTextView = ((TextView) lb);
            labelTextView.setTypeface(labelTextView.getTypeface(), Typeface.BOLD);
        } else {
            labelTextView = null;
        }

        updateMode(isModeOn, mode);
        if (activity != null) {
            setTitle(activity.getTitle());
            if (activity instanceof Marker) {
                if (!(activity instanceof MenuItemsProvider)) {
                    View verticalMenu = activity.findViewById(AppResources.ViewIds.vertical_ellipsis_icon_id);
                    if (verticalMenu != null) {
                        verticalMenu.setVisibility(View.GONE);
                    }
                }

                // Activities that do not implement GatedRefreshable count as enabled and get the
                // left button.
                boolean isEnabled = true;
                if (activity instanceof GatedRefreshable) {
                    isEnabled = ((GatedRefreshable) activity).isEnabled();
                }

                View windowHeaderLayout = window.findViewById(AppResources.ViewIds.window_header_layout);
                // Without the header layout group the left-button handling is skipped, but the
                // title and mode are already set.
                if (windowHeaderLayout == null || !(windowHeaderLayout instanceof ViewGroup)) {
                    return;
                }
                ViewGroup windowHeader = (ViewGroup) windowHeaderLayout;
                View headerLeft = windowHeader.findViewById(AppResources.ViewIds.header_left);
                if (isEnabled) {
                    // The button is inflated only when it is not already present in the header, so
                    // it is never added twice.
                    if (headerLeft == null) {
                        LayoutInflater
                                .from(window
                                        .getContext())
                                .inflate(AppResources.LayoutIds.navigation_menu_header_button_left, windowHeader);
                        windowHeader.setPadding(ResourceLookup.getDimensionPixels(AppResources.DimenRes.component_gap), 0, 0, 0);
                    }
                } else {
                    if (headerLeft != null) {
                        headerLeft.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Runs only in release builds, and only when the session has a header logo bitmap and the id
     * resolves to an ImageView.
     */
    public static void setLogoImage(Window window, int logoImageId) {
        if (TradingControl.isReleaseBuild()) {
            View logoView = window.findViewById(logoImageId);
            if (logoView != null && logoView instanceof ImageView && ComponentLocator.session().getHeaderLogo() != null) {
                ((ImageView) logoView).setImageBitmap(ComponentLocator.session().getHeaderLogo());
            }
        }
    }

    /**
     * Example: if the session is overridable and mode is frozenCode, the service mode is shown; if
     * it is not overridable, isModeOn is true and the service mode is not MARKET_DATA_SUBSCRIBED,
     * the service mode is shown as well.
     */
    private void updateMode(boolean isModeOn, final MarketDataAvailability mode) {
        MarketDataAvailability serviceMode = ComponentLocator.session().getMarketDataMode();
        // The mode is visible when the session allows overriding and a mode was passed, or when
        // the caller asked for it and the service is not on subscribed data.
        modeVisible = (ComponentLocator.session().isModeOverridable() && mode != null) || (isModeOn && serviceMode != MarketDataAvailability.MARKET_DATA_SUBSCRIBED);
        if (modeVisible) {
            MarketDataAvailability toSetMode;
            if (ComponentLocator.session().isModeOverridable()) {
                if (mode == null || mode == MarketDataAvailability.frozenCode || mode == MarketDataAvailability.notSubscribedCode) {
                    toSetMode = serviceMode;
                } else {
                    toSetMode = mode;
                }
            } else {
                toSetMode = serviceMode;
            }
            applyMode(toSetMode);
        }
    }

    private void applyMode(MarketDataAvailability mode) {
        if (rightTextView != null && mode != currentMode && modeVisible) {
            currentMode = mode;
            rightTextView.setText(currentMode.getDescription());
            rightTextView.setTextColor(ViewUtils.getModeColor(currentMode));
        }
    }

    /**
     * In release builds tokens in the title are replaced with a fixed product name; a null title
     * skips the replacement and clears the label.
     */
    public void setTitle(CharSequence title) {
        if (TradingControl.isReleaseBuild() && title != null) {
            setLabelText(AppStrings.replaceTokens(title.toString(), new String[]{"Acme Desk"}));
        } else {
            setLabelText(title);
        }
    }

    private void setLabelText(CharSequence text) {
        if (labelTextView != null) {
            labelTextView.setText(text);
        }
    }
}
