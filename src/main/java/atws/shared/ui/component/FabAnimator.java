/*
 * Animates a floating action button between two states: the button showing in its wrapper layout,
 * and the wrapper hidden with a companion panel shown in its place. setup must run first: it
 * records the wrapper's padding, makes a tap expand, and restores the saved state after the first
 * layout, defaulting to the panel shown. toggleExpanded, reached from taps and from animate, shows
 * the panel on a tap or on a scroll within the limit, and returns to the button on a scroll past
 * it. On Android N and later the button's size animates over 300 ms before a finish step sets the
 * final layout; earlier versions go straight to the finish step. The animating flag blocks new
 * toggles until a finish step clears it.
 */
package atws.shared.ui.component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import atws.shared.R;
import atws.shared.lang.ResourceLookup;

public class FabAnimator {

    /**
     * Scroll offset at or below which a scroll may show the panel and above which it may hide it.
     */
    private static final float expandLimit = ResourceLookup.getDimension(R.dimen.fab_top_expand_limit);
    private static final int expandDuration = 300;
    private final static int xmlMax = 300;
    private final int expandedHeight;
    private final int collapsedHeight;
    private FloatingActionButton fab;

    private View panel;
    /**
     * Wrapper padding captured in setup; both prepare steps zero the padding, and the finish steps
     * put these values back.
     */
    private int paddingRight;
    private int paddingBottom;

    /**
     * Button width measured after the first layout; animation frames never size the button below
     * it.
     */
    private int fabWidth;

    public FabAnimator(FloatingActionButton fab, View panel, int fabCollapsedHeight, int fabExpandedHeight) {
        this.fab = fab;
        this.panel = panel;
        this.collapsedHeight = fabCollapsedHeight;
        this.expandedHeight = fabExpandedHeight;
    }

    public void setup(final Bundle savedState) {
        // Restoring waits for the first global layout so fab.getWidth returns a measured width;
        // the listener removes itself so it runs once.
        fab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                restoreState(savedState);
            }
        });
        // The button's parent must be a LinearLayout for this cast.
        paddingRight = hasFabParent() ? ((LinearLayout)fab.getParent()).getPaddingRight() : 0;
        paddingBottom = hasFabParent() ? ((LinearLayout)fab.getParent()).getPaddingBottom() : 0;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View trview) {
                toggleExpanded(true, -1);
            }
        });
    }

    private static final String PREFS_TAG = "atws.contractdetails.fab.";
    private static final String EXPAND_TAG = PREFS_TAG + "expanded";


    public void saveState(Bundle bundle) {
        // The saved flag is simply whether the panel is visible right now.
        bundle.putBoolean(EXPAND_TAG, panel.getVisibility() == View.VISIBLE);
    }

    private void restoreState(Bundle savedState) {
        fabWidth = fab.getWidth();
        // With no saved state the panel starts out shown.
        boolean isExpanded = savedState != null ? savedState.getBoolean(EXPAND_TAG, false) : true;
        if (isExpanded) {
            // While an animation runs, restoring is skipped and the animation's finish step sets
            // the layout.
            if (!animating) {
                expandNow();
            }
        } else {
            if (!animating) {
                finishCollapse();
            }
        }
    }

    /**
     * Builds fresh LinearLayout params carrying over the old margins; compat padding is switched
     * off when compat is true.
     */
    private void setFabSize(int width, int height, boolean compat) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        ViewGroup.MarginLayoutParams old = (ViewGroup.MarginLayoutParams)fab.getLayoutParams();
        lp.setMargins(old.leftMargin, old.topMargin, old.rightMargin, old.bottomMargin);
        fab.setLayoutParams(lp);
        fab.setUseCompatPadding(!compat);
    }

    private void expandNow() {
        // Applies the shown-panel end state without animating: the panel layout first, then the
        // wrapper sizing and the button at full expanded size.
        finishExpand();
        prepareExpand();
        setFabSize(expandedHeight, expandedHeight, false);
    }

    private void finishExpand() {
        if (hasFabParent()) {
            LinearLayout fabWrap = ((LinearLayout)fab.getParent());
            fabWrap.setVisibility(View.GONE);
            fabWrap.setPadding(0, 0, paddingRight, paddingBottom);
            panel.setAlpha(1);
            panel.setVisibility(View.VISIBLE);
            setPanelSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Cleared even without a parent, so later toggles are never blocked after this finish.
        animating = false;
    }

    private void finishCollapse() {
        // Returns the wrapper and button to wrap-content size, hides the panel and restores the
        // button icon cleared in prepareExpand.
        setParentSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setFabSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        hidePanel();
        fab.setImageDrawable(ResourceLookup.getDrawable(R.drawable.tws_toolbar_buysell));
        if (hasFabParent()) {
            LinearLayout fabWrap = ((LinearLayout)fab.getParent());
            fabWrap.setPadding(0, 0, paddingRight, paddingBottom);
            // Padding from setup is restored and the wrapper lets children draw past its edges
            // again.
            fabWrap.setClipChildren(false);
        }
        animating = false;
    }

    private RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    private void setParentSize(int width, int height) {
        if (hasFabParent()) {
            LinearLayout parent = (LinearLayout)fab.getParent();
            RelativeLayout.LayoutParams rl = createLayoutParams(width, height);
            // The wrapper is pinned to its parent's bottom-right corner with RelativeLayout
            // params, so it is expected to sit in a RelativeLayout.
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rl.setMargins(0, 0, 0, 0);
            parent.setLayoutParams(rl);
        }
    }

    private void prepareExpand() {
        if (hasFabParent()) {
            LinearLayout parent = (LinearLayout)fab.getParent();
            // The wrapper's height is fixed to collapsedHeight and it clips children, so the
            // growing button is cut at that height during the animation.
            setParentSize(ViewGroup.LayoutParams.WRAP_CONTENT, collapsedHeight);
            parent.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            parent.setClipChildren(true);
            parent.setPadding(0, 0, 0, 0);
            fab.setImageDrawable(null);
            setFabSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
    }

    private void setPanelSize(int width, int height) {
        View theTable = panel;
        RelativeLayout.LayoutParams lp1 = createLayoutParams(width, height);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        theTable.setLayoutParams(lp1);
    }

    private void hidePanel() {
        View theTable = panel;
        theTable.setAlpha(0);
        setPanelSize(0, 0);
        theTable.setVisibility(View.GONE);
    }

    /**
     * Ratio of expandedHeight to the animator's 0..xmlMax range; e.g. 600 / 300 = 2, so an
     * animated value of 150 sizes the button to 300.
     */
    private float getScale() {
        return expandedHeight / (float)xmlMax;
    }

    private void showPanel() {
        View theTable = panel;
        theTable.setVisibility(View.VISIBLE);
        // The panel becomes visible but transparent and zero-sized; finishExpand later gives it
        // full width, wrap height and alpha 1.
        theTable.setAlpha(0);
        setPanelSize(0, 0);
    }

    /**
     * True when the wrapper is GONE, which is the state finishExpand leaves; false when there is
     * no wrapper.
     */
    public boolean isCollapsed() {
        if (hasFabParent()) {
            LinearLayout fabWrap = ((LinearLayout)fab.getParent());
            return fabWrap.getVisibility() == View.GONE;
        }
        return false;
    }

    private boolean hasFabParent() {
        return (fab != null) && (fab.getParent() != null);
    }

    private void prepareCollapse() {
        if (hasFabParent()) {
            LinearLayout fabWrap = ((LinearLayout)fab.getParent());
            // The wrapper shows again with no padding while the panel is made transparent and
            // zero-sized; finishCollapse later sets it GONE.
            fabWrap.setPadding(0, 0, 0, 0);
            fabWrap.setVisibility(View.VISIBLE);
            panel.setAlpha(0);
            setPanelSize(0, 0);
        }
    }

    /**
     * Set by toggleExpanded just before an animation starts and cleared by either finish step,
     * including on cancel.
     */
    private boolean animating;

    /**
     * Same as toggleExpanded: a tap (true) expands; a scroll (false) expands while the list is
     * within the expand limit and collapses beyond it.
     */
    public void animate(boolean collapsed, int listYOffset) {
        toggleExpanded(collapsed, listYOffset);
    }

    private ValueAnimator.AnimatorUpdateListener expandUpdate = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int val = (Integer)animation.getAnimatedValue();
            // Grows the button from fabWidth toward expandedHeight as val runs from 0 to xmlMax.
            int value = (int)(val * getScale());
            if (value < fabWidth) {
                value = fabWidth;
            }
            setFabSize(value, value, true);
        }
    };

    private ValueAnimator.AnimatorUpdateListener collapseUpdate = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int val = (Integer)animation.getAnimatedValue();
            // Shrinks from expandedHeight; e.g. expandedHeight 600, val 100 and scale 2 give 400,
            // but never less than fabWidth.
            int value = expandedHeight - ((int)(val * getScale()));
            if (value < fabWidth) {
                value = fabWidth;
            }
            setFabSize(value, value, true);
        }
    };

    private static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private void startExpandAnimation() {
        prepareExpand();
        showPanel();
        // Before Android N the size animation is skipped and the end state is applied at once.
        if (isNougatOrLater()) {
            ValueAnimator animation = ValueAnimator.ofInt(0, xmlMax);
            animation.setDuration(expandDuration);
            animation.addUpdateListener(expandUpdate);
            animation.addListener(expandListener);
            animation.start();
        } else {
            finishExpand();
        }
    }

    private void startCollapseAnimation() {
        prepareCollapse();
        if (isNougatOrLater()) {
            ValueAnimator animation = ValueAnimator.ofInt(0, xmlMax);
            animation.setDuration(expandDuration);
            animation.addUpdateListener(collapseUpdate);
            animation.addListener(collapseListener);
            animation.start();
        } else {
            finishCollapse();
        }
    }

    private Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }
        @Override
        public void onAnimationRepeat(Animator animation) {
        }
        @Override
        public void onAnimationEnd(Animator animation) {
            finishExpand();
        }
        @Override
        public void onAnimationCancel(Animator animation) {
            // Cancelling also runs the finish step, so the layout still reaches an end state and
            // animating is cleared.
            finishExpand();
        }
    };

    private Animator.AnimatorListener collapseListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }
        @Override
        public void onAnimationRepeat(Animator animation) {
        }
        @Override
        public void onAnimationEnd(Animator animation) {
            finishCollapse();
        }
        @Override
        public void onAnimationCancel(Animator animation) {
            finishCollapse();
        }
    };

    public void toggleExpanded(boolean collapsed, int listYOffset) {
        // Calls made during an animation are dropped, not queued.
        if (animating) {
            return;
        }
        // A tap (collapsed true) always shows the panel. A scroll shows it only within the limit
        // while the wrapper is visible, and hides it only past the limit while the wrapper is
        // GONE; any other case does nothing. e.g. offset 0 with the button showing starts the
        // expand animation.
        if (collapsed || (!collapsed && (listYOffset <= expandLimit) && !isCollapsed())) {
            animating = true;
            startExpandAnimation();
        } else if (isCollapsed() && (listYOffset > expandLimit)) {
            animating = true;
            startCollapseAnimation();
        }
    }
}
