package atws.activity.pageconfig;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.PageConfigurationDialog;
import atws.app.R;
import atws.shared.activity.pageconfig.MenuItemsProvider;

import java.util.List;

/**
 * The page menu (dialog 82): a list of the screen's menu items. Settings items can be changed
 * only while the page is configurable.
 */
public class PageConfigMenuDialog extends PageConfigurationDialog {
    private final boolean configurable;

    public PageConfigMenuDialog(Activity activity, MenuItemsProvider modelProvider, boolean configurable) {
        super(activity, modelProvider, 0);
        this.configurable = configurable;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.page_config_menu;
    }

    @Override
    protected int getContainerId() {
        return R.id.page_config_container;
    }

    /**
     * The pairs are the items' titles with their shown state.
     */
    @Override
    public void onPairsChanged(List<Pair> pairs) {
        applyPageStates(pairs);
    }

    @Override
    protected void initViews() {
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ViewGroup container = (ViewGroup) findViewById(getContainerId());
        for (int i = 0; i < container.getChildCount(); i++) {
            attachRow(container.getChildAt(i));
        }
        // Rows rebuilt while the dialog is shown (applyPageStates) are attached as they are added.
        container.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                attachRow(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    private void attachRow(View row) {
        Object tag = row.getTag();
        if (tag instanceof PageConfigItemView) {
            ((PageConfigItemView) tag).attach(this, configurable);
        }
    }
}
