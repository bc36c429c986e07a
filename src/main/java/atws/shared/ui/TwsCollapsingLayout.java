/*
 * Collapses a source container into the position, size and alpha of a hidden target container as
 * the parent AppBarLayout scrolls. Each measure picks the source and target children by id, and
 * each layout drops all other children and lays out both containers. Layout then pairs each tagged
 * source child with the visible target child of the same tag, or with nothing for the
 * "transparent" tag, in a TransformHelper. The offset listener turns the bar offset into a 0..1
 * progress and applies only the change in progress to every helper. Before new pairs are built,
 * the helpers stored on the source children are rolled back to progress 0.
 */
package atws.shared.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.LogUtils;
import atws.shared.AppResources;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Layout for one source view and one target view over it.
 * Source will be animated and transformed into target.
 */
public class TwsCollapsingLayout extends ViewGroup {

    /**
     * role is only ever SOURCE, so the target container is hidden and only the source children
     * move.
     */
    private enum CollapseRole {
        SOURCE, TARGET, BOTH
    }

    // Fields and initializations
    // ==========================================================================================================
    private final String transparentTag = "transparent";
    // currently only source is used
    private final CollapseRole role = CollapseRole.SOURCE;
    /**
     * Holds the indices of children that are neither the chosen source nor the chosen target.
     * assignChildRoles fills it in descending order, and onLayout removes those children.
     */
    private final ArrayList<Integer> otherChildIndices = new ArrayList<>(1);
    /**
     * Holds the helpers built in the latest layout, which the offset listener drives. The list is
     * emptied on every measure.
     */
    private final ArrayList<TransformHelper> transformHelpers = new ArrayList<>();
    /**
     * Maps tags to visible target children. It is scratch storage, filled and emptied inside
     * prepareTransforms.
     */
    private final TreeMap<String, View> taggedViews = new TreeMap<>();

    // Used to calculate the position on child view for it's future location
    private final Rect parentRect = new Rect();
    /**
     * childRect is the box offered to a child before gravity is applied, and resultRect receives
     * the position after gravity.
     */
    private final Rect childRect = new Rect();
    // Local temporary new view rect for calulations
    private final Rect resultRect = new Rect();

    // Source and target containers
    private ViewGroup sourceView;
    /**
     * Both containers are looked up again on every measure.
     */
    private ViewGroup targetView;

    /**
     * The listener is created on the first attach and reused on later attaches.
     */
    private AppBarLayout.OnOffsetChangedListener offsetListener;
    /**
     * currentOffset is the last AppBarLayout offset: 0 when expanded and negative while
     * collapsing. scrollRange is the negative of the collapsible height, so offset / scrollRange
     * runs from 0 to 1. previousScrollRange keeps the range used before the latest layout, so
     * earlier progress can be undone.
     */
    private int currentOffset, scrollRange, previousScrollRange;
    /**
     * Non-null only while the layout is attached with an AppBarLayout parent.
     */
    private AppBarLayout appBarLayout;

    /**
     * Scales the bar behavior's touch slop. It is read from the attributes with a default of 1,
     * and 1 leaves the slop unchanged. The one-argument constructor does not read it.
     */
    private float touchSlopMultiplier;
    /**
     * Set once the slop has been written. It is cleared on detach, so the next attach writes it
     * again.
     */
    private boolean touchSlopAdjusted = false;

    public TwsCollapsingLayout(Context context) {
        super(context);
    }

    public TwsCollapsingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public TwsCollapsingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // The TypedArray is recycled in finally, so it is released even if reading the float
        // throws.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, AppResources.StyleableIds.TwsCollapsingLayout, 0, 0);
        try {
            touchSlopMultiplier = attributes.getFloat(AppResources.StyleableIds.TwsCollapsingLayout_touchSlopMultiplier, 1.f);
        } finally {
            attributes.recycle();
        }
    }
    // ==========================================================================================================

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attach listener if effectively used
        ViewParent parent = getParent();
        // Only an AppBarLayout parent feeds offsets. With any other parent, currentOffset stays 0
        // and no progress is ever applied.
        if (parent instanceof AppBarLayout) {
            if (offsetListener == null) {
                offsetListener = new OffsetChangedListener();
            }

            appBarLayout = (AppBarLayout) parent;
            appBarLayout.addOnOffsetChangedListener(offsetListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detach listener if it's attached
        if (offsetListener != null && appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(offsetListener);
            appBarLayout = null;
        }
        // Cleared so the touch slop is applied again after a later attach.
        touchSlopAdjusted = false;
        super.onDetachedFromWindow();
    }

    private class OffsetChangedListener implements AppBarLayout.OnOffsetChangedListener {

        @Override
        public void onOffsetChanged(AppBarLayout barLayout, int offset) {
            // Helpers apply differences, so a repeated offset must not be applied again. For
            // example, with scrollRange -144 and the offset moving from -36 to -72, progress goes
            // from 0.25 to 0.5, and each helper adds another quarter of its full change.
            if (currentOffset != offset) {
                float oldProgress = (float) currentOffset / scrollRange;
                float newProgress = (float) offset / scrollRange;

                for (TransformHelper transform : transformHelpers) {
                    transform.applyProgress(oldProgress, newProgress);
                }
                // The offset is stored only after applying, so the next delta starts from what the
                // views already show.
                currentOffset = offset;
            }
        }
    }

    /**
     * Places the child in parentRect widened by its margins, then uses Gravity.apply to position
     * the child's measured size inside that box.
     */
    private void layoutChild(View child) {
        LayoutParams lp = ((LayoutParams) child.getLayoutParams());
        childRect.left = parentRect.left + lp.leftMargin;
        childRect.top = parentRect.top + lp.topMargin;
        childRect.right = parentRect.right + lp.rightMargin;
        childRect.bottom = parentRect.bottom + lp.bottomMargin;
        Gravity.apply(lp.gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), childRect, resultRect);
        child.layout(resultRect.left, resultRect.top, resultRect.right, resultRect.bottom);
    }

    private void assignChildRoles() {
        View child;
        int id, index;
        // Scanning backwards makes otherChildIndices descending, so removing children in onLayout
        // never shifts an index still to be removed. The last matching ViewGroup in child order
        // becomes source or target, and earlier duplicates or non-ViewGroups count as other
        // children.
        for (index = getChildCount() - 1; index >= 0; index--) {
            child = getChildAt(index);
            id = child.getId();
            if (id == AppResources.ViewIds.source) {
                if (sourceView == null && (child instanceof ViewGroup)) {
                    if (role == CollapseRole.TARGET) {
                        // HIDE
                        child.setVisibility(View.GONE);
                    }
                    sourceView = (ViewGroup) child;
                } else {
                    otherChildIndices.add(index);
                }
            } else if (id == AppResources.ViewIds.target) {
                if (targetView == null && (child instanceof ViewGroup)) {
                    // The hidden target is still measured and laid out. It serves only as the
                    // reference for position and size.
                    if (role == CollapseRole.SOURCE) {
                        // HIDE
                        child.setVisibility(View.GONE);
                    }
                    targetView = (ViewGroup) child;
                } else {
                    otherChildIndices.add(index);
                }
            } else {
                otherChildIndices.add(index);
            }
        }
    }

    /**
     * Builds a helper that holds the full change at progress 1. With no target, only alpha
     * changes, by minus the current alpha, so the view fades to 0. Otherwise the helper holds the
     * move between centres, the alpha difference and the scale change.
     */
    private TransformHelper createTransformHelper(View sourceV, View targetV, int offsetX, int offsetY) {
        TransformHelper transform;
        if (targetV == null) {
            transform = new TransformHelper(sourceV, 0, 0, -1 * sourceV.getAlpha(), 0, 0);
        } else {
            // Example: a source 100 wide at scale 1 and a target 50 wide at scale 1 give 0.5 - 1 =
            // -0.5, so the scale goes from 1 to 0.5 at full collapse. A source of zero size gets a
            // rate of 0 rather than a division by zero.
            float rateX = (sourceV.getWidth() * sourceV.getScaleX() == 0) ? 0 : (targetV.getWidth() * targetV
                    .getScaleX() / (sourceV.getWidth() * sourceV.getScaleX()) - sourceV.getScaleX());
            float rateY = (sourceV.getHeight() * sourceV.getScaleY() == 0) ? 0 : (targetV.getHeight() * targetV
                    .getScaleY() / (sourceV.getHeight() * sourceV
                    .getScaleY()) - sourceV.getScaleY());
            // Twice each centre is right + left, so half of the difference is the distance between
            // centres. For example, source 0..100, target 20..60 and offsetX 10 give 10 + (80 -
            // 100) / 2 = 0.
            transform = new TransformHelper(
                    sourceV,
                    (offsetX + (targetV.getRight() + targetV.getLeft() - (sourceV.getRight() + sourceV.getLeft())) / 2),
                    (offsetY + (targetV.getBottom() + targetV.getTop() - (sourceV.getBottom() + sourceV.getTop())) / 2),
                    targetV.getAlpha() - sourceV.getAlpha(), rateX, rateY);
        }
        return transform;
    }

    /**
     * Rolls each source child's stored helper back to progress 0, so prepareTransforms can start
     * again from the expanded state. The progress is measured against the range the helper was
     * applied with. The helpers are found through view tags because onMeasure has already emptied
     * transformHelpers.
     */
    private void applyCollapseProgress(ViewGroup source) {
        View childV;
        TransformHelper transform;

        for (int index = 0; index < source.getChildCount(); index++) {
            childV = source.getChildAt(index);
            transform = (TransformHelper) childV.getTag(AppResources.ViewIds.transformHelper);
            if (transform != null) {
                if (currentOffset != 0) {
                    // An exact 1 at full collapse avoids rounding, so the view returns exactly to
                    // its start.
                    if (currentOffset == previousScrollRange) {
                        transform.applyProgress(1, 0);
                    } else {
                        transform.applyProgress((float) currentOffset / previousScrollRange, 0);
                    }
                }
                // A child that has become GONE gets no new helper, so its tag is dropped after
                // this last rollback.
                if (childV.getVisibility() == View.GONE) {
                    // clear tag
                    childV.setTag(AppResources.ViewIds.transformHelper, null);
                }
            }
        }
    }

    private void prepareTransforms(ViewGroup source, ViewGroup target) {
        View targetV, sourceV;
        String sourceViewTag;
        for (int sourceIndex = 0; sourceIndex < target.getChildCount(); sourceIndex++) {
            targetV = target.getChildAt(sourceIndex);
            if (targetV.getVisibility() == View.GONE) {
                continue;
            }
            String tag = (String) targetV.getTag();
            if (tag != null) {
                taggedViews.put(tag, targetV);
            }

        }
        // Child coordinates are relative to their own container, so the offset between the
        // containers is added to every move.
        int deltaX = target.getLeft() - source.getLeft();
        int deltaY = target.getTop() - source.getTop();
        TransformHelper transform;
        for (int sourceIndex = 0; sourceIndex < source.getChildCount(); sourceIndex++) {
            sourceV = source.getChildAt(sourceIndex);
            if (sourceV.getVisibility() == View.GONE) {
                continue;
            }
            sourceViewTag = (String) sourceV.getTag();
            if (sourceViewTag != null) {
                targetV = null;
                boolean haveTargetV = false;

                // The "transparent" tag pairs with no target and fades the child out. A tag that
                // no target child carries gets no helper.
                if (transparentTag.equals(sourceViewTag)) {
                    targetV = null;
                    haveTargetV = true;
                } else if ((targetV = taggedViews.get(sourceViewTag)) != null) {
                    haveTargetV = true;
                }

                if (haveTargetV) {
                    transform = createTransformHelper(sourceV, targetV, deltaX, deltaY);
                    // A new helper starts at the expanded state, so it is brought forward to the
                    // current progress at once.
                    if (currentOffset != 0) {
                        transform.applyProgress(0, (float) currentOffset / scrollRange);
                    }
                    // The helper is stored on the view so the next layout can roll it back.
                    sourceV.setTag(AppResources.ViewIds.transformHelper, transform);
                    transformHelpers.add(transform);
                }
            }
        }
        taggedViews.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Roles and helpers are rebuilt on every measure, so changes to the children are picked
        // up.
        targetView = null;
        sourceView = null;
        transformHelpers.clear();
        otherChildIndices.clear();
        assignChildRoles();
        // find the dimensions of the parent (this)
        int w = getSuggestedMinimumWidth();
        if (targetView != null) {
            measureChildWithMargins(targetView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            w = Math.max(w, targetView.getMeasuredWidth());
        }
        int h = getSuggestedMinimumHeight();
        if (sourceView != null) {
            measureChildWithMargins(sourceView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            w = Math.max(w, sourceView.getMeasuredWidth());
            h = Math.max(h, sourceView.getMeasuredHeight());
        }

        final int widthSize = w + getPaddingLeft() + getPaddingRight();
        final int heightSize = h + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec), resolveSize(heightSize, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // remove 'other' children
        for (int i = 0; i < otherChildIndices.size(); i++) {
            // since we hide other layouts from user we should layout without them
            removeViewsInLayout(otherChildIndices.get(i), 1);
        }
        otherChildIndices.clear();

        // The old range is kept before it is recomputed, because applyCollapseProgress undoes the
        // earlier progress against it.
        previousScrollRange = scrollRange;
        int minHeight = getMinimumHeight();
        // For example, height 200 and minimum height 56 give -144.
        scrollRange = (getBottom() - getTop() - minHeight) * -1;
        parentRect.left = getPaddingLeft();
        parentRect.top = getPaddingTop();
        parentRect.right = r - l - getPaddingRight();
        parentRect.bottom = b - t - getPaddingBottom();
        // The children are rolled back before layout so the helpers are rebuilt from the expanded
        // state.
        if (sourceView != null) {
            applyCollapseProgress(sourceView);
            layoutChild(sourceView);

            if (targetView != null) {
                layoutChild(targetView);
                prepareTransforms(sourceView, targetView);
                // When the range has shrunk and the offset was at or beyond the old range's
                // collapsed end, the bar is collapsed without animation.
                if (scrollRange < previousScrollRange && currentOffset != 0 && currentOffset <= previousScrollRange) {
                    if (appBarLayout != null) {
                        appBarLayout.setExpanded(false, false);
                    }
                }
            }
        }
        // This is retried on every layout until it succeeds once per attach.
        adjustTouchSlop();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children without their own params default to wrap content at top-start.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are kept when the given params already carry them.
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableIds.TwsCollapsingLayout);
            try {
                // Gravity comes from android:layout_gravity and keeps the top-start default when
                // that attribute is absent.
                gravity = a.getInt(
                        AppResources.StyleableIds.TwsCollapsingLayout_android_layout_gravity,
                        gravity);
            } finally {
                a.recycle();
            }
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        /**
         * Gravity of this view in the layout. See {@link Gravity} for possible values.
         *
         * @see Gravity
         */
        public int gravity = Gravity.TOP | Gravity.START;
    }

    /**
     * Holds the full change a child gets at progress 1. Each apply adds the difference between the
     * scaled values at the old and new progress, so consecutive calls add up, and applying back to
     * 0 undoes them.
     */
    private static class TransformHelper {

        public TransformHelper(
                View view,
                int offsetX,
                int offsetY,
                float alpha,
                float scaleX,
                float scaleY) {
            m_view = view;
            m_offsetX = offsetX;
            m_offsetY = offsetY;
            m_alpha = alpha;
            m_scaleX = scaleX;
            m_scaleY = scaleY;
        }

        private final View m_view;
        private final int m_offsetX;
        private final int m_offsetY;
        private final float m_alpha;
        private final float m_scaleX;
        private final float m_scaleY;

        public int scaledOffsetX(float ratio) {
            return ((int) (m_offsetX * ratio));
        }

        public int scaledOffsetY(float ratio) {
            return ((int) (m_offsetY * ratio));
        }

        public float scaledAlpha(float ratio) {
            return m_alpha * ratio;
        }

        public float scaledScaleX(float ratio) {
            return m_scaleX * ratio;
        }

        public float scaledScaleY(float ratio) {
            return m_scaleY * ratio;
        }

        public void applyTranslation(float oldProgress, float newProgress) {
            // Each scaled offset is truncated before subtracting, so the steps sum to the
            // truncated total. For example, offset 10 from 0.25 to 0.5 moves 5 - 2 = 3.
            m_view.offsetLeftAndRight(scaledOffsetX(newProgress) - scaledOffsetX(oldProgress));
            m_view.offsetTopAndBottom(scaledOffsetY(newProgress) - scaledOffsetY(oldProgress));
        }

        public void applyAlpha(float oldProgress, float newProgress) {
            float alpha = m_view.getAlpha() + scaledAlpha(newProgress) - scaledAlpha(oldProgress);
            // Values above 254.5/255 snap to 1, so float drift does not leave a view just short of
            // opaque.
            if (alpha > (255f - 0.5f) / 255f) {
                alpha = 1;
            }
            m_view.setAlpha(alpha);
        }

        public void applyScale(float oldProgress, float newProgress) {
            float scaleX = m_view.getScaleX() + scaledScaleX(newProgress) - scaledScaleX(oldProgress);
            float scaleY = m_view.getScaleY() + scaledScaleY(newProgress) - scaledScaleY(oldProgress);
            m_view.setScaleX(scaleX);
            m_view.setScaleY(scaleY);
        }

        public void applyProgress(float oldProgress, float newProgress) {
            applyTranslation(oldProgress, newProgress);
            applyScale(oldProgress, newProgress);
            applyAlpha(oldProgress, newProgress);
        }
    }

    /**
     * Overwrites the mTouchSlop field declared in the superclass of the bar's behavior, using
     * reflection, with the system slop times the multiplier. For example, slop 8 and multiplier
     * 2.5 give 20. If it fails, the error is logged, the flag stays false, and the next layout
     * tries again.
     */
    private void adjustTouchSlop() {
        if (!touchSlopAdjusted && touchSlopMultiplier != 1.f) {
            ViewGroup.LayoutParams lp = appBarLayout.getLayoutParams();
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) lp;
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) (layoutParams.getBehavior());
            try {
                //noinspection JavaReflectionMemberAccess
                Field m_touchSlops = behavior.getClass().getSuperclass().getDeclaredField("mTouchSlop");
                m_touchSlops.setAccessible(true);
                int touchSlop = ViewConfiguration.get(appBarLayout.getContext()).getScaledTouchSlop();
                m_touchSlops.setInt(behavior, (int) (touchSlop * touchSlopMultiplier));
                touchSlopAdjusted = true;
            } catch (Exception err) {
                LogUtils.logError("err: " + err, err);
            }
        }
    }

    /**
     * Set expanded
     *
     * @param expand          - collapse or expand
     * @param expandImmediate - whether to animate the change
     */
    public void setExpanded(boolean expand, boolean expandImmediate) {
        // Only works while appBarLayout is set, which is between attach to an AppBarLayout parent
        // and detach.
        appBarLayout.setExpanded(expand, expandImmediate);
    }
}
