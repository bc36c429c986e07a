/*
 * Supplies the state holder, chart presenter and activity state that the chart logic fetches
 * through its host.
 */
package atws.shared.chart;

import atws.shared.activity.base.ActivityStateHolder;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.state.StateHolder;

public interface ChartHostProvider {

    void setStateHolder(StateHolder stateHolder);

    StateHolder getStateHolder();

    ChartPresenter getPresenter();

    ActivityStateHolder getActivityState();
}
