/*
 * Wheel editor for integers. The intent's IntWheelValue gives the start value and step, and the
 * range is set only after the base setUpViews has created the wheel. The current value goes into
 * the saved state and is restored on recreation. The result is the wheel's boxed value, and the
 * editor counts as modified when that value differs from the model's.
 */
package atws.activity.wheeleditor;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import atws.shared.activity.wheeleditor.IntWheelValue;
import atws.shared.ui.component.NumericWheelEditor;
import atws.shared.ui.component.WheelPanel;

public class IntegerWheelEditorActivity extends BaseWheelEditorActivity<Integer> {
    private NumericWheelEditor wheel;

    protected void setWheel( NumericWheelEditor wheel ) {
        this.wheel = wheel;
    }

    @Override
    protected WheelPanel<Integer> getWheel() {
        return wheel;
    }

    @Override
    protected void initWheel( ViewGroup wrapView ) {
        wheel = new NumericWheelEditor( wrapView );
    }

    @Override
    protected void setUpViews( Bundle savedInstanceState ) {
        super.setUpViews( savedInstanceState );

        IntWheelValue view = ( IntWheelValue ) getEditorModel();
        // A restored value wins over the model's, so a rotation keeps the user's edit.
        int curValue = savedInstanceState != null ? savedInstanceState.getInt( "atws.activity.wheeleditor.intwheelcurvalue" ) : view.getValue();
        wheel.setRange( curValue, view.getStep() );
    }

    @Override
    protected void onSaveState( Bundle outState ) {
        outState.putInt( "atws.activity.wheeleditor.intwheelcurvalue", wheel.getBoxedValue() );
    }

    @Override
    protected void prepareIntent( Intent intent ) {
        intent.putExtra( "atws.activity.wheeleditor.result", wheel.getBoxedValue() );
    }

    @Override
    protected boolean isModified() {
        // Compared with the original model value, so scrolling back to it counts as unmodified.
        return ( ( IntWheelValue ) getEditorModel() ).getValue() != wheel.getBoxedValue();
    }
}
