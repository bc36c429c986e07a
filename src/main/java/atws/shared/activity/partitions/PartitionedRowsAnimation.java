/*
 * Drives the expanding or collapsing of a section or subsection, showing its rows one after
 * another over 500 ms. Rows are registered with addRow. Each animation frame stores the
 * interpolated time and tells the adapter to rebind, and during binding every row asks
 * getRowProgress how far it is revealed. When the animation ends without being cancelled, the
 * queued finish callbacks run on the table model's data provider. A shared flag on
 * TableRowCellContainerLayout marks the animation as in progress from construction until the end.
 */
package atws.shared.activity.partitions;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import app.LogUtils;

import atws.shared.ui.AnimationListenerAdapter;
import atws.shared.ui.component.TableRowCellContainerLayout;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableModel;

import java.util.ArrayList;
import java.util.List;

import pricing.TradingControl;

/**
 * Logic for animation of expanding/collapsing a section or subsection.
 */
public class PartitionedRowsAnimation extends Animation {
    /**
     * Used only to size rowsPerFrame, not the duration. frameCountOverride replaces the value 20
     * whenever it is not null.
     */
    private static int DEFAULT_FRAMES = 20;
    public static Integer frameCountOverride;

    private final String id;
    private final OneWayScrollPaceableRecyclerView recyclerView;
    private List<PartitionedPortfolioRow> rows = new ArrayList<PartitionedPortfolioRow>();
    private final int rowsPerFrame;
    /**
     * Created on the first addFinishCallback and set back to null once the callbacks have run.
     */
    private List<Runnable> finishCallbacks;
    private boolean expanding;
    private int frameCount;
    private float interpolatedTime;
    private boolean cancelled;

    public PartitionedRowsAnimation(final String id, OneWayScrollPaceableRecyclerView recycler) {
        this.id = id;
        recyclerView = recycler;
        setDuration(500);
        // At the end the global in-progress flag is cleared whether the animation was cancelled or
        // not. A cancelled animation skips its callbacks and does not clear the recycler's
        // animation.
        setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (cancelled) {
                    LogUtils.logVerbose(" runFinishCallbacks is ignored on " + this);
                } else {
                    runFinishCallbacks();
                    recyclerView.setAnimation(null);
                }
                TableRowCellContainerLayout.animationInProgress = false;
                if (TradingControl.isLoginPending()) {
                    LogUtils.logVerbose("PartitionedPortfolioRowsAnimation.finished in " + frameCount + " frames");
                }
            }
        });
        // The flag is raised when the animation is built, not when it starts.
        TableRowCellContainerLayout.animationInProgress = true;

        // This uses integer arithmetic. A height of 1000 with 20 frames gives 50, and 50 * 7 / 5 =
        // 70. A height of 999 gives 49 and then 68.
        int rowHeight = recycler.getHeight() / getDefaultFrames();
        rowsPerFrame = rowHeight * 7 / 5; // * 1.4
    }

    public String getId() {
        return id;
    }

    public boolean hasRows() {
        return !rows.isEmpty();
    }

    public int getRowsPerFrame() {
        return rowsPerFrame;
    }

    public boolean isExpanding() {
        return expanding;
    }

    public int getRowCount() {
        return rows.size();
    }

    public PartitionedPortfolioRow getFirstRow() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    void startExpanding() {
        expanding = true;
    }

    void startCollapsing() {
        expanding = false;
    }

    @Override
    public void cancel() {
        LogUtils.logVerbose("cancel() animation on " + this);
        // The flag is set before super.cancel() so that the end listener, which checks it, skips
        // the finish callbacks.
        cancelled = true;
        super.cancel();
    }

    private static int getDefaultFrames() {
        return frameCountOverride == null ? DEFAULT_FRAMES : frameCountOverride;
    }

    void addRow(PartitionedPortfolioRow row) {
        // The order in which rows are added sets the order in which getRowProgress reveals them.
        row.setRowsAnimation(this);

        rows.add(row);
    }

    public void addFinishCallback(Runnable callback) {
        if (finishCallbacks == null) {
            finishCallbacks = new ArrayList<Runnable>();
        }
        finishCallbacks.add(callback);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        this.interpolatedTime = interpolatedTime;
        if (TradingControl.isLoginPending()) {
            LogUtils.logVerbose("PartitionedPortfolioRowsAnimation.applyTransformation() interpolatedTime=" + interpolatedTime);
        }

        // Rebinding makes each visible row call getRowProgress again with the new time.
        recyclerView.getAdapter().notifyDataSetChanged();

        frameCount++;
    }

    public float getRowProgress(PartitionedPortfolioRow row) {
        float visibilityProgress = 1;
        float time = getInterpolatedTime();
        // When collapsing, time runs backwards. Rows are revealed up to distance = time *
        // rowCount. Rows fully inside get 1, the row at the edge gets a fraction, and rows beyond
        // get zero or less. For example, with 4 rows at time 0.6, distance is 2.4, so rows 0 and 1
        // get 1, row 2 gets 0.4 and row 3 gets -0.6.
        if (!expanding) {
            time = 1 - time;
        }
        int rowIndex = rows.indexOf(row);
        if (rowIndex != -1) {
            float distance = time * rows.size();
            if (!(rowIndex + 1 <= distance)) {
                visibilityProgress = distance - rowIndex;
            }
        } else {
            LogUtils.logFailure("row not found in animation: " + row);
            // A row that was never added is logged and treated as fully shown when expanding, or
            // as hidden when collapsing.
            visibilityProgress = expanding ? 1 : 0;
        }
        return visibilityProgress;
    }

    public float getInterpolatedTime() {
        return interpolatedTime;
    }

    void invalidateView() {
        recyclerView.postInvalidate();
    }

    public void runFinishCallbacks() {
        if (finishCallbacks != null) {
            ((TableModel) recyclerView.getAdapter()).runInDataProvider(new Runnable() {
                @Override
                public void run() {
                    for (Runnable r : finishCallbacks) {
                        if (r != null) {
                            r.run();
                        }
                    }
                    finishCallbacks = null;
                }
            });
        }
    }

    public void updateRange(int startingPosition, int height) {
        recyclerView.setScrollOffsets(startingPosition, height);
    }
}
