/*
 * Links a wheel editor activity to its order's state holder: while bound, the editor is the
 * holder's listener, so state changes reach onStateChanged. The constructor registers the
 * subscription in AppRegistry under the editor's activity key and attaches at once; each bind
 * attaches again and each unbind clears the listener. subscribe and unsubscribe are empty, so this
 * subscription requests no data of its own.
 */
package atws.activity.wheeleditor;

import android.app.Activity;

import atws.app.AppRegistry;
import atws.activity.orders.OrderSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.state.StateListener;

public class WheelEditorLifecycle extends BaseSubscription<Activity> {
    /**
     * The shown activity is attached as the listener, and detached when it is unbound.
     */
    @Override
    protected void onActivityBound( Activity activity ) {
        attachEditor( ( BaseWheelEditorActivity<?> ) activity );
    }

    @Override
    protected void onActivityUnbound( Activity activity ) {
        detachEditor( ( BaseWheelEditorActivity<?> ) activity );
    }

    public WheelEditorLifecycle( BaseWheelEditorActivity<?> activity ) {
        super( activity.getActivityState() );
        AppRegistry.addSubscription( this );
        attachEditor( activity );
    }

    /**
     * @param activity Editor activity instance
     */
    protected void attachEditor( BaseWheelEditorActivity<?> activity ) {
        OrderSubscription order = activity.getOrder();
        // Attaches only with a found order and market data, then refreshes at once so the panel
        // does not wait for the first state change.
        if( order != null && activity.hasMktData() ) {
            if( order.getStateHolder() != null ) {
                order.getStateHolder().setListener( activity );
            }
            activity.refreshFromOrder();
        }
    }

    /**
     * @param activity Editor activity instance
     */
    protected void detachEditor( BaseWheelEditorActivity<?> activity ) {
        OrderSubscription order = activity.getOrder();
        if( order != null ) {
            if( order.getStateHolder() != null ) {
                // Clears the holder's listener whichever listener is set at the time.
                order.getStateHolder().setListener( ( StateListener ) null );
            }
        }
    }

    @Override
    protected void subscribe() {
    }

    @Override
    protected void unsubscribe() {
    }
}
