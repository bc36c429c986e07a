package atws.activity.columnchooser;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import atws.activity.base.ActionTargetProvider;
import atws.activity.webdrv.WebDrivenActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.app.R;
import atws.shared.ui.table.ColumnLayout;

/**
 * Hosts the web app column chooser for one table layout, identified by the extras set in start().
 */
public class WebAppColumnsChooserActivity<T extends WebAppColumnsChooserSubscription> extends WebDrivenActivity<T> {


    @Override
    protected WebDrivenFragment createWebFragment() {
        WebDrivenFragment f = new WebAppColumnsChooserFragment<>();
        // The intent extras carrying the layout id and type are handed to the fragment, which
        // reads them in createSubscription.
        f.setArguments(getIntent().getExtras());
        return f;
    }

    protected boolean hasToolbar() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public ActionTargetProvider.ActionTarget getAction() {
        return ActionTargetProvider.ActionTarget.SEND_ACTION_TO_WEB_APP;
    }

    public boolean isSearchEnabled() {
        return false;
    }

    /**
     * The chooser has no contract search: the toolbar search view gets no click action.
     */
    @Override
    protected View.OnClickListener createSearchClickListener() {
        return isSearchEnabled() ? super.createSearchClickListener() : null;
    }

    /**
     * Launches the chooser for a result under request code 111; the layout id and type are passed
     * as strings.
     */
    public static void start(Activity activity, ColumnLayout layout) {
        Intent intent = new Intent(activity, WebAppColumnsChooserActivity.class);
        intent.putExtra("atws.layout_id", layout.getId());
        intent.putExtra("atws.layout_type", layout.getType().getId());
        activity.startActivityForResult(intent, 111);
    }

    /**
     * Called once the chosen columns are saved: returns to the table screen with result OK, so
     * it reloads its columns.
     */
    public void refreshState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeActivity();
            }
        });
    }

    /**
     * Opens the chooser to pick the columns of the layout; same as start.
     */
    public static void startChooser(Activity activity, ColumnLayout layout) {
        start(activity, layout);
    }

    /**
     * Opens the chooser to edit the columns of the layout; same as start.
     */
    public static void startEditor(Activity activity, ColumnLayout layout) {
        start(activity, layout);
    }
}
