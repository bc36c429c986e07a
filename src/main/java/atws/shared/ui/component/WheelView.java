package atws.shared.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import app.NumberUtils;
import atws.shared.AppResources.ColorRes;
import atws.shared.AppResources.DimenRes;
import atws.shared.AppResources.DrawableRes;
import atws.shared.AppResources.LayoutIds;
import app.color.Color2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WheelView extends ScrollView {
    /**
     * The view that shows the rolling animation vertically
     */
    private LinearLayout wheelContainer;
    private Drawable selectionDrawable;
    private int touchState = -1;
    private int touchSlop;
    private int lastTouchY;
    private int downY;
    private VelocityTracker velocityTracker;
    private int dragOffset;
    private Runnable pendingTap;
    private FlingRunnable flinger;
    private int maxVelocity;
    private int minVelocity;
    private int centerOffset;
    private int scrollState = 0;
    private WheelAdapter adapter = null;
    // array of the item views
    private ArrayList<TextView> itemViews = new ArrayList<>();
    private TextPaint labelPaint;
    private TextPaint itemPaint;
    private int itemViewCount;
    private int textSize;
    private int itemHeight;
    private int shadowColors[];
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;
    private int labelOffset;
    private int itemWidth = 0;
    private int extraWidth = 0;
    private int basePadding;
    private int rightPadding;
    private int backgroundRes;
    private int visibleItems = 5;
    private final List<WheelCallback> scrollListeners = new LinkedList<>();
    private int selectionDrawableRes = 0;
    private int addItemSpace;

    /**
     * Instantiates Wheelview
     */
    public WheelView(Context context) {
        super(context);
        init(context);
    }

    protected void setTextSize(int size) {
        textSize = size;
    }

    protected void setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
    }

    protected void setSelectionDrawableRes(int selectionDrawableRes) {
        this.selectionDrawableRes = selectionDrawableRes;
    }

    protected void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
    }

    protected int getItemViewCount() {
        return itemViewCount;
    }

    protected List<TextView> getItemViews() {
        return itemViews;
    }

    protected LinearLayout getWheelContainer() {
        return wheelContainer;
    }

    protected Drawable getSelectionDrawable() {
        return selectionDrawable;
    }

    protected void init(Context context) {
        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledTouchSlop();
        minVelocity = conf.getScaledMinimumFlingVelocity();
        // The maximum velocity for the fling gesture is a fraction of the
        // maximum velocity defined in the ViewConfiguration.
        maxVelocity = conf.getScaledMaximumFlingVelocity() / 6;
        readResources(context.getResources());

        // This is the view that holds the whole list of items. We only need to
        // show visibleItem+2 number of items and scroll those "2" extra items
        // around (add /remove from top/bottom)

        wheelContainer = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                LayoutIds.wheel_container, null, false);

        // The main parent is a ScrollView, and the child is a LinearLayout. The
        // LinearLayout is the view that we inflate base on the number of items.
        setFocusable(false);
        setFadingEdgeLength(0);
        addView(wheelContainer);
        setVerticalScrollBarEnabled(false);
        ensureDrawables();
        setFillViewport(true);
    }

    /**
     * Sets up the resources used by the WheelView
     * 
     * @param resources The resources to use to retrieve values for things like the
     *            default Drawable
     */
    protected void readResources(Resources resources) {
        setTextSize((int)resources.getDimension(DimenRes.wheel_text_size));

        addItemSpace = (int)resources.getDimension(DimenRes.wheel_add_item_space);
        basePadding = rightPadding = (int)resources.getDimension(DimenRes.wheel_padding);
        labelOffset = (int)resources.getDimension(DimenRes.wheel_label_offset);

        shadowColors = new int[]{resources.getColor(ColorRes.wheel_shadow_gradient_start),
                resources.getColor(ColorRes.wheel_shadow_gradient_end), resources.getColor(ColorRes.wheel_shadow_gradient_end)};

        setBackgroundRes(DrawableRes.wheel_bg);
        setSelectionDrawableRes(DrawableRes.wheel_val);
    }

    /**
     * Re-centers the items whenever the size of the view changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change moves centerOffset, so the items are re-centered and any fling in progress
        // is stopped.
        resetScroll();
    }

    private void rebuildItemViews() {
        wheelContainer.removeAllViews();
        itemViews.clear();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Two more item views are kept than are visible, so there is a spare view above and below
        // to rotate in while scrolling.
        itemViewCount = visibleItems + 2;
        for (int i = 0; i < itemViewCount; i++) {
            addItemView(createItemView(inflater));
        }
    }

    protected ItemHolder createItemView(LayoutInflater inflater) {
        TextView itemView = (TextView)inflater.inflate(LayoutIds.wheel_item, null, false);
        return new ItemHolder(itemView);
    }

    protected void addItemView(ItemHolder holder) {
        TextView itemView = holder.getTextView();
        itemViews.add(itemView);
        itemView.getPaint().set(itemPaint);
        wheelContainer.addView(holder.getItemView());
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuildItemViews();
        invalidate();
    }

    public void addScrollListener(WheelCallback listener) {
        scrollListeners.add(listener);
    }

    protected void notifyScrollListeners(int oldValue, int value) {
        for (WheelCallback listener : scrollListeners) {
            listener.onCellValueChanged(this, oldValue, value);
        }
    }

    private void ensureDrawables() {
        if (labelPaint == null) {
            labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
            labelPaint.setTextSize(textSize);
        }

        if (itemPaint == null) {
            itemPaint = createItemPaint(textSize);
        }

        if (selectionDrawable == null && selectionDrawableRes != 0) {
            selectionDrawable = getContext().getResources().getDrawable(selectionDrawableRes);
        }

        if (topShadow == null) {
            topShadow = new GradientDrawable(Orientation.TOP_BOTTOM, shadowColors);
        }

        if (bottomShadow == null) {
            bottomShadow = new GradientDrawable(Orientation.BOTTOM_TOP, shadowColors);
        }

        // Integer.MAX_VALUE means keep the current background. DropDownWheelView uses this value.
        if (backgroundRes != Integer.MAX_VALUE) {
            setBackgroundResource(backgroundRes);
        }
    }

    private int getDesiredHeight() {
        // The item height is taken from the first child's measured height. This needs
        // rebuildItemViews (through setVisibleItems) and a measure pass to have run first.
        itemHeight = wheelContainer.getChildAt(0).getMeasuredHeight();
        return Math.max(itemHeight * visibleItems, getSuggestedMinimumHeight());
    }

    private int getMaxTextLength() {
        int maxLen = 0;
        WheelAdapter adapter = getAdapter();
        if (adapter != null) {
            maxLen = adapter.getLabelLength();
            if (maxLen <= 0) {
                String longestText = null;
                // When the adapter gives no label length, the longest text near the current index
                // is used. The scan runs from visibleItems / 2 items before the index to
                // visibleItems items after it, within the item range.
                int width = visibleItems / 2;
                final int currentIndex = adapter.getCurrentIndex();
                final int startFrom = Math.max(currentIndex - width, 0);
                final int endAt = Math.min(currentIndex + visibleItems, adapter.getItemCount());
                for (int i = startFrom; i < endAt; i++) {
                    String text = adapter.getItemText(i);
                    if (text != null && (longestText == null || longestText.length() < text.length())) {
                        longestText = text;
                    }
                }
                maxLen = longestText != null ? longestText.length() : 0;
            }
        }
        return maxLen;
    }

    /**
     * Computes the width of the view and splits it between the items and the extra width.
     * 
     * @return the width to measure the view with
     */
    private int computeWidth(int measuredWidth, int widthMode) {
        ensureDrawables();
        boolean widthSpecified = false;
        int textLenght = getMaxTextLength();
        // the longest text length is multiplied by the width of one character
        final float computedCharWidth = (float)Math.ceil(Layout.getDesiredWidth("0", labelPaint));
        if (textLenght > 0) {
            itemWidth = (int)(computedCharWidth * (float)textLenght);
        } else {
            itemWidth = 0;
        }

        itemWidth += addItemSpace;

        extraWidth = 0;
        if (widthMode == MeasureSpec.EXACTLY) {
            // UNSPECIFIED --> width of the view will be computed from the
            // content (labels)
            // AT_MOST --> If the width of the content exceeds the available
            // width, will create a NEW width and split the difference between
            // components like label and items.
            // EXACTLY --> no need to do extra computation --> the view will
            // be constrained to the size set in the layout.
            widthSpecified = true;
        } else {
            int desiredWidth = itemWidth + extraWidth + basePadding + rightPadding;
            if (extraWidth > 0) {
                desiredWidth += labelOffset;
            }

            desiredWidth = Math.max(desiredWidth, getSuggestedMinimumWidth());

            if (widthMode == MeasureSpec.AT_MOST && measuredWidth < desiredWidth) {
                widthSpecified = true;
            } else {
                measuredWidth = desiredWidth;
            }
        }

        if (widthSpecified) {
            // Split the available width between the items and the extra width.
            int availableWidth = measuredWidth - labelOffset - basePadding - rightPadding;
            // Check whether there is any space left for us to work with
            if (availableWidth <= 0) {
                itemWidth = extraWidth = 0;
            }
            if (extraWidth > 0) {
                // split the available width proportionally
                itemWidth = (int)((double)itemWidth * availableWidth / (itemWidth + extraWidth));
                extraWidth = availableWidth - itemWidth;
            } else {
                itemWidth = availableWidth + labelOffset;
            }
        }

        return measuredWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int childWidthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = computeWidth(MeasureSpec.getSize(widthMeasureSpec), childWidthSpecMode);
        wheelContainer.setMinimumWidth(width);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        measureChild(wheelContainer, childWidthSpec, heightMeasureSpec);

        int heightMeasureSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMeasureSpecMode == MeasureSpec.EXACTLY) {
            // the height is fixed.
            if (wheelContainer.getChildCount() > 0) {
                itemHeight = wheelContainer.getChildAt(0).getMeasuredHeight();
            }

        } else {
            // need to compute height
            int height = getDesiredHeight();
            if (heightMeasureSpecMode == MeasureSpec.AT_MOST) {
                // Specified allowed height.
                heightSize = Math.min(height, heightSize);
            } else
                heightSize = height;
        }
        setMeasuredDimension(width, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selectionDrawable != null) {
            drawSelection(canvas);
        }
        drawShadows(canvas);
    }

    protected void drawShadows(Canvas canvas) {
        final int scrollY = getScrollY();
        topShadow.setBounds(0, scrollY, getWidth(), scrollY + itemHeight);
        topShadow.draw(canvas);

        bottomShadow.setBounds(0, scrollY + getHeight() - itemHeight, getWidth(), scrollY + getHeight());
        bottomShadow.draw(canvas);
    }

    protected void drawSelection(Canvas canvas) {
        final int scrollY = getScrollY();
        final int halfHeight = getHeight() / 2;
        final int halfItem = itemHeight / 2;
        selectionDrawable.setBounds(0, halfHeight - halfItem + scrollY, getWidth(), halfHeight + halfItem + scrollY);
        selectionDrawable.draw(canvas);
    }

    /**
     * Indicates whether the diff is greater than the touch slop and if it is,
     * starts the dragging of the list
     * 
     * @param yDiff Difference between the last known Y position and the
     *            current Y position
     * @return true if the list has started being dragged
     */
    private boolean beginDrag(int yDiff) {
        // A move becomes a drag only after it passes the system touch slop. The slop already
        // travelled is stored in dragOffset so that it is subtracted later, and the content does
        // not jump.
        if (Math.abs(yDiff) > touchSlop) {
            touchState = 3; // Scrolling state
            dragOffset = yDiff; // Distance moved before dragging started
            setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);

            // Once dragging starts, the parent must not take the gesture away from the wheel.
            requestDisallowInterceptTouchEvent(true);

            return true;
        }

        return false;
    }

    /**
     * Sets the current scroll state of the wheel
     * 
     * @param state The new state of being scrolled
     */
    private void setScrollState(int state) {
        // Repeating the current state does nothing, so the idle snap and the listener call happen
        // only once for each transition.
        if (state == this.scrollState)
            return;

        // On becoming idle, the wheel snaps to the nearest item. If it stopped more than half an
        // item from center, the index advances one step toward the side it moved to before the
        // smooth scroll back to centerOffset.
        if (state == OnScrollListener.SCROLL_STATE_IDLE) {
            int diff = Math.abs(getScrollY() - centerOffset);
            if (diff > itemHeight >> 1) {
                int direction = (getScrollY() > centerOffset) ? -1 : 1;
                refreshItems(((itemHeight - diff) * direction), direction);
            }
            notifyScrollListeners(0, 0);
            smoothScrollTo(0, centerOffset);
        }

        scrollState = state;
    }

    /**
     * Scroll the list by a specified amount
     * 
     * @param yMoved Distance to scroll by in pixels
     */
    private void scrollByDelta(int yDiff, int yMoved) {
        // This method reads the adapter without a null check, so an adapter must be set before any
        // drag or fling.
        int newScrollY = getScrollY() - yMoved;

        // if its the top or bottom of the list
        if ((adapter.getCurrentIndex() == 0 && newScrollY > centerOffset)
                || (adapter.getCurrentIndex() == (adapter.getItemCount() - 1) && newScrollY < centerOffset)) {
            scrollTo(0, centerOffset);
        } else {
            // pos is the distance dragged away from the center. Within one item height either way
            // the view just scrolls. Beyond that, pos / itemHeight whole items are rotated through
            // the text and pos % itemHeight remains as a pixel offset. For example, pos = 95 with
            // 40 px items moves the index by 2 and keeps a 15 px remainder.
            int pos = centerOffset - newScrollY;
            if (newScrollY < (centerOffset + itemHeight) && newScrollY >= (centerOffset - itemHeight)) {
                scrollTo(0, newScrollY);
            } else {
                refreshItems(-(pos % itemHeight), (pos / itemHeight));
            }
        }
    }

    public void resetScroll() {
        // The fling is cancelled before the items are refreshed. Without that, a pending frame
        // would scroll the refreshed items.
        if (flinger != null) {
            final Handler handler = getHandler();
            if (handler != null) {
                handler.removeCallbacks(flinger);
            }
            flinger.finishFling();
        }
        refreshItems(0, 0);
    }

    /**
     * refresh all items. 1. move the items (set texts) which is out of view to opposite of the scrollY 2. scroll
     * scrollY to a center position ready for touch event.
     * 
     * @param offset Extra scroll offset from the center position
     * @param indexOffset Number of items to move the current index by
     */
    private void refreshItems(int offset, int indexOffset) {

        // centerOffset is the scroll position that puts the middle of the item column at the
        // middle of the view. With 7 item views of 40 px in a 200 px view it is (280 - 200) / 2 =
        // 40.
        centerOffset = (itemHeight * itemViewCount - getHeight()) / 2;

        int from = 0;
        int to = itemViewCount;

        // ------- update text -------
        if (indexOffset != 0) {
            int index = adapter.getCurrentIndex();
            // The new index is clamped to the range 0 to getItemCount() - 1. indexOffset is then
            // recomputed from the clamped value, so the text shifting below moves only as far as
            // the index really moved.
            index = NumberUtils.clamp(index + indexOffset, 0, adapter.getItemCount() - 1);
            indexOffset = index - adapter.getCurrentIndex();
            adapter.setCurrentIndex(index);
            // Moving forward shifts each text down by indexOffset views, starting from the bottom
            // so that no source is overwritten before it is read. Only the top 'to' views are left
            // for the refill loop.
            if (indexOffset > 0) {
                to = Math.min(indexOffset, itemViewCount);
                for (int i = itemViewCount - 1; i >= to; i--) {
                    TextView view = itemViews.get(i);
                    view.getText();
                    view.setText(itemViews.get(i - indexOffset).getText());
                    view.requestLayout();
                }
            } else if (indexOffset < 0) {
                // Moving backward shifts each text up by -indexOffset views, starting from the
                // top. Only the views from 'from' to the end are left for the refill loop.
                from = Math.max(0, itemViewCount + indexOffset);
                for (int i = 0; i < from; i++) {
                    TextView view = itemViews.get(i);
                    view.getText();
                    view.setText(itemViews.get(i - indexOffset).getText());
                    view.requestLayout();
                }
            }
        }

        int index = adapter.getCurrentIndex();
        final int middleItem = getMiddleIndex();
        for (int i = from; i < to; i++) {
            CharSequence text;
            // Item view i shows adapter item index - i + middleItem, so the middle view holds the
            // current index. Positions outside the adapter range show an empty string.
            int v = index - i + middleItem;
            if (v < 0 || v >= adapter.getItemCount()) {
                text = "";
            } else {
                text = adapter.getItemText(v);
            }
            TextView view = itemViews.get(i);
            view.getText();
            view.setText(text);
            view.requestLayout();
        }
        // Setting the text moves the content by whole items, so the scroll jumps back near the
        // center. Only the leftover partial offset is kept.
        scrollTo(0, centerOffset + offset);
    }

    /**
     * middle Item divides itemViewCount into <before> and <after>
     * 
     * @return index of the middle item view
     */
    protected int getMiddleIndex() {
        return itemViewCount / 2;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;

        int action = event.getAction();
        // Stores the current y-motion
        final int y = (int)event.getY();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // A down event during a fling keeps the fling state, and onTouchEvent then turns it
            // into a drag.
            if (touchState != 4) { // != FLING_STATE
                downY = y;
                touchState = 0; // TOUCH_STATE_REST
            }
            // Integer.MIN_VALUE marks that no move has been seen yet. The first move then uses its
            // full distance from the drag start instead of a per-event delta.
            lastTouchY = Integer.MIN_VALUE;
            break;
        case MotionEvent.ACTION_MOVE:
            switch (touchState) {
            case 0: // TOUCH_STATE_REST
                if (beginDrag(y - downY)) {
                    result = true;
                }
                break;
            default:
                break;
            }
            break;
        case MotionEvent.ACTION_UP:
            touchState = -1; // TOUCH_STATE_NONE
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            break;
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Stores the current x-motion
        final int x = (int)event.getX();
        final int y = (int)event.getY();

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            if (touchState != 4) { // != FLING_STATE
                touchState = 0; // TOUCH_STATE_REST
                if (pendingTap == null)
                    pendingTap = new TapTimeoutRunnable();
                // After the tap timeout, TapTimeoutRunnable advances the rest state. MOVE handles
                // rest, tap and the state after timeout in the same way.
                postDelayed(pendingTap, ViewConfiguration.getTapTimeout());
            } else {
                // Touching the wheel during a fling catches the fling and starts a drag right
                // away, with no slop. Edge touches are ignored.
                if (event.getEdgeFlags() != 0) {
                    return false;
                }
                touchState = 3; // TOUCH_STATE_SCROLL_Y
                dragOffset = 0;
                setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }
            downY = y;
            lastTouchY = Integer.MIN_VALUE;
            break;

        case MotionEvent.ACTION_MOVE:
            int yDiff = y - downY;
            switch (touchState) {
            case 0: // TOUCH_STATE_REST
            case 1: // TOUCH_STATE_TAP
            case 2: { // TOUCH_STATE_SCROLL_X
                beginDrag(yDiff);
                return true;
            }
            case 3: // TOUCH_STATE_SCROLL_Y
                if (y != lastTouchY) {
                    int pixelsMoved = yDiff - dragOffset;
                    // The first move after a down uses the full movement minus the slop. Later
                    // moves use the distance since the previous event.
                    int diff = (lastTouchY != Integer.MIN_VALUE) ? y - lastTouchY : pixelsMoved;
                    scrollByDelta(pixelsMoved, diff);
                    lastTouchY = y;
                }
                return true;

            case 4:
            default:
                return true;
            }

        case MotionEvent.ACTION_CANCEL:
            touchState = -1; // TOUCH_STATE_NONE
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            break;

        case MotionEvent.ACTION_UP:
            switch (touchState) {
            case 3: // TOUCH_STATE_SCROLL_Y
                VelocityTracker velocity = this.velocityTracker;
                // Velocity is in pixels per second and capped at one sixth of the system maximum
                // fling velocity.
                velocity.computeCurrentVelocity(1000, maxVelocity);
                int initialVelocity = (int)velocity.getYVelocity();

                if (Math.abs(initialVelocity) > minVelocity) {
                    if (flinger == null)
                        flinger = new FlingRunnable();
                    // The velocity is negated because dragging down lowers the scroll position.
                    flinger.fling(-initialVelocity);
                    setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                } else {
                    touchState = -1; // TOUCH_STATE_NONE
                    setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
                break;
            case 0: // TOUCH_STATE_REST
            case 1: // TOUCH_STATE_TAP
            case 2: { // TOUCH_STATE_SCROLL_X
                touchState = -1; // TOUCH_STATE_NONE
                break;
            }
            case 4: // FLING_STATE
            }

            if (this.velocityTracker != null) {
                this.velocityTracker.recycle();
                this.velocityTracker = null;
            }
            break;

        }

        return true;
    }

    protected TextPaint createItemPaint(final int textSize) {
        TextPaint itemPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        itemPaint.setTextSize(textSize);
        itemPaint.setShadowLayer(.5f, 0, .5f, Color.WHITE);
        itemPaint.setColor(Color2.BLACK);
        return itemPaint;
    }

    /**
     * You can use this class to hold various views associated with this wheel control.
     */
    public static class ItemHolder {
        private final TextView textView;
        private final View itemView;

        public TextView getTextView() {
            return textView;
        }

        public View getItemView() {
            return itemView;
        }

        public ItemHolder(TextView textView) {
            this(textView, textView);
        }

        public ItemHolder(TextView textView, View itemView) {
            this.textView = textView;
            this.itemView = itemView;
        }
    }

    /**
     * Runnable used for the taps
     */
    final class TapTimeoutRunnable implements Runnable {
        @Override
        public void run() {
            if (touchState == 0) {
                // TOUCH_STATE_REST
                touchState = 1; // TOUCH_STATE_TAP
                touchState = 2; // TOUCH_STATE_SCROLL_X
            }
        }
    }

    /**
     * Fling runnable used to implement the WheelView-fling semantics
     */
    private class FlingRunnable implements Runnable {
        /**
         * Scroller responsible for fling like scrolling
         */
        private Scroller scroller;

        /**
         * Last Y position reported by the scroller
         */
        private int lastY;

        public FlingRunnable() {
            scroller = new Scroller(getContext());
        }

        public void fling(int initVel) {
            // The scroller runs in the range 0 to Integer.MAX_VALUE. A negative velocity therefore
            // starts at the top so it has room to decrease.
            int initialY = initVel < 0 ? Integer.MAX_VALUE : 0;
            this.lastY = initialY;
            scroller.fling(0, initialY, 0, initVel, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            touchState = 4; // FLING_STATE
            post(this);
        }

        private void finishFling() {
            touchState = -1; // TOUCH_STATE_NONE
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }

        @Override
        public void run() {
            // Any state other than fling, such as a touch that caught the fling, stops these
            // repeated posts.
            if (touchState == 4) {
                final Scroller scroller = this.scroller;
                boolean more = scroller.computeScrollOffset();
                int y = scroller.getCurrY();

                // Each step moves the content by the change since the last frame. The step is
                // capped at one view height so a fast fling cannot skip past the rotation that
                // scrollByDelta does.
                int delta = this.lastY - y;

                if (delta > 0)
                    delta = Math.min(getHeight(), delta);
                else
                    delta = Math.max(-getHeight(), delta);

                scrollByDelta(delta, delta);
                if (more) {
                    invalidate();
                    this.lastY = y;
                    post(this);
                } else {
                    finishFling();
                }
            }
        }
    }

}
