/*
 * Maps a SeekBar's integer progress to a float value, progress*step + min, and shows that value,
 * formatted, in a TextView. Touches on the text view and on an optional spacer view are copied to
 * the seek bar, so those views drag it too. setMinMaxStep resets progress to zero, so values are
 * set after the range. The text is redrawn on every progress change, but the listener hears only
 * changes made by the user. ReversedSeekBarAdapter shows the negation of the same value.
 */
package atws.shared.ui.component;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.LogUtils;
import atws.shared.AppResources;
import mta.MtaDefaults;

import java.text.NumberFormat;

public class SeekBarSlider implements SeekBar.OnSeekBarChangeListener {

    protected float min = 0;
    protected float max = 10;
    protected float step = 1;
    protected final SeekBar seekBar;

    private String suffix;
    private String prefix;
    private final TextView valueView;
    private NumberFormat numberFormat;

    private final boolean showSign;
    private SliderListener listener;

    public SeekBarSlider(final View parent, final SliderListener listener) {
        this(parent, false, listener);
    }

    public SeekBarSlider(final View parent, final boolean showSign, final SliderListener listener) {
        this(parent, AppResources.ViewIds.seek_bar, AppResources.ViewIds.seek_bar_value, showSign, listener, AppResources.ViewIds.space);
    }

    /**
     * A space id of -1 means there is no spacer view to forward touches from.
     */
    public SeekBarSlider(final View parent, final int seekBarId, final int valueId, final boolean showSign, final SliderListener listener, final int space) {
        seekBar = (SeekBar) parent.findViewById(seekBarId);
        valueView = (TextView) parent.findViewById(valueId);
        seekBar.setOnSeekBarChangeListener(this);
        this.showSign = showSign;
        this.listener = listener;

        updateRange();

        Drawable thumb = seekBar.getContext().getResources().getDrawable(AppResources.DrawableRes.seek_thumb);
        thumb.setBounds(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());
        seekBar.setThumbOffset(thumb.getIntrinsicWidth() / 4);
        seekBar.setSecondaryProgress(0);

        View.OnTouchListener changeWrapper = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A copy of the event is sent to the seek bar with the touched view's coordinates
                // unchanged; its result decides whether the touch is consumed.
                MotionEvent convertedEvent = MotionEvent.obtain(event);
                return seekBar.dispatchTouchEvent(convertedEvent);
            }
        };
        valueView.setOnTouchListener(changeWrapper);
        if (space != -1) {
            parent.findViewById(space).setOnTouchListener(changeWrapper);
        }
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }


    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls also arrive here and update the text, but they do not
        // notify the listener.
        updateText();
        if (fromUser && listener != null) {
            listener.onValueChanged();
        }
    }

    /**
     * Until this is called, updateText rounds to an integer, so 2.5 shows as "3". With 2 decimals,
     * 1.5 shows as "1.5", because the minimum fraction digits are 0.
     */
    public void setMaxFractionDigits(int decimals) {
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(decimals);
        numberFormat.setMinimumFractionDigits(0);
    }

    public void updateRange() {
        // If the value lies outside [min, max], the bound is stretched to it and setMinMaxStep
        // runs again, which also puts progress back to 0. The text is refreshed in either case.
        boolean change = false;
        float progress = getProgressValue();
        if (progress < min) {
            min = progress;
            change = true;
        }
        if (progress > max) {
            max = progress;
            change = true;
        }

        if (change) {
            setMinMaxStep(min, max, step);
        }

        updateText();
    }


    protected void updateText() {
        float progressPlusMin = getValue();
        // The number is formatted without its sign, and the sign is then put in front of the
        // prefix. Example: -2.5 with prefix "$" and suffix "%" shows "-$2.5%". With showSign, 2.5
        // shows "+$2.5%". Zero never gets a sign.
        progressPlusMin = Math.abs(progressPlusMin);

        String text;
        if (numberFormat == null) {
            text = Integer.toString(Math.round(progressPlusMin));
        } else {
            text = numberFormat.format(progressPlusMin);
        }
        if (LogUtils.isNotEmpty((CharSequence) prefix)) {
            text = prefix + text;
        }
        if (LogUtils.isNotEmpty((CharSequence) suffix)) {
            text = text + suffix;
        }
        if (getValue() < 0) {
            text = "-" + text;
        } else if (getValue() > 0 && showSign) {
            text = "+" + text;
        }

        valueView.setText(text);
    }

    public float getValue() {
        return getProgressValue();
    }

    protected float getProgressValue() {
        return (seekBar.getProgress() * step) + min;
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    /**
     * A value out of range is only logged, and it is still applied.
     */
    public void setValue(float progress) {
        if (progress < min || progress > max) {
            LogUtils.logFailure("SeekBarAdapter progress=" + progress + ", is out of min-max range [" + min + "-" + max + "]");
        }
        progress = (progress - min) / step;
        // The cast truncates: with min 0.5 and step 0.5, the value 1.3 gives 1.6 and then progress
        // 1, which reads back as 1.0.
        seekBar.setProgress((int) progress);
    }


    public void setMinMaxStep(float min, float max, float step) {
        // An inconsistent range is only logged; the values below are stored anyway.
        if (min > max && min + step > max && min > max - step) {
            LogUtils.logFailure("SeekBarAdapter setMinMaxStep inconsistent: min=" + min + ", max=" + max + ", step=" + step);
        }

        this.min = min;
        this.max = max;
        this.step = step;
        seekBar.setProgress(0);
        // The bar's maximum progress is the truncated number of steps: (10 - 0.5) / 0.5 = 19.
        seekBar.setMax((int) ((max - min) / step));
    }

    public void setRange(MtaDefaults.Range range) {
        setMinMaxStep(range.getMin(), range.getMax(), range.getStep());
    }

    public void applySettings(MtaDefaults.Range range) {
        setRange(range);
    }

    /**
     * Moves the slider to the value and shows it.
     */
    public void applyValue(float value) {
        setValue(value);
        // updateText is called directly so the text does not depend on onProgressChanged firing.
        updateText();
    }

    /**
     * Widens the range to the current value and shows it.
     */
    public void refresh() {
        updateRange();
    }

    /**
     * Listener of user moves; null stops the notifications.
     */
    public void setListener(SliderListener listener) {
        this.listener = listener;
    }

    /**
     * The underlying bar keeps positive min, max and step and only the public value is negated.
     * With min 0.5, step 0.5 and progress 4, getValue returns -2.5, and updateText shows "-2.5".
     */
    public static class ReversedSeekBarAdapter extends SeekBarSlider {

        public ReversedSeekBarAdapter(View parent, int seekBarId, int valueId, boolean showSign, final SliderListener listener, final int space) {
            super(parent, seekBarId, valueId, showSign, listener, space);
        }

        @Override
        public float getValue() {
            return -super.getValue();
        }

        @Override
        public void setValue(float value) {
            super.setValue(-value);
        }
    }

    public static interface SliderListener {

        /**
         * The listener gets no arguments, so it reads the new value back from the slider.
         */
        void onValueChanged();
    }
}
