/*
 * Controls which one of three title views is visible in an app bar: the side spinner, the plain
 * label or the description. It also controls whether the contract details container shows. An
 * offset listener sets atTop for any non-zero bar offset; that listener, setExpanded and
 * setSpinnerEnabled each recompute visibility. When atTop is set the description shows and the
 * container shows only if the header is also expanded; otherwise the spinner shows, or the label
 * when the spinner is disabled.
 */
package atws.activity.orders;

import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.shared.util.ViewUtils;

import pricing.OrderSide;

public class TitleHeader {

    private final View container;

    private final View spinner;

    private final TextView label;

    private final TextView description;

    private final int spinnerId = R.id.title_spinner;

    private final int labelId = R.id.title_label;

    private final int descriptionId = R.id.title_description;

    private boolean spinnerEnabled = true;

    private boolean atTop;

    private boolean expanded;

    /**
     * Holds the bare description from setDescription, not the label text from setTitle; getTitle
     * and getDescription both return it.
     */
    private CharSequence title = "";

    public CharSequence getTitle() {
        return this.title;
    }

    TitleHeader(FrameLayout parent, AppBarLayout bar, View contractDetails) {
        container = contractDetails;
        // Hidden until updateTitleVisibility finds atTop and expanded both true.
        container.setVisibility(View.GONE);
        spinner = parent.findViewById(R.id.title_spinner);
        label = (TextView) parent.findViewById(R.id.title_label);
        description = (TextView) parent.findViewById(R.id.title_description);
        bar.addOnOffsetChangedListener(new OffsetListener());
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        updateTitleVisibility();
    }

    private void showTitleView(int viewId) {
        // All three views are hidden first so at most one ends visible; an id that matches no case
        // leaves all three hidden.
        spinner.setVisibility(View.GONE);
        label.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
        switch(viewId) {
            case R.id.title_spinner:
                spinner.setVisibility(View.VISIBLE);
                break;
            case R.id.title_label:
                label.setVisibility(View.VISIBLE);
                break;
            case R.id.title_description:
                description.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void updateTitleVisibility() {
        if (atTop) {
            showTitleView(descriptionId);
        } else {
            if (spinnerEnabled) {
                showTitleView(spinnerId);
            } else {
                showTitleView(labelId);
            }
        }
        ViewUtils.setVisibleIf(container, atTop && expanded);
    }

    /**
     * Changes only the label view; the title field and getTitle are untouched.
     */
    public void setTitle(CharSequence title) {
        if (label != null) {
            this.label.setText(title);
        }
    }

    public void setDescription(CharSequence descr, char side) {
        this.title = descr;
        if (this.description != null) {
            String sideDescription = OrderSide.fromCode(side).getLabel();
            // The side label gets a trailing space only when it is not empty. For example, label
            // "L" and description "D" give "L D", while an empty label gives just "D".
            if (!LogUtils.isEmptyText(sideDescription)) {
                sideDescription += " ";
            }
            this.description.setText(TextUtils.concat(sideDescription, descr));
        }
    }

    /**
     * The bare description last set, without the side label.
     */
    public CharSequence getDescription() {
        return title;
    }

    /**
     * A compact layout shows the plain label instead of the side spinner.
     */
    public void setCompact(boolean compact) {
        setSpinnerEnabled(!compact);
    }

    public void setSpinnerEnabled(boolean spinnerEnabled) {
        this.spinnerEnabled = spinnerEnabled;
        updateTitleVisibility();
    }

    private class OffsetListener implements AppBarLayout.OnOffsetChangedListener {
        /**
         * Starting at -1 makes the first callback update the views at any other offset, including
         * 0; repeated equal offsets are ignored.
         */
        private int lastOffset = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (verticalOffset != lastOffset) {
                lastOffset = verticalOffset;
                // atTop is true for any non-zero offset, and the views are recomputed on each
                // change.
                atTop = verticalOffset != 0;
                updateTitleVisibility();
            }
        }
    }
}
