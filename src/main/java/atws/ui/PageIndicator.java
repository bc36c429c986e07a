/*
 * Draws a row of page dots plus previous and next buttons found in the activity's layout, and
 * forwards every tap to a listener. The constructor looks up its views, so the activity's content
 * must already be set. showPage then rebuilds the dots whenever the selected page or the page
 * count changes.
 */
package atws.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import atws.app.R;

public class PageIndicator {
    private final Activity activity;
    private ViewGroup container;
    private PageIndicatorListener listener;

    /**
     * Both start at -1, so the first showPage call with a valid page always differs and builds the
     * dots.
     */
    private int selectedIndex = -1;
    private int pageCount = -1;

    public interface PageIndicatorListener {
        void onPageSelected(int index);

        void onPrevPage();

        void onNextPage();
    }

    public PageIndicator(Activity activity, PageIndicatorListener listener) {
        this.activity = activity;
        this.listener = listener;
        container = (ViewGroup) activity.findViewById(R.id.page_indicator);
        activity.findViewById(R.id.next_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIndicator.this.listener.onNextPage();
            }
        });
        activity.findViewById(R.id.prev_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIndicator.this.listener.onPrevPage();
            }
        });
    }

    public void showPage(int selected, int total) {
        // Unchanged values skip the rebuild; for example, calling showPage(1, 3) twice creates
        // three dots once, with the second dot selected. A total of 0 or less leaves the row
        // empty.
        if (selected != selectedIndex || total != pageCount) {
            this.selectedIndex = selected;
            this.pageCount = total;
            container.removeAllViews();
            for (int i = 0; i < pageCount; i++) {
                ImageView dot = new ImageView(activity);
                dot.setImageResource(getDotDrawable(i == selectedIndex));
                int padding = getDotPadding();
                // setPadding takes pixels, so each side gets 6 pixels whatever the screen density.
                dot.setPadding(padding, padding, padding, padding);
                container.addView(dot);
                // Copied into a final local so each click listener reports its own index.
                final int pageIndex = i;
                dot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PageIndicator.this.listener.onPageSelected(pageIndex);
                    }
                });
            }
        }
    }

    protected int getDotPadding() {
        int widthDp = 6;
        return widthDp;
    }

    protected int getDotDrawable(boolean selected) {
        return selected ? R.drawable.page_circle_selected : R.drawable.page_circle;
    }
}
