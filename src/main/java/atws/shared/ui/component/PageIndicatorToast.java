/*
 * Shows a toast at the top centre with one dot per page, the current page highlighted. showPage
 * rebuilds the view only when the page or the count changes, cancelling the previous toast first.
 * With unchanged values it shows the existing view again only if it is no longer on screen.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import atws.shared.AppResources;

public class PageIndicatorToast extends Toast {
    private final Activity activity;
    /**
     * The -1 starting values make the first showPage call with a real page and count build the
     * view.
     */
    private int currentPage = -1;
    private int pageCount = -1;

    public PageIndicatorToast(Activity activity, int yOffset) {
        super(activity);
        this.activity = activity;
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        setDuration(Toast.LENGTH_SHORT);
    }

    public void showPage(final int _currentPage, final int _pageCount) {
        if (_currentPage != currentPage || _pageCount != pageCount) {
            cancel();
            currentPage = _currentPage;
            pageCount = _pageCount;
            final LayoutInflater inflater = activity.getLayoutInflater();
            final LinearLayout toastLayout = (LinearLayout) inflater.inflate(AppResources.LayoutIds.custom_toast, (ViewGroup) activity.findViewById(AppResources.ViewIds.custom_toast_root));
            // For example, showPage(1, 3) adds three images with 3px padding, and only the second
            // uses curr_page.
            for (int i = 0; i < pageCount; i++) {
                final ImageView imageView = new ImageView(activity);
                imageView.setImageResource(i == currentPage ? AppResources.DrawableRes.curr_page : AppResources.DrawableRes.other_page);
                imageView.setPadding(3, 3, 3, 3);
                toastLayout.addView(imageView);
            }
            setView(toastLayout);
            show();
        } else if (!getView().isShown()) {
            show();
        }
    }

    public void hideToast() {
        cancel();
    }
}
