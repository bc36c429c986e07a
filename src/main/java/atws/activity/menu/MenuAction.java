/*
 * Maps toolbar and menu action types onto screens and returns whether the action was handled.
 * PageMenu goes to the activity's page configuration menu; the other types open bulletin, FYI or
 * TWS push screens through the FYI host.
 */
package atws.activity.menu;

import android.app.Activity;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.app2.ComponentLocator;

public class MenuAction {
    public enum ActionType {
        PageMenu,
        Bulletin,
        Fyi,
        TwsPush
    }

    /**
     * A missing activity or window still reports the action as consumed, so callers take no
     * further action.
     */
    public static boolean performAction(Activity activity, ActionType action) {
        if (activity == null || activity.getWindow() == null)
            return true;

        boolean consumed = true;
        View decor = activity.getWindow().getDecorView();
        // The ellipsis icon is passed as the anchor view for the page configuration menu.
        View ellipsis = decor.findViewById(R.id.vertical_ellipsis_icon_id);
        decor.findViewById(R.id.fyi_icon);
        switch (action) {
            case PageMenu:
                consumed = onPageConfigMenuClick(activity, ellipsis);
                break;
            case Bulletin:
                // An id of -1 opens the bulletin screen without choosing a specific bulletin.
                ComponentLocator.getFyiHost().openBulletinScreen(activity, -1);
                break;
            case Fyi:
                ComponentLocator.getFyiHost().openFyiScreen(activity, true);
                break;
            case TwsPush:
                ComponentLocator.getFyiHost().openTwsPushMessages(activity, true);
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    /**
     * Only BaseActivity supports the page configuration menu; any other activity reports the click
     * as not consumed.
     */
    protected static boolean onPageConfigMenuClick(Activity activity, View view) {
        boolean consumed = true;
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onPageConfigMenuClick(view);
        } else {
            consumed = false;
        }
        return consumed;
    }
}
