/*
 * Inflates a test layout and gives each of its five buttons a listener that builds a new
 * HighlightTooltip on every click and asks the hosting BaseActivity to show it against the clicked
 * view. Every tooltip uses the watchlist library title and watchlist tooltip message from
 * ResourceLookup, a rectangular highlight, TooltipType.DUMMY and false as its last argument. The
 * gravity passed for each button is what decides where the tooltip lands relative to the button.
 * toString supplies the page's label.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseRootFragment;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.ui.tooltip.HighlightTooltip;
import atws.ui.tooltip.TooltipType;

/**
 * Debug screen where each button shows the same watchlist tooltip anchored to the clicked view.
 * Only the gravity changes between buttons.
 */
public class TooltipTestFragment extends BaseRootFragment {

    @Override
    public String toString() {
        // Fixed label of this page.
        return "Tooltips";
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the returned view is attached by the
        // caller.
        View view = inflater.inflate(R.layout.test2, container, false);
        // LEFT | TOP places the tooltip below the button, aligned to the left. The names pair TOP
        // with "below" and BOTTOM with "above", so the vertical flag names the side of the tooltip
        // that faces the anchor.
        view.findViewById(R.id.leftBelowButton).setOnClickListener(new View.OnClickListener() {
            // The cast in each listener requires the hosting activity to be a BaseActivity, which
            // shows the tooltip anchored to the clicked view v.
            @Override
            public void onClick(View v) {
                // Built on each click, so every click shows its own tooltip instance with the
                // activity as its context.
                HighlightTooltip tooltip = new HighlightTooltip(getActivity(),
                        ResourceLookup.getString(R.string.WATCHLIST_LIBRARY),
                        ResourceLookup.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.LEFT | Gravity.TOP, HighlightTooltip.HighlightShape.RECTANGULAR,
                        TooltipType.DUMMY,
                        false);
                ( (BaseActivity) getActivity() ).showTooltip(tooltip, v);
            }
        });
        // LEFT | BOTTOM gives a left-aligned tooltip above the button.
        view.findViewById(R.id.leftAboveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HighlightTooltip tooltip = new HighlightTooltip(getActivity(),
                        ResourceLookup.getString(R.string.WATCHLIST_LIBRARY),
                        ResourceLookup.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.LEFT | Gravity.BOTTOM, HighlightTooltip.HighlightShape.RECTANGULAR,
                        TooltipType.DUMMY,
                        false);
                ( (BaseActivity) getActivity() ).showTooltip(tooltip, v);
            }
        });
        // CENTER_HORIZONTAL | BOTTOM centres the tooltip over the button and places it above.
        view.findViewById(R.id.centerAboveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HighlightTooltip tooltip = new HighlightTooltip(getActivity(),
                        ResourceLookup.getString(R.string.WATCHLIST_LIBRARY),
                        ResourceLookup.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, HighlightTooltip.HighlightShape.RECTANGULAR,
                        TooltipType.DUMMY,
                        false);
                ( (BaseActivity) getActivity() ).showTooltip(tooltip, v);
            }
        });
        // CENTER_HORIZONTAL | TOP centres the tooltip under the button.
        view.findViewById(R.id.centerBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                HighlightTooltip tooltip = new HighlightTooltip(getActivity(),
                        ResourceLookup.getString(R.string.WATCHLIST_LIBRARY),
                        ResourceLookup.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.CENTER_HORIZONTAL | Gravity.TOP, HighlightTooltip.HighlightShape.RECTANGULAR,
                        TooltipType.DUMMY,
                        false);
                ( (BaseActivity) getActivity() ).showTooltip(tooltip, v);
            }
        });
        // RIGHT | TOP mirrors the first button on the right-hand side.
        view.findViewById(R.id.rightBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HighlightTooltip tooltip = new HighlightTooltip(getActivity(),
                        ResourceLookup.getString(R.string.WATCHLIST_LIBRARY),
                        ResourceLookup.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.RIGHT | Gravity.TOP, HighlightTooltip.HighlightShape.RECTANGULAR,
                        TooltipType.DUMMY,
                        false);
                ( (BaseActivity) getActivity() ).showTooltip(tooltip, v);
            }
        });
        // The inflated root carries all five listeners.
        return view;
    }
}
