package atws.activity.pageconfig;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;

/**
 * One row of the page menu: shows the item's name (and check mark for a check box item) and runs
 * the item's action on tap; an item with a secondary action gets an info icon after its name that
 * runs that action alone. The row view carries this object as its tag, so the dialog can attach
 * itself to it.
 */
public class PageConfigItemView {
    private static final String CHECK_MARK = "\u2713 ";

    private final PageConfigMenuItem<? extends Object> item;
    private final MenuItemsProvider pageModel;
    private final View view;
    private final TextView text;
    private Dialog dialog;

    public PageConfigItemView(PageConfigMenuItem<? extends Object> item, LayoutInflater inflater, ViewGroup container, MenuItemsProvider pageModel) {
        this.item = item;
        this.pageModel = pageModel;
        view = inflater.inflate(item.getType().getLayoutResource(), container, false);
        view.setTag(this);
        text = (TextView) view.findViewById(android.R.id.text1);
        updateText();
        View info = view.findViewById(R.id.after_title);
        if (info != null && item.hasSecondaryAction()) {
            info.setVisibility(View.VISIBLE);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.getSecondaryAction().run();
                }
            });
        }
        if (item.getType().isSelectable() || item.getType().isCheckable()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick();
                }
            });
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Check box items change settings, so they are enabled only while the page is configurable.
     */
    public void attach(Dialog dialog, boolean configurable) {
        this.dialog = dialog;
        if (item.getType().isCheckable()) {
            view.setEnabled(configurable);
            text.setEnabled(configurable);
        }
    }

    private boolean isChecked() {
        return Boolean.TRUE.equals(item.getValue());
    }

    private void updateText() {
        if (text != null) {
            String name = item.getName();
            text.setText(item.getType().isCheckable() && isChecked() ? CHECK_MARK + name : name);
        }
    }

    @SuppressWarnings("unchecked")
    private void onItemClick() {
        if (item.getType().isCheckable()) {
            ((PageConfigMenuItem<Boolean>) item).setValue(!isChecked());
            updateText();
        }
        Runnable action = item.getAction();
        if (action != null) {
            action.run();
        }
        if (dialog != null && (item.getType().dismissesOnTap() || item.getDismissOnSelect())) {
            dialog.dismiss();
        } else if (item.getType().isCheckable()) {
            pageModel.refreshItems();
        }
    }
}
