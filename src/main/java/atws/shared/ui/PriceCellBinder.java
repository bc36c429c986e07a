/*
 * Writes a MarketRecord's values into up to three text views of a price cell and styles the
 * primary view by a numeric state. Subclasses supply the views by overriding the view getters;
 * bindAll and bindStateAndSign skip any getter left returning null. bindAndRecordState runs the
 * text binding, then the state and sign colouring, and only then stores the state. This order
 * matters because applyState compares against the previously stored state to save the primary
 * view's colours and background when entering states 1, 5 or 6, and to restore them when leaving.
 */
package atws.shared.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.util.ViewUtils;
import pricing.MarketRecord;

public abstract class PriceCellBinder {
    private final int m_whiteColor = Color.WHITE;
    private final int m_redBackgroundColor = Color.RED;
    private final int m_positiveColor;
    private final int m_negativeColor;
    private final int m_delayedBackgroundColor;
    private final int m_secondaryTextColor;
    private ColorStateList m_savedTextColors;
    private Drawable m_savedBackground;
    /**
     * -1 is not a highlight state, so the first highlight always saves the original look.
     */
    private int m_lastState = -1;

    public PriceCellBinder(View view) {
        m_positiveColor = ViewUtils.resolveColor(view.getContext(), R.color.positive_green_100);
        m_negativeColor = ViewUtils.resolveColor(view.getContext(), R.color.negative_red_100);
        m_delayedBackgroundColor = ViewUtils.resolveColor(view.getContext(), R.color.delayed_bg);
        m_secondaryTextColor = ViewUtils.resolveColor(view.getContext(), R.color.secondary_text);
    }

    protected TextView primaryTextView() {
        return null;
    }

    /**
     * Needs primaryTextView overridden; bindAll checks for that before reaching here.
     */
    protected void setPrimaryText(CharSequence text) {
        primaryTextView().setText(text);
    }

    protected TextView secondaryTextView() {
        return null;
    }

    protected void setSecondaryText(CharSequence text) {
        secondaryTextView().setText(text);
    }

    protected TextView tertiaryTextView() {
        return null;
    }

    protected void setTertiaryText(CharSequence text) {
        tertiaryTextView().setText(text);
    }

    /**
     * Null text becomes an empty string instead of being passed to ViewUtils.formatValue.
     */
    private String formatText(int state, String text) {
        String formatted = "";
        if (text != null) {
            formatted = ViewUtils.formatValue(state, text);
        }
        return formatted;
    }

    /**
     * Prefixes values that start with a digit: "1.5%" becomes "+1.5%", while "-1.5%", empty text
     * and null come back unchanged.
     */
    protected String withPlusSign(String str) {
        if (str != null && !str.isEmpty() && Character.isDigit(str.charAt(0))) {
            return "+" + str;
        } else {
            return str;
        }
    }

    protected void setPrimaryTextIfChanged(CharSequence text, boolean force) {
        if (force ||
                !primaryTextView().getText().equals(text)) {
            setPrimaryText(text);
        }
    }

    protected void bindPrimary(MarketRecord marketRecord, int state) {
        String last = formatText(state, marketRecord.getDisplayValue());
        // Compares the plain formatted value; on a change, the provider code is added and the text
        // is set unconditionally.
        if (!primaryTextView().getText().equals(last)) {
            CharSequence str = ViewUtils.withProviderCode(last, marketRecord.getProviderCode());
            setPrimaryTextIfChanged(str, true);
        }
    }

    protected void bindSecondaryAndTertiary(MarketRecord marketRecord) {
        String secondary = marketRecord.getSourceName();
        if (!secondaryTextView().getText().equals(secondary)) {
            CharSequence str = ViewUtils.withProviderCode(secondary, marketRecord.getProviderCode());
            setSecondaryText(str);
        }

        // The plus sign is added before the comparison, so an unchanged value does not reset the
        // text.
        String tertiary = withPlusSign(marketRecord.getChangePercent());
        if (!tertiaryTextView().getText().equals(tertiary)) {
            setTertiaryText(tertiary);
        }
    }

    private boolean isHighlightState(int state) {
        return state == 1 ||
                state == 6 ||
                state == 5;
    }

    /**
     * Does nothing unless the state differs from the one recorded by the last bindAndRecordState.
     * For states 0, 1, 5, then 0: entering 1 saves the normal colours and background, 5 paints
     * white on red, and the final 0 restores the saved pair. Moving between 1, 5 and 6 keeps the
     * look first saved.
     */
    protected void applyState(int state) {
        if (m_lastState != state) {
            TextView tv = primaryTextView();
            if (isHighlightState(m_lastState) && !isHighlightState(state)) {
                tv.setTextColor(m_savedTextColors);
                tv.setBackground(m_savedBackground);
            } else {
                if (!isHighlightState(m_lastState) && isHighlightState(state)) {
                    m_savedTextColors = tv.getTextColors();
                    m_savedBackground = tv.getBackground();
                }
                if (state == 1) {
                    // State 1 keeps the saved text colours and changes only the background.
                    tv.setTextColor(m_savedTextColors);
                    tv.setBackground(new ColorDrawable(m_delayedBackgroundColor));
                } else if (state == 5) {
                    tv.setTextColor(m_whiteColor);
                    tv.setBackground(new ColorDrawable(m_redBackgroundColor));
                } else if (state == 6) {
                    tv.setTextColor(m_secondaryTextColor);
                    // State 6 greys the text but keeps the saved background.
                    tv.setBackground(m_savedBackground);
                }
            }
        }
    }

    protected void setTextColorForAll(int color) {
        secondaryTextView().setTextColor(color);
        tertiaryTextView().setTextColor(color);
    }

    protected void bindSignColor(MarketRecord marketRecord) {
        // The sign is read from the source name, and the secondary and tertiary views both take
        // its colour.
        setTextColorForAll(ViewUtils.isNegativeText(marketRecord.getSourceName()) ? m_negativeColor : m_positiveColor);
    }

    protected void bindAll(MarketRecord record, int state) {
        if (primaryTextView() != null) {
            bindPrimary(record, state);
        }
        if (secondaryTextView() != null && tertiaryTextView() != null) {
            bindSecondaryAndTertiary(record);
        }
    }

    protected void bindStateAndSign(MarketRecord record, int state) {
        if (primaryTextView() != null) {
            applyState(state);
        }
        if (secondaryTextView() != null && tertiaryTextView() != null) {
            bindSignColor(record);
        }
    }

    public void onStateChanged(MarketRecord record) {
        // ViewUtils.stateFor derives the state from the record and its status.
        int state = ViewUtils.stateFor(record, record.getStatus(), false);
        bindAndRecordState(record, state);
    }

    public void bindAndRecordState(MarketRecord record, int state) {
        bindAll(record, state);
        bindStateAndSign(record, state);
        m_lastState = state;
    }
}
