/*
 * Table column that draws news headline rows: the headline, a second line with symbol and date,
 * and a color and weight set by read, pinned and new state. A "load more" row is centered and
 * shows a release prompt when paused, its own text when idle, or a "loading" label with one to
 * three animated dots while its load runs. The dots come from chained 500 ms animations, each of
 * which starts the next until hideLoading clears it.
 */
package atws.shared.news;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.color.Color2;
import app.rows.Row;
import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.LogUtils;

public class NewsHeadlineTable extends TableColumn {

    /**
     * Resolved once when the class initializes.
     */
    private static final String loadingText = ResourceLookup.getString(StringRes.LOADING_);

    /**
     * Id of the headline TextView in the row layout; a subclass may override it to use another
     * view.
     */
    protected int saveIndex() {
        return ViewIds.news_headline;
    }

    public NewsHeadlineTable(boolean showHeader) {
        super(100, 3, showHeader ? ViewIds.table_header : -1,
                new String[] {
                ResourceLookup.getString(StringRes.PORTFOLIO_NEWS)
        });
    }

    @Override
    public CellHolder createHolder(View view) {
        return new HeadlineRowHolder(view, saveIndex());
    }

    private class HeadlineRowHolder extends CellHolder {
        private final TextView headlineView;
        private final TextView ellipsisView;
        private final TextView secondLineView;

        private boolean loading;
        /**
         * Cycles through 1 to 3 while the loading animation runs.
         */
        public int dotCount;

        private AlphaAnimation loadingAnimation;

        private int primaryColor;
        private int secondaryColor;
        private int defaultColor;

        public HeadlineRowHolder(View view, int saveIndex) {
            super(view);
            headlineView = (TextView) view.findViewById(saveIndex);
            ellipsisView = (TextView) view.findViewById(ViewIds.news_headline_elipsis);
            secondLineView = (TextView) view.findViewById(ViewIds.news_second_line);
            primaryColor = ViewUtils.resolveColor(view, ColorIds.primary_text);
            secondaryColor = ViewUtils.resolveColor(view, ColorIds.secondary_text);
            // Used for unread pinned rows through applyTextStyle.
            defaultColor = Color2.RED;
        }

        @Override
        public void bindRow(Row row) {
            // Rows of any other type are logged and left unbound.
            if (!(row instanceof NewsRow)) {
                LogUtils.error("News Column received wrong row type :" + row);
                return;
            }
            final NewsRow newsRow = (NewsRow) row;
            final boolean loadMore = newsRow.isLoadMore();
            headlineView.setGravity(loadMore ? Gravity.CENTER : Gravity.LEFT);
            ((RelativeLayout.LayoutParams) headlineView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, loadMore ? -1 : 0);

            if (loadMore) {
                final NewsRow.RowLoadState state = newsRow.getLoadState();
                if (state.isInProgress()) {
                    // Set before the call because showLoadingAnimation animates only while loading
                    // is true.
                    loading = true;
                    showLoadingAnimation();
                } else {
                    hideLoading();
                    headlineView.setText(state.isPaused() ? ResourceLookup.getString(StringRes.RELEASE_LOAD_MORE) : newsRow.getDisplayText().toString());
                }
                headlineView.setTypeface(Typeface.SERIF, Typeface.NORMAL);

            } else {
                hideLoading();
                headlineView.setText(newsRow.getDisplayText());
            }
            
            if (secondLineView != null) {
                if (!loadMore) {
                    secondLineView.setVisibility(View.VISIBLE);
                    // Symbol and formatted date joined by a bullet, for example "ABC • <date>".
                    secondLineView.setText(newsRow.getSymbol() + " \u2022 " + newsRow.getFormattedDate());
                } else {
                    secondLineView.setVisibility(View.GONE);
                }
            }
            applyTextStyle(headlineView, newsRow, primaryColor, secondaryColor, defaultColor);
        }

        private void hideLoading() {
            // Clearing the animation ends the chain, and the null field marks that none is
            // running.
            ellipsisView.setVisibility(View.GONE);
            loading = false;
            if (loadingAnimation != null) {
                headlineView.clearAnimation();
                loadingAnimation = null;
            }
        }

        private void showLoadingAnimation() {
            ellipsisView.setVisibility(View.VISIBLE);
            // With loading false only the ellipsis becomes visible and no chain starts.
            if (loading) {
                String showStr = "";
                dotCount++;

                // Alpha stays at 1, so nothing visibly fades; the 500 ms run acts as a tick whose
                // end enters this method again.
                loadingAnimation = new AlphaAnimation(1.00f, 1.00f);
                loadingAnimation.setDuration(500);

                // Trace: dotCount goes 0 to 1 ".", then 2 "..", then 3 "...", then 4, which resets
                // to 1 ".".
                if (dotCount > 3) {
                    dotCount = 1;
                }
                for (int x = 0; x < dotCount; x++) {
                    showStr = showStr + ".";
                }
                headlineView.setText(loadingText);
                ellipsisView.setText(showStr);
                loadingAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Each end starts the next tick while loading stays true.
                        showLoadingAnimation();
                    }
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                headlineView.startAnimation(loadingAnimation);
            }
        }
    }

    /**
     * Unread pinned rows get defaultColor, other unread rows primaryColor, and read rows
     * secondaryColor. New rows are bold and all others normal, in serif either way.
     */
    protected void applyTextStyle(TextView view, NewsRow row, int primaryColor, int secondaryColor, int defaultColor) {
        final int textColor;
        if (!row.isRead()) {
            if (row.isPinned()) {
                textColor = defaultColor;
            } else {
                textColor = primaryColor;
            }
        } else {
            textColor = secondaryColor;
        }

        view.setTextColor(textColor);
        final int style;
    	if (row.isNew()) {
    		style = Typeface.BOLD;
    	} else  {
    		style = Typeface.NORMAL;
    	}
    	view.setTypeface(Typeface.SERIF, style);
    }
}
