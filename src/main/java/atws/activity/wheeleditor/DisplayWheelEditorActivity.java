/*
 * Integer editor that swaps in an IntegerWheelPicker and returns its value, turning
 * Integer.MIN_VALUE into a null result extra.
 */
package atws.activity.wheeleditor;

import android.content.Intent;
import android.view.ViewGroup;

import atws.shared.ui.component.IntegerWheelPicker;

public class DisplayWheelEditorActivity extends IntegerWheelEditorActivity {

    @Override
    protected void initWheel( ViewGroup wrapView ) {
        // The wheel field is private in the parent, so it is set through setWheel.
        setWheel( new IntegerWheelPicker( wrapView ) );
    }

    @Override
    protected void prepareIntent( Intent intent ) {
        Integer value = getWheel().getValue();
        intent.putExtra( "atws.activity.wheeleditor.result", value == Integer.MIN_VALUE ? null : value );
    }
}
