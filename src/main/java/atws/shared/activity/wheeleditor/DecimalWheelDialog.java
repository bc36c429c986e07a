/*
 * Concrete wheel drop-down dialog for decimal values; it passes all constructor arguments
 * unchanged to WheelDropDownDialog and declares the callback through which a chosen Double is
 * reported.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.wheeleditor.NumericWheelEditorDialog.ValueSetListener;

/**
 * Decimal value adjuster.
 * 
 */
public class DecimalWheelDialog extends WheelDropDownDialog {
	
	public interface OnValueSelectedListener {
		void onValueSelected(DialogInterface dialog, Double value);
	}

	public DecimalWheelDialog(Activity activity, Intent intent, final ValueSetListener listener, ViewGroup editor, View triggerView) {
		super(activity, intent, listener, editor, triggerView);
	}
}
