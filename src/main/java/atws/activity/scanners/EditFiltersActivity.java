/*
 * Edits a scanner's filters by handing nearly all work to a ScannerEditPresenter attached to the
 * window's decor view. The toolbar back button and the hardware back key both go to the
 * presenter's handleBackKey first. Normal back handling runs only when that call returns false.
 * Save comes from the bottom buttons or the overflow menu item. Dialogs and saved state are also
 * forwarded to the presenter, which reports the mode title back through setActivityMode.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import atws.activity.base.BaseActivity;
import atws.activity.base.SaveDiscardButtons;
import atws.app.R;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.scanner.EditHost;
import atws.shared.activity.scanner.ScannerEditPresenter;
import atws.shared.lang.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

public class EditFiltersActivity extends BaseActivity implements MenuItemsProvider, EditHost {

    /**
     * Created in onCreateGuarded; every later callback uses it without a null check, so they rely
     * on creation having run.
     */
    private ScannerEditPresenter controller;

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.scanner_edit);
        controller = new ScannerEditPresenter();
        controller.attach(this, getWindow().getDecorView());

        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no real key event for a toolbar tap, so null is passed with
                // KEYCODE_BACK to make the presenter treat it as the back key.
                if(!controller.handleBackKey(KeyEvent.KEYCODE_BACK, null)) {
                    onBackPressed();
                }
            }
        });

        // Only the save and cancel runnables are given; the null arguments leave the other slots
        // of SaveDiscardButtons unset.
        new SaveDiscardButtons(
                getRootView(),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        controller.onSave();
                    }
                },
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        controller.onCancel();
                    }
                }
        );
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The presenter gets the first chance at each dialog id; a null answer hands the id to the
        // base class.
        Dialog res = controller.createDialog(id);

        if(res == null) {
            res = super.onCreateDialog(id);
        }

        return res;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = controller.handleBackKey(keyCode, event);
        if (!res) {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Restoring is done entirely by the presenter; the base restore is not called.
        controller.restoreState(inState);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        controller.saveState(outState);
    }

    @Override
    protected boolean hasNavMenu() {
        return false;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setActivityMode(int strId) {
        // strId is a string resource id supplied by the presenter and shown as the toolbar title.
        String title = getResources().getString(strId);
        getToolbar().setTitleText(title);
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        List<PageConfigMenuItem<? extends Object>> res = new ArrayList<>();
        Runnable onSave = new Runnable() {
            @Override
            public void run() {
                controller.onSave();
            }
        };
        // The only menu entry runs the same presenter save as the save button.
        res.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.SAVE_AND_EXIT), PageConfigMenuItem.MenuItemType.ACTION, onSave, null, "SaveAndExit"));
        return res;
    }
}
