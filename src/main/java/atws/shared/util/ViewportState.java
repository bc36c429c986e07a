/*
 * Saves and restores the scroll position of the view given at construction, through a Bundle or
 * Intent extras. A ScrollControlListView is stored as one list position and a ScrollView as x and
 * y offsets; other view types are neither saved nor restored. readState and writeState are
 * aliases. saveViewportToIntent writes the same keys as saveViewport, so readState(Intent)
 * restores through the same path.
 */
package atws.shared.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import atws.shared.ui.table.ScrollControlListView;

public class ViewportState {
    private final View view;

    public ViewportState(View view) {
        this.view = view;
    }

    public void restoreViewport(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (view instanceof ScrollControlListView) {
                int scrollPosition = savedInstanceState.getInt("viewport_position");
                // Zero, which getInt also returns for a missing key, is skipped, so the list keeps
                // its own start position. A non-zero target is handed to the list as pending
                // rather than applied at once.
                if (scrollPosition != 0) {
                    ((ScrollControlListView) view).setPendingScrollTarget(scrollPosition);
                }
            } else if (view instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) view;
                int x = savedInstanceState.getInt("viewport_position_x");
                int y = savedInstanceState.getInt("viewport_position_y");
                // Restored only if either offset is non-zero. For example, (0, 240) scrolls down
                // 240 pixels, while (0, 0) leaves the view alone.
                if (x != 0 || y != 0) {
                    scrollView.scrollTo(x, y);
                }
            }
        }
    }

    public void saveViewport(Bundle outState) {
        if (outState != null) {
            if (view instanceof ScrollControlListView) {
                outState.putInt("viewport_position", getViewportPosition());
            } else if (view instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) view;
                int x = scrollView.getScrollX();
                int y = scrollView.getScrollY();
                outState.putInt("viewport_position_x", x);
                outState.putInt("viewport_position_y", y);
            }
        }
    }

    public void readState(Bundle savedState) {
        restoreViewport(savedState);
    }

    /**
     * Restores the viewport saved into the intent by saveViewportToIntent.
     */
    public void readState(Intent intent) {
        restoreViewport(intent != null ? intent.getExtras() : null);
    }

    public void writeState(Bundle outState) {
        saveViewport(outState);
    }

    public void saveViewportToIntent(Intent intent) {
        if (intent != null) {
            if (view instanceof ScrollControlListView) {
                intent.putExtra("viewport_position", getViewportPosition());
            } else if (view instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) view;
                int x = scrollView.getScrollX();
                int y = scrollView.getScrollY();
                intent.putExtra("viewport_position_x", x);
                intent.putExtra("viewport_position_y", y);
            }
        }
    }

    /**
     * Works only when the view is a ScrollControlListView, since the cast fails otherwise; every
     * caller here checks that first. A non-null value from initialize takes priority over the
     * first visible row.
     */
    protected int getViewportPosition() {
        ScrollControlListView list = (ScrollControlListView) view;

        Integer initPosition = list.initialize();
        if (initPosition != null) {
            return initPosition;
        } else {
            return list.getFirstVisiblePosition();
        }
    }
}
