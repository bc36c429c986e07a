/*
 * Wheel editor for prices, driven by the intent's WheelCurveValue. The wheel starts at the curve
 * maximum, or at the saved value after recreation. The curve settings, curve minimum and three
 * intent flags go to PriceWheelInput.setRange. Both the result and the saved state come from
 * getPriceValue, and the editor counts as modified when that value differs from the curve maximum.
 */
package atws.activity.wheeleditor;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import atws.shared.activity.wheeleditor.WheelCurveValue;
import atws.shared.ui.component.PriceWheelInput;
import atws.shared.ui.component.WheelPanel;

public class PriceWheelEditorActivity extends BaseWheelEditorActivity<Double> {
    private PriceWheelInput wheel;

    @Override
    protected WheelPanel<Double> getWheel() {
        return wheel;
    }

    @Override
    protected void initWheel( ViewGroup wrapView ) {
        wheel = new PriceWheelInput( wrapView );
    }

    @Override
    protected void setUpViews( Bundle savedInstanceState ) {
        super.setUpViews( savedInstanceState );

        WheelCurveValue view = ( WheelCurveValue ) getEditorModel();
        // On first open the start value is getCurveMax; the minimum is passed separately to
        // setRange.
        double curValue = savedInstanceState != null ? savedInstanceState.getDouble( "atws.activity.wheeleditor.intwheelcurvalue" ) : view.getCurveMax();
        // Defaults when the extras are absent: isBuy is true, and both empty flags are false.
        boolean isBuy = getIntent().getBooleanExtra( "atws.activity.wheeleditor.price.required", true );
        boolean emptyCoupleAllowed = getIntent().getBooleanExtra( "atws.activity.wheeleditor.empty_allowed", false );
        boolean emptyAuxAmountAllowed = getIntent().getBooleanExtra( "atws.activity.wheeleditor.empty_value_allowed", false );

        // emptyAuxAmountAllowed comes before emptyCoupleAllowed here, the reverse of the order
        // they are read in above.
        wheel.setRange( view.getCurveSettings(), curValue, view.getCurveMin(), isBuy, emptyAuxAmountAllowed, emptyCoupleAllowed );
    }

    @Override
    protected void onSaveState( Bundle outState ) {
        outState.putDouble( "atws.activity.wheeleditor.intwheelcurvalue", wheel.getPriceValue() );
    }

    @Override
    protected void prepareIntent( Intent intent ) {
        intent.putExtra( "atws.activity.wheeleditor.result", wheel.getPriceValue() );
    }

    @Override
    protected boolean isModified() {
        // Exact double comparison, so any difference from the curve maximum counts as modified.
        return ( ( WheelCurveValue ) getEditorModel() ).getCurveMax() != wheel.getPriceValue();
    }
}
