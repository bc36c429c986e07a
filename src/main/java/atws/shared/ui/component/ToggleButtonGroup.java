/*
 * Builds a set of mutually exclusive toggle buttons, one per item, spread across one or more
 * containers, and reports taps to a listener. Each button carries its item as its tag. A tap reads
 * the item back from the tag, checks only the matching buttons through select, then notifies the
 * listener. Labels come from a formatter chosen by the runtime class of the first item, while
 * chart types get state icons instead of text.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import atws.shared.AppResources;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.lang.ResourceLookup;
import chart.ChartType;

import java.util.LinkedList;
import java.util.List;

public class ToggleButtonGroup<T> {
    private final LinearLayout.LayoutParams layoutParams;
    private final List<T> items;
    private final SelectionListener<T> listener;
    private final ViewGroup[] groups;
    private final int textSize;
    private final boolean lightTheme;
    /**
     * Raw type so one field can hold any of the typed formatters below; it falls back to toString
     * for item classes that are not recognised.
     */
    private LabelFormatter formatter;
    /**
     * Shared by every button; it reads the item back from the tapped view's tag.
     */
    private final View.OnClickListener clickListener;
    /**
     * Treats the item as a string resource id and looks up its text.
     */
    private static final LabelFormatter<Integer> intFormatter = new LabelFormatter<Integer>() {
        @Override
        public String format(Integer value) {
            return ResourceLookup.getString(value);
        }
    };

    private static final LabelFormatter<String> stringFormatter = new LabelFormatter<String>() {
        @Override
        public String format(String value) {
            return value;
        }
    };

    private static final LabelFormatter<ChartType> chartTypeFormatter = new LabelFormatter<ChartType>() {
        @Override
        public String format(ChartType value) {
            return value.getLabel();
        }
    };

    private static final LabelFormatter<ChartSettingsDialog.BarSizeItem> seriesFormatter = new LabelFormatter<ChartSettingsDialog.BarSizeItem>() {
        @Override
        public String format(ChartSettingsDialog.BarSizeItem value) {
            return value.getDisplayText();
        }
    };

    private static final LabelFormatter<ChartSettingsDialog.ChartPeriodItem> studyFormatter = new LabelFormatter<ChartSettingsDialog.ChartPeriodItem>() {
        @Override
        public String format(ChartSettingsDialog.ChartPeriodItem value) {
            return value.getDisplayText();
        }
    };

    private static final LabelFormatter<Object> objectFormatter = new LabelFormatter<Object>() {
        @Override
        public String format(Object value) {
            return value.toString();
        }
    };

    /**
     * Single-container form; delegates with a one-element container array.
     */
    public ToggleButtonGroup(final SelectionListener<T> listener, final int textSize, final ViewGroup group,
                             final boolean lightTheme, final T... items) {
        this(listener, textSize, new ViewGroup[]{group}, lightTheme, items);
    }

    public ToggleButtonGroup(final SelectionListener<T> listener, final int textSize, final ViewGroup[] groups,
                             final boolean lightTheme, final T... items) {
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        this.items = new LinkedList<>();
        formatter = objectFormatter;
        // Refers to the listener through the outer instance, so the field is only read at click
        // time, after it has been assigned below.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                T item = (T) view.getTag();
                // The checked state is updated before the listener runs, so the listener already
                // sees the new selection on screen.
                select(item);
                ToggleButtonGroup.this.listener.onSelected(item);
            }
        };
        this.listener = listener;
        this.groups = groups;
        this.textSize = textSize;
        this.lightTheme = lightTheme;

        // Only the first item is inspected, so every item must be of that class for the chosen
        // formatter to apply.
        if (items != null && items.length > 0) {
            if (items[0] instanceof Integer) {
                formatter = intFormatter;
            } else if (items[0] instanceof String) {
                formatter = stringFormatter;
            } else if (items[0] instanceof ChartType) {
                formatter = chartTypeFormatter;
            } else if (items[0] instanceof ChartSettingsDialog.BarSizeItem) {
                formatter = seriesFormatter;
            } else if (items[0] instanceof ChartSettingsDialog.ChartPeriodItem) {
                formatter = studyFormatter;
            }
        }

        // The listener must be non-null and supply a context before any button is inflated.
        LayoutInflater inflater = LayoutInflater.from(this.listener.getContext());
        // Example: 5 items over 2 containers give 3 per container, so items 0 to 2 fill the first
        // and items 3 to 4 the second. 2 items over 3 containers give 1 each and leave the third
        // empty.
        int buttonsPerGroup = (int) Math.ceil((double) items.length / this.groups.length);

        // buttons are spread evenly over the groups, filling one group after another
        int buttonGroupIndex = 0;
        for (int i = 0; i < items.length; i++) {
            // Moves to the next container once the current one holds buttonsPerGroup buttons.
            if (i >= (buttonGroupIndex + 1) * buttonsPerGroup) {
                buttonGroupIndex++;
            }
            ToggleButton button = createButton(inflater, items[i]);
            this.items.add(items[i]);
            this.groups[buttonGroupIndex].addView(button, layoutParams);
        }
    }

    /**
     * Checks every button whose item equals n and unchecks the rest, searching each container by
     * tag. n must be non-null, and a value not in the group leaves all buttons unchecked.
     */
    @SuppressWarnings("unchecked")
    public void select(final T n) {
        for (Object item : items) {
            for (ViewGroup group : groups) {
                ToggleButton btn = (ToggleButton) group.findViewWithTag(item);
                if (btn != null) {
                    btn.setChecked(n.equals(item));
                }
            }
        }
    }

    /**
     * Supplies the context used to inflate the buttons and receives the item of each tapped
     * button.
     */
    public interface SelectionListener<T> {
        void onSelected(T n);

        Context getContext();
    }

    /**
     * Inflates one toggle button for n. Line, bar and candle chart types get a checked and
     * unchecked icon above an empty label. Other chart types keep the inflated look without text,
     * and every other item gets the formatted label for both states.
     */
    @SuppressWarnings("unchecked")
    private ToggleButton createButton(LayoutInflater inflater, T n) {
        ToggleButton button = ((ToggleButton) inflater.inflate(AppResources.LayoutIds.toggle_button, null));
        if (formatter == chartTypeFormatter) {
            String name = ((ChartType) n).getName();
            StateListDrawable drawable = null;
            if (name.equals(ChartType.LINE.getName())) {
                drawable = buildStateDrawable(lightTheme ? AppResources.DrawableRes.line_chart_white :
                        AppResources.DrawableRes.line_chart_black, AppResources.DrawableRes.line_chart_gray);
            } else if (name.equals(ChartType.BAR.getName())) {
                drawable = buildStateDrawable(lightTheme ? AppResources.DrawableRes.bar_chart_white :
                        AppResources.DrawableRes.bar_chart_black, AppResources.DrawableRes.bar_chart_gray);
            } else if (name.equals(ChartType.CANDLE.getName())) {
                drawable = buildStateDrawable(lightTheme ? AppResources.DrawableRes.candle_chart_white :
                        AppResources.DrawableRes.candle_chart_black, AppResources.DrawableRes.candle_chart_gray);
            }
            if (drawable != null) {
                // Background, text and padding are cleared so only the state icon is visible.
                button.setBackgroundDrawable(null);
                button.setTextSize(0f);
                button.setTextOn("");
                button.setTextOff("");
                button.setPadding(0, 0, 0, 0);
                button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
        } else {
            // A size of zero or less keeps the text size from the inflated layout.
            if (textSize > 0) {
                button.setTextSize(textSize);
            }
            button.setTextOn(formatter.format(n));
            button.setTextOff(formatter.format(n));
        }
        // The tag links the button to its item for both the click handler and select.
        button.setTag(n);
        button.setOnClickListener(clickListener);
        return button;
    }

    /**
     * The checked state is added first because a state list uses the first entry that matches; the
     * empty state set matches everything, so it must come last as the fallback.
     */
    private StateListDrawable buildStateDrawable(int stateChecked, int stateInitial) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked}, ResourceLookup.getDrawable(stateChecked));
        drawable.addState(new int[]{}, ResourceLookup.getDrawable(stateInitial));
        return drawable;
    }

    private interface LabelFormatter<T> {
        String format(T value);
    }
}
