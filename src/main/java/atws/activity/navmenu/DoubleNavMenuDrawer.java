/*
 * Drawer variant whose layout adds an indicator strip and a right-hand drawer beside the base
 * navigation drawer. Each constructor lets NavMenuDrawer build the layout through the overridden
 * getLayoutResId, then sizes and fills both extra containers from a NavMenuDrawerConfig.
 * setDrawerOpenable later switches the indicator and the right drawer's lock together.
 */
package atws.activity.navmenu;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import atws.app.R;
import atws.shared.util.ViewUtils;

public class DoubleNavMenuDrawer extends NavMenuDrawer {

    /**
     * Indicator container, kept so setDrawerOpenable can toggle its visibility.
     */
    private ViewGroup drawerIndicator;

    public DoubleNavMenuDrawer(int contentLayoutId, AppCompatActivity compatActivity, NavMenuDrawerConfig doubleDrawerParams) {
        super(contentLayoutId, compatActivity);
        setupIndicator(compatActivity, doubleDrawerParams.indicatorLayoutId, doubleDrawerParams.indicatorWidth);
        setupRightDrawer(compatActivity, doubleDrawerParams.rightLayoutId, doubleDrawerParams.rightWidth);
    }

    public DoubleNavMenuDrawer(View contentView, AppCompatActivity compatActivity, NavMenuDrawerConfig doubleDrawerParams) {
        super(contentView, compatActivity);
        setupIndicator(compatActivity, doubleDrawerParams.indicatorLayoutId, doubleDrawerParams.indicatorWidth);
        setupRightDrawer(compatActivity, doubleDrawerParams.rightLayoutId, doubleDrawerParams.rightWidth);
    }

    public DoubleNavMenuDrawer(View contentView, AppCompatActivity compatActivity, ViewGroup.LayoutParams params, NavMenuDrawerConfig doubleDrawerParams) {
        super(contentView, compatActivity, params);
        setupIndicator(compatActivity, doubleDrawerParams.indicatorLayoutId, doubleDrawerParams.indicatorWidth);
        setupRightDrawer(compatActivity, doubleDrawerParams.rightLayoutId, doubleDrawerParams.rightWidth);
    }

    /**
     * The base constructor calls this, so the double layout with its indicator and right
     * containers exists before setupIndicator and setupRightDrawer look them up.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.drawer_layout_double;
    }

    /**
     * Sets the container width on its existing layout params before inflating, then inflates
     * indicatorLayoutId as a child of that container.
     */
    private void setupIndicator(AppCompatActivity compatActivity, int indicatorLayoutId, int indicatorWidth) {
        drawerIndicator = (ViewGroup) getDrawerLayout().findViewById(R.id.drawer_indicator);
        ViewGroup.LayoutParams lp = drawerIndicator.getLayoutParams();
        lp.width = indicatorWidth;
        compatActivity.getLayoutInflater().inflate(indicatorLayoutId, drawerIndicator);
    }

    /**
     * Same pattern for the right drawer: width from the config, then the configured layout
     * inflated into the frame.
     */
    private void setupRightDrawer(AppCompatActivity compatActivity, int rightDrawerLayoutId, int drawerWidth) {
        FrameLayout drawerRight = (FrameLayout) getDrawerLayout().findViewById(R.id.drawer_right);
        ViewGroup.LayoutParams lp = drawerRight.getLayoutParams();
        lp.width = drawerWidth;
        compatActivity.getLayoutInflater().inflate(rightDrawerLayoutId, drawerRight);
    }

    // Shows the indicator and unlocks the right drawer, or hides the indicator and locks the right drawer closed
    public void setDrawerOpenable(boolean value) {
        ViewUtils.setVisible(drawerIndicator, value);
        getDrawerLayout().setDrawerLockMode(
                value ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                Gravity.RIGHT);
    }
}
