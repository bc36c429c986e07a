/*
 * Edits a decimal order field: typed text is parsed and formatted with a fixed US-symbol
 * DecimalFormat, the plus and minus buttons move the value by step, and the editor action opens a
 * drop-down wheel dialog. The dialog works in integers, so the current value is rounded into an
 * IntWheelValue on the way in and the chosen Integer is widened back to a Double on the way out.
 * The format and step fields are shared by text parsing, formatting and the picker built in
 * createDialog, so changing either one affects all three.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.activity.orderentry.EditableParamItem;
import atws.shared.activity.orderentry.FieldRow;
import atws.shared.activity.orderentry.OrderPage;
import atws.shared.activity.wheeleditor.DecimalWheelDialog.OnValueSelectedListener;
import atws.shared.activity.wheeleditor.NumericWheelEditorDialog.ValueSetListener;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.DoubleWheelPicker;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Editor for decimal order numeric field.
 * 
 */
public class DecimalWheelEditor extends EditableParamItem {
	/**
	 * Fallback used when there is no current value to step from or to seed the wheel with, and the
	 * result for any unparseable text.
	 */
	private static final Double ZERO_VALUE = 0d;

	private final ViewGroup container;
	/**
	 * Configured once in the constructor and also handed to each dialog's picker, so displayed
	 * text and typed text follow the same rules.
	 */
	private DecimalFormat format;
	/**
	 * Increment for stepValue and for the picker; subclasses may replace it through setStep.
	 */
	private Double step = 0.01;

	public DecimalWheelEditor(ViewGroup editorMenu, OrderPage appController, final Activity act, final ArrayList widgets, View fieldContentView, int labelResId, int valueResId, int infoIconResId, int diamondResId, int editButtonResId, int checkButtonResId, FieldRow.Listener rowListener) {
		super(appController, act, widgets, fieldContentView, labelResId, valueResId, infoIconResId, diamondResId, editButtonResId, checkButtonResId, rowListener);

		this.container = editorMenu;
		this.format = new DecimalFormat();
		this.format.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US)); // To avoid situation where we have wheel with comma decimal separator
		// With these settings 1234.5 formats as 1234.50: at least one integer digit, at least two
		// fraction digits and no grouping separator, and digits beyond the format's maximum are
		// cut toward negative infinity rather than rounded.
		this.format.setRoundingMode(RoundingMode.FLOOR);
		this.format.setMinimumIntegerDigits(1);
		this.format.setMinimumFractionDigits(2);
		this.format.setGroupingUsed(false);
		EditText et = getEditText();
		// getEditText() can return null, in which case input configuration is skipped.
		if( et != null) {
			configureInput(et);
		}
	}

	/**
	 * Allows signed decimal input; subclasses can override this to narrow the keyboard.
	 */
	protected void configureInput(EditText et) {
		et.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED
				| InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_CLASS_NUMBER);
	}

	protected boolean isFractionAllowed() {
		return true;
	}

	protected boolean hasSelectedValueInList() {
		return true;
	}

	protected Double getStep() {
		return step;
	}
	
	protected void setStep(Double step) {
		this.step = step;
	}

	@Override
	protected Object parseValue(String text) {
		return parseDouble(text);
	}

	@Override
	public String formatValue(Object value) {
		// Casts to Double, so callers must pass a Double or null; null formats as an empty string.
		return formatDouble( (Double) value);
	}

	@Override
	public void bindModel(Object model) {
	}

	@Override
	public void updateVisibility() {
		super.updateVisibility();
	}

	@Override
	protected Intent createIntent(Activity act) {
		Class<?> wea = ComponentLocator.getScreenRouter().getPriceWheelEditorClass();
		Intent intent = new Intent(act, wea);
		// The same extra key is read by WheelEditorDialog.setupViews, where true hides the market
		// data holder.
		intent.putExtra("atws.activity.wheeleditor.hasMktData", true);
		// getCurrentValue() is unboxed into DoubleWheelValue's double parameter, so it must not be
		// null here.
		DoubleWheelValue value = new DoubleWheelValue(getEmptyValue().getDescription(), 
				ResourceLookup.getString(AppResources.StringRes.WHEEL_CONFIRMATION_ORDER), 
				(Double)getCurrentValue(), step);
		// This key carries a DoubleWheelValue here but an IntWheelValue in onEditorAction, so a
		// reader must expect the type of the path that built the intent.
		intent.putExtra("atws.activity.wheeleditor.intwheelcurvalue", value);
		return intent;
	}

	@Override
	public boolean isValid(Object value) {
		return isValidValue((Double)value);
	}
	
	@Override
	protected void applyText(String text) {
		Double currentValue = (Double) getValue();
		// When no value is set, step is passed in place of the current value.
		setValue(DoubleWheelPicker.parseNumber(text, (currentValue == null) ? step : currentValue, null));
	}
	
	@Override
	protected void stepValue(boolean forward) {
		Double currentValue = (Double) getValue();
		// A missing value is stepped as if it were zero.
		if (currentValue == null) {
			currentValue = ZERO_VALUE;
		}
		double newValue = forward
				? DoubleWheelPicker.add(currentValue, step, isFractionAllowed(), hasSelectedValueInList())
				: DoubleWheelPicker.subtract(currentValue, step, isFractionAllowed(), hasSelectedValueInList());
		setValue(newValue);
	}

	@Override
	protected int getRowIdRes() {
		return AppResources.ViewIds.hidden_focus_requester;
	}

	@Override
	protected void onEditorAction(final Activity activity, final View view) {
	
		// A new dialog is built only while none is attached; otherwise the action does nothing.
		if (getDialog() == null) {
			class RunnableEx implements Runnable {
				private final Dialog mDialog;

				public RunnableEx(Dialog dialog) {
					mDialog = dialog;
				}

				@Override
				public void run() {
					mDialog.show();
				}
			}
			
			// End of the callback chain: dismiss the dialog and store the chosen Double as the
			// field value.
			final OnValueSelectedListener listener = new OnValueSelectedListener() {
				@Override
				public void onValueSelected(DialogInterface dialog, Double value) {
					dialog.dismiss();
					setValue(value);
				}
			};

			Double curValue = (Double) getCurrentValue();

			Intent intent = new Intent();
			IntWheelValue value = buildWheelValue(curValue);
			intent.putExtra("atws.activity.wheeleditor.intwheelcurvalue", value);
			
			// The dialog reports an Integer; it is widened to double, with null kept as null, and
			// forwarded to the listener above, so 13 arrives as 13.0.
			ValueSetListener listenerInt = new ValueSetListener() {
				@Override
				public void onValueSet(DialogInterface dialog, Integer value) {
					dialog.dismiss();
					listener.onValueSelected(dialog, (value != null) ? (double) value : null);
				}
			};
			
			// createDialog builds the picker inside the dialog's constructor, so the picker reads
			// step and format as they are at this moment.
			DecimalWheelDialog dialog = createDialog(activity, intent, listenerInt, container, view);
			RunnableEx runnable = new RunnableEx(dialog);
			// Showing is deferred 110 ms on the window's decor view, while attachDialog below runs
			// at once, so the dialog is attached before it appears.
			activity.getWindow().getDecorView().postDelayed(runnable, 110L);

			attachDialog(dialog);
		}
	}
	
	protected IntWheelValue buildWheelValue(Double curValue) {
		// Math.round rounds half up, so a current value of 12.5 gives 13 and 12.4 gives 12; null
		// becomes 0.
		return new IntWheelValue(null, null, (int) Math.round((curValue == null) ? ZERO_VALUE : curValue), (int) Math.round(step));
	}

	protected DecimalWheelDialog createDialog(Activity activity, Intent intent, ValueSetListener listener, ViewGroup editor, View triggerView) {
		return new DecimalWheelDialog(activity, intent, listener, container, triggerView) {
			@Override
			protected void bindWheelEditor(ViewGroup editor) {
				DoubleWheelPicker w = new DoubleWheelPicker(editor, DecimalWheelEditor.this.step);
				w.setFormat(DecimalWheelEditor.this.format);
				w.setMinValue(0.0);
				w.setMaxValue(Double.MAX_VALUE);
				setWheel(w);
			}
		};
	}

	public String formatDouble(Double value) {
		return (value == null) ? "" : format.format(value);
	}

	protected Double parseDouble(String text) {
		Double result;
		try {
			// DecimalFormat.parse reads the longest valid prefix, so "12.5abc" yields 12.5, while
			// empty text or text with no leading number throws ParseException and yields 0.0.
			result = format.parse(LogUtils.orEmpty(text).trim()).doubleValue();
		} catch (NumberFormatException e) {
			result = ZERO_VALUE;
		} catch (ParseException e) {
			result = ZERO_VALUE;
		}
		return result;
	}

	public boolean isValidValue(Double value) {
		return isValidNumber(value);
	}
}
