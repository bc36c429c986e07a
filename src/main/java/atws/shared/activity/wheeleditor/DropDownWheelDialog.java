/*
 * Decimal wheel dialog whose wheel also offers two fixed text choices, hidden and show all, taken
 * from OrderParamItemNumeric. The wheel is built in bindWheelEditor during the superclass
 * constructor, which also captures the DropDownWheelView; the constructor then applies the
 * options' step, marks the active text and wires both choices to report through the same
 * ValueSetListener as the wheel. Values cross the wheel as ints, rounded from the Doubles that
 * options.parseValue returns.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.activity.orderentry.OrderParamItemNumeric;
import atws.shared.activity.wheeleditor.NumericWheelEditorDialog.ValueSetListener;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.DoubleWheelPicker;
import atws.shared.ui.component.DropDownWheelView;
import atws.shared.ui.component.RangeWheelAdapter;
import atws.shared.ui.component.WheelPanel;
import atws.shared.ui.component.WheelView;

/**
 * Drop down wheel dialog.
 * 
 */
public class DropDownWheelDialog extends DecimalWheelDialog {
	/**
	 * Assigned from createWheel while the superclass constructor runs; because it has no
	 * initializer, that assignment survives the field setup that follows super().
	 */
	private DropDownWheelView dropDownView;
	/**
	 * Set only after the superclass constructor, which has already built the wheel, returns.
	 */
	private final OrderParamItemNumeric options;

	public DropDownWheelDialog(Activity activity,
			Intent intent, final ValueSetListener listener,
			ViewGroup editor,
			final OrderParamItemNumeric options, View triggerView) {
		super(activity, intent, listener, editor, triggerView);
		final DoubleWheelPicker w = (DoubleWheelPicker) getWheelView();

		w.setStep(options.getStep());

		String activeText = LogUtils.orEmpty(options.getDisplayText()).trim();
		if (dropDownView != null) {
			dropDownView.setSelectedText(activeText);
		}
		
		this.options = options;
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				Double newValue = DropDownWheelDialog.this.options.parseValue(text);
				// Math.round turns 2.5 into 3 and -2.5 into -2; a null parse result is reported as
				// null.
				Integer newIntValue = (newValue != null) ? (int) Math.round(newValue) : null;
				listener.onValueSet(DropDownWheelDialog.this, newIntValue);
			}
		};

		final WheelPanel<Integer> wheelView = getWheelView();
		final View hidden = wheelView.findView(AppResources.ViewIds.hidden);
		hidden.setOnClickListener(clickListener);
		final View showAll = wheelView.findView(AppResources.ViewIds.show_all);
		showAll.setOnClickListener(clickListener);

		// At most one of the two choices is highlighted, and only when the trimmed display text
		// matches it exactly.
		if (LogUtils.equalsNullSafe(activeText, OrderParamItemNumeric.hiddenText)) {
			hidden.setBackgroundDrawable(ResourceLookup.getDrawable(AppResources.DrawableRes.oe_drop_down_popup_selection_bg));
		} else if (LogUtils.equalsNullSafe(activeText, OrderParamItemNumeric.showAllText) ) {
			showAll.setBackgroundDrawable(ResourceLookup.getDrawable(AppResources.DrawableRes.oe_drop_down_popup_selection_bg));
		}
	}

	@Override
	protected int getAvailableHeight() {
		// Two item heights less than the superclass allows; with 600 available and 40 per item,
		// the wheel gets 520.
		return super.getAvailableHeight() - getItemHeight() * 2;
	}

	@Override
	protected ViewGroup createContentView(Context context) {
		return (ViewGroup) LayoutInflater.from(context).inflate(AppResources.LayoutIds.wheel_for_display_drop_down_new, null);
	}
	
	@Override
	protected void bindWheelEditor(ViewGroup containerView) {
		// Starts with step 1.0; the constructor then replaces it with options.getStep().
		setWheel(new DoubleWheelPicker(containerView, 1.0) {

			@Override
			protected RangeWheelAdapter[] createCells(final int lo, final int hi, final int value,
													  final int precision, final int length) {
				RangeWheelAdapter[] wheelAdapters = new RangeWheelAdapter[1];
				RangeWheelAdapter adapter = new RangeWheelAdapter(lo, hi, length, precision) {
					@Override
					public int getLabelLength() {
						// Label length is at least that of the longer trimmed show-all or hidden
						// text.
						return Math.max(
								Math.max(
										super.getLabelLength(),
										OrderParamItemNumeric.showAllText.trim().length()
								),
								OrderParamItemNumeric.hiddenText.trim().length());
					}
				};
				wheelAdapters[0] = adapter;
				centerCells(value, wheelAdapters);
				return wheelAdapters;
			}

			@Override
			protected int parseValue(CharSequence text, int vdefault) {
				// Empty text falls back to vdefault, and a null parse result maps to
				// Integer.MAX_VALUE.
				String t = text.toString();
				Double newValue = LogUtils.isNotEmpty(t)
						? DropDownWheelDialog.this.options.parseValue(t)
						: Double.valueOf(vdefault);
				return (newValue != null) ? (int) Math.round(newValue): Integer.MAX_VALUE;
			}

			@Override
			protected WheelView createWheel() {
				WheelView wheel = super.createWheel();
				// Captures the wheel for the constructor's setSelectedText call; the cast requires
				// the created wheel to be a DropDownWheelView.
				DropDownWheelDialog.this.dropDownView = (DropDownWheelView)wheel;
				return wheel;
			}

			@Override
			public void setRange(Integer start, Integer end,
								 int step, int value) {
				super.setRange(start, end, step - 2, value);
			}
		});
	}
}
