/*
 * Editable spinner: a view group holding an EditText and plus and minus buttons, with a
 * PopupWindow whose ListView shows the adapter's items. The selection is kept as selectedPosition
 * plus selectedText, and setAdapter, selectText and the plus/minus handler keep the two in step.
 * Typed text is committed through the adapter's findPosition when the editor action fires, when
 * focus is lost, when getSelection is called and before the drop-down or a plus/minus step runs.
 * setAdapter has to come before any selection, since most paths do nothing while the adapter is
 * null. On platforms before Lollipop the background is tinted by hand from the control colours.
 */
package atws.shared.ui.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.DimenRes;
import atws.shared.AppResources.DrawableRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StyleableIds;
import atws.shared.AppResources.ViewIds;
import atws.shared.ui.RepeatClickListener;
import atws.shared.ui.ExpandedTouchDelegate;

public class TwsSpinnerEditor<T extends TwsSpinnerEditor.TwsSpinnerAdapter> extends ViewGroup {

    private View plusButton;
    private View minusButton;
    private EditText editText;

    private ListView listView;
    private PopupWindow popupWindow;

    private CharSequence selectedText;
    /**
     * -1 means nothing is selected, either before setAdapter runs or when the adapter is empty.
     */
    private int selectedPosition = -1;

    private DisplayMetrics displayMetrics;
    private InputMethodManager inputMethodManager;

    private OnSelectionChangedListener onSelectionChangedListener;

    private final Rect hitRect = new Rect();
    private final Rect contentRect = new Rect();
    /**
     * Created on the first click from the window's visible display frame and reused for every
     * later drop-down; its bottom may later be pushed down to the screen height.
     */
    private Rect dropDownBounds;

    /**
     * Bit mask from the extendedTouchArea attribute; 0 turns the parent's touch delegate off.
     */
    private int extendedTouchArea;

    /**
     * Either LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT or a size in pixels; it defaults
     * to -1, which equals MATCH_PARENT.
     */
    private int dropDownWidth;
    private int dropDownMinWidth;

    private boolean allowArbitraryText;

    private T adapter;
    private ColorStateList colorStateList;

    /**
     * These colours, filters and colorStateList are filled in only before Lollipop and read only
     * under the same version check.
     */
    private int disabledColor;
    private int activatedColor;
    private int normalColor;

    private ColorFilter disabledFilter;
    private ColorFilter activatedFilter;
    private ColorFilter normalFilter;

    public static interface OnSelectionChangedListener {
        void onItemSelected(TwsSpinnerEditor spinnerEditor, int position);
    }

    /**
     * findPosition returns -1 when no item matches the text, and getInputType sets the EditText's
     * input type when the adapter is attached.
     */
    public static interface TwsSpinnerAdapter extends ListAdapter {
        int findPosition(CharSequence text);
        String getItemText(int position);
        int getInputType();
    }

    /**
     * @param context - context
     * @param attrs - xml attrs
     * @param defStyle - default style
     * @param popupLayoutId - layout id of the drop down popup window
     * @param listViewId - id of the list view inside the popup
     */
    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyle, int popupLayoutId, int listViewId) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, because the view becomes the popup's content.
        View popupLayout = inflater.inflate(popupLayoutId, null);
        initViews(context, attrs, defStyle, popupLayout, (ListView) popupLayout.findViewById(listViewId));
    }

    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyle, View listViewLayout, ListView listView) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle, listViewLayout, listView);
    }

    protected PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setOnItemSelectedListener(OnSelectionChangedListener listener) {
        this.onSelectionChangedListener = listener;
    }

    /**
     * Arbitrary text is text entered by the user for which the TwsSpinnerAdapter has no item.
     * When allowed, such text is kept in the editor instead of being replaced.
     */
    public void setAllowArbitraryText(boolean allow) {
        this.allowArbitraryText = allow;
    }

    public TwsSpinnerEditor(Context context) {
        this(context, null);
    }

    public TwsSpinnerEditor(Context context, AttributeSet attrs) {
        this(context, attrs, ColorIds.spinnerStyle);
    }

    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, LayoutIds.twsspinnereditor_popup, ViewIds.listView);
    }

    @SuppressLint("NewApi")
    private void initViews(Context context, AttributeSet attrs, int defStyle, View listViewLayout, ListView listView) {

        inputMethodManager = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        boolean showPlusMinusControls = true;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.TwsSpinnerEditor, defStyle, 0);
        try {
            this.listView = listView;
            this.listView.setClickable(true);
            this.listView.setOnItemClickListener(new ItemClickListener());

            popupWindow = new PopupWindow(context, attrs, defStyle);
            popupWindow.setFocusable(true);
            popupWindow.setContentView(listViewLayout);

            showPlusMinusControls = a.getBoolean(StyleableIds.TwsSpinnerEditor_plusMinusControls, true);

            dropDownWidth = a.getLayoutDimension(StyleableIds.TwsSpinnerEditor_android_dropDownWidth, -1);
            dropDownMinWidth = a.getDimensionPixelSize(StyleableIds.TwsSpinnerEditor_dropDownMinWidth, -1);
            extendedTouchArea = a.getInt(StyleableIds.TwsSpinnerEditor_extendedTouchArea, 0);

            initColors(a, listViewLayout);
        } finally {
            a.recycle();
        }

        applyBackgroundPadding();

        // The EditText has no id and does not save its own state; its text is saved through
        // SavedState instead.
        editText = new EditText(context, attrs, android.R.attr.spinnerItemStyle);
        editText.setId(View.NO_ID);
        editText.setSaveEnabled(false);
        editText.setBackground(null);
        editText.setOnEditorActionListener(new EditorActionListener());
        editText.setOnFocusChangeListener(new FocusChangeListener());
        editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editText.setFocusableInTouchMode(true);
        editText.setClickable(true);
        editText.setSelectAllOnFocus(true);
        editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int plusMinusIconSize = getResources().getDimensionPixelSize(DimenRes.plus_minus_icon_size);

        plusButton = new View(context);
        plusButton.setBackgroundResource(DrawableRes.button_plus);
        // Plus moves toward position 0 and minus toward the end; with DoubleRangeAdapter, whose
        // values descend, this raises or lowers the number.
        plusButton.setOnClickListener(new OnPlusMinusClickListener(-1));
        plusButton.setOnTouchListener(new RepeatClickListener());
        plusButton.setLayoutParams(new LayoutParams(plusMinusIconSize, LayoutParams.MATCH_PARENT));

        minusButton = new Button(context);
        minusButton.setBackgroundResource(DrawableRes.button_minus);
        minusButton.setOnClickListener(new OnPlusMinusClickListener(1));
        minusButton.setOnTouchListener(new RepeatClickListener());
        minusButton.setLayoutParams(new LayoutParams(plusMinusIconSize, LayoutParams.MATCH_PARENT));

        if (!showPlusMinusControls) {
            plusButton.setVisibility(View.GONE);
            minusButton.setVisibility(View.GONE);
        }

        // Calls super directly, because this class's own addView overloads all throw.
        super.addView(editText, -1, editText.getLayoutParams());
        super.addView(plusButton, -1, plusButton.getLayoutParams());
        super.addView(minusButton, -1, minusButton.getLayoutParams());

        onInit(context, attrs, defStyle, listViewLayout, listView);
    }

    private void initColors(TypedArray a, View listViewLayout) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            listViewLayout.setBackgroundDrawable(a.getDrawable(StyleableIds.TwsSpinnerEditor_android_windowBackground));

            float disabledAlpha = a.getFloat(StyleableIds.TwsSpinnerEditor_android_disabledAlpha, 1F);
            normalColor = a.getColor(StyleableIds.TwsSpinnerEditor_colorControlNormal, 0);

            // Scales the alpha of the normal colour and keeps its RGB. For example, alpha 0.5 on
            // 0xFF336699 gives round(127.5) = 0x80, so the result is 0x80336699.
            disabledColor = (Math.round(disabledAlpha * Color.alpha(normalColor)) << 24) | (normalColor & 0x00ffffff);
            activatedColor = a.getColor(StyleableIds.TwsSpinnerEditor_colorControlActivated, 0);

            normalFilter = new PorterDuffColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            disabledFilter = new PorterDuffColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
            activatedFilter = new PorterDuffColorFilter(activatedColor, PorterDuff.Mode.SRC_IN);

            // The first matching state set wins, so disabled beats every other state; focused,
            // activated, pressed, checked and selected all map to the activated colour, and the
            // empty set catches the rest.
            colorStateList = new ColorStateList(
                                new int[][] {
                                        new int[]{-android.R.attr.state_enabled},
                                        new int[]{android.R.attr.state_focused},
                                        new int[]{android.R.attr.state_activated},
                                        new int[]{android.R.attr.state_pressed},
                                        new int[]{android.R.attr.state_checked},
                                        new int[]{android.R.attr.state_selected},
                                        new int[]{}},
                                new int[]{
                                    disabledColor,
                                    activatedColor,
                                    activatedColor,
                                    activatedColor,
                                    activatedColor,
                                    activatedColor,
                                    normalColor});
        }
    }

    public Spannable getText() {
        return editText.getText();
    }

    /**
     * Copies the background drawable's padding onto the view, so children are laid out inside it.
     */
    private void applyBackgroundPadding() {
        if (getBackground() != null) {
            Rect padding = new Rect();
            getBackground().getPadding(padding);
            setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the state down so the text field and both buttons are enabled or disabled along
        // with the view.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setEnabled(enabled);
        }
    }

    /**
     * Measures at most three items starting at the selection, moved back so they fit before the
     * end, plus one more item for each side that has items beyond them. With 10 items and
     * selection 0 it measures 0, 1, 2 and 9; with selection 9 it measures 7, 8, 9 and 0.
     */
    private int measureContentWidth() {
        int maxWidth = 0;

        if (adapter != null) {
            View itemView = null;
            int itemType = 0;

            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            int start = Math.max(0, selectedPosition);
            int end = Math.min(adapter.getCount(), start + 3);

            start = Math.max(0, end - 3);
            int count = end - start;

            if (start > 0) {
                count++;
            }
            if (end < adapter.getCount()) {
                count++;
            }

            for(int position = 0; position < count; position++) {
                int index = start + position;
                if (index >= end) {
                    if (start > 0) {
                        start = 0;
                        index = 0;
                    } else {
                        index = adapter.getCount() - 1;
                    }
                }

                int positionType = adapter.getItemViewType(index);
                // A recycled view is dropped when the view type changes, because it cannot be
                // reused for another type.
                if (positionType != itemType) {
                    itemType = positionType;
                    itemView = null;
                }

                itemView = adapter.getView(index, itemView, this);
                if (itemView.getLayoutParams() == null) {
                    itemView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
                itemView.measure(widthMeasureSpec, heightMeasureSpec);
                maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
            }
        }
        return maxWidth;
    }

    /**
     * Places the child against the right edge of the remaining space and then shrinks contentRect,
     * so the next child sits to its left; a GONE child takes no space.
     */
    private void layoutRightAligned(View child) {
        if (child.getVisibility() != GONE) {
            child.layout(
                    contentRect.right - child.getMeasuredWidth(),
                    contentRect.top,
                    contentRect.right,
                    contentRect.top + child.getMeasuredHeight());
            contentRect.right -= child.getMeasuredWidth();
        }
    }

    private void updateTouchDelegate() {
        // Assumes the parent is a View; the delegate is installed on the parent.
        View delegate = (View)getParent();
        if (extendedTouchArea == 0) {
            delegate.setTouchDelegate(null);
        } else {
            getHitRect(hitRect);

            // An all-zero hit rect means the view has not been placed yet, so the delegate is left
            // as it is.
            if (hitRect.left != 0 || hitRect.top != 0 || hitRect.right != 0 || hitRect.bottom != 0) {
                boolean storedChanges = false;
                // extendedTouchArea flags: 1 = top, 2 = bottom, 4 = left, 8 = right
                if ((extendedTouchArea & 4) > 0) {
                    hitRect.left = 0;
                    storedChanges = true;
                }
                if ((extendedTouchArea & 1) > 0) {
                    hitRect.top = 0;
                    storedChanges = true;
                }
                if ((extendedTouchArea & 8) > 0) {
                    // Flags 4 | 8 = 12, for example, stretch the touch area across the parent's
                    // full width while keeping this view's top and bottom.
                    hitRect.right = delegate.getWidth();
                    storedChanges = true;
                }
                if ((extendedTouchArea & 2) > 0) {
                    hitRect.bottom = delegate.getHeight();
                    storedChanges = true;
                }

                if (storedChanges) {
                    delegate.setTouchDelegate(new ExpandedTouchDelegate(hitRect, this));
                }
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int[] drawableState = getDrawableState();
            // A colour of 0 means no state matched, so the tint is cleared; any other colour picks
            // the prebuilt filter that has the same value.
            int color = colorStateList.getColorForState(drawableState, 0);

            if (color == 0) {
                getBackground().clearColorFilter();
            } else if (color == normalColor) {
                getBackground().setColorFilter(normalFilter);
            } else if (color == activatedColor) {
                getBackground().setColorFilter(activatedFilter);
            } else if (color == disabledColor) {
                getBackground().setColorFilter(disabledFilter);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        // Only the text is saved; the position is found again from that text on restore.
        ss.text = editText.getText().toString();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restoring selects the saved text and notifies the listener, but only when an adapter is
        // already attached.
        if (adapter != null) {
            setSelection(ss.text);
        }
    }

    private static class SavedState extends BaseSavedState {
        private String text = "";

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            text = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(text);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured first so their measured widths are ready for onLayout; the view's
        // own size comes from the default ViewGroup measuring.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        contentRect.left = getPaddingLeft();
        contentRect.top = getPaddingTop();
        // Computed in the view's own coordinates, so its offset in the parent is subtracted out.
        contentRect.right = right - left - getPaddingRight();
        contentRect.bottom = bottom - top - getPaddingBottom();

        // The plus button goes to the far right, minus just left of it, and the text field fills
        // what remains.
        layoutRightAligned(plusButton);
        layoutRightAligned(minusButton);
        editText.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);

        updateTouchDelegate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissed here so that the popup does not outlive the view's window.
        popupWindow.dismiss();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
        // The drop-down opens only when no click listener handled the click, and in that case the
        // click is always reported as handled.
        boolean handled = super.performClick();
        if (!handled) {
            handled = true;

            if (!popupWindow.isShowing()) {
                if (dropDownBounds == null) {
                    dropDownBounds = new Rect();
                    getWindowVisibleDisplayFrame(dropDownBounds);
                }

                // The keyboard is hidden before the popup is shown; hideSoftInputAndResize relies
                // on dropDownBounds, which is set just above.
                hideSoftInputAndResize();
                showDropDown();
            }
        }
        return handled;
    }

    private void showDropDown() {
        if (adapter != null) {
            // Commits any typed text first, so the list opens at the item that matches it.
            if (editText.hasFocus()) {
                setSelection(editText.getText());
            }

            final int[] location = new int[2];
            getLocationOnScreen(location);

            // Posted so it runs after the list is laid out; the offset puts the selected row level
            // with the editor's screen position, minus the popup's top padding and the top of the
            // bounds.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionFromTop(selectedPosition, location[1] - getListViewTopOffset());
                }
            });

            int width;
            switch(dropDownWidth) {
                case LayoutParams.WRAP_CONTENT:
                    width = measureContentWidth();
                    break;
                case LayoutParams.MATCH_PARENT:
                    width = getWidth() - getPaddingLeft() - getPaddingRight();
                    break;
                default:
                    width = dropDownWidth;
            }
            // The minimum width is applied before the popup background's side padding is added on
            // top.
            width = Math.max(width, dropDownMinWidth);

            Rect pBackgroundPadding = new Rect();
            popupWindow.getBackground().getPadding(pBackgroundPadding);
            width += pBackgroundPadding.left + pBackgroundPadding.right;

            popupWindow.setWidth(width);
            // The popup fills the visible frame from top to bottom; it is placed at the editor's
            // screen x, moved left by the background padding.
            popupWindow.setHeight(dropDownBounds.bottom - dropDownBounds.top);
            onPopupShowing();
            popupWindow.showAtLocation(TwsSpinnerEditor.this, Gravity.NO_GRAVITY, location[0] + dropDownBounds.left - pBackgroundPadding.left, dropDownBounds.top);
        }
    }

    private void hideSoftInputAndResize() {
        // Once the keyboard has actually hidden, the popup is stretched down to the full screen
        // height, unless the bounds already reach it; the display metrics are read once and
        // cached.
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0, new ResultReceiver(getHandler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == InputMethodManager.RESULT_HIDDEN) {
                    if (displayMetrics == null) {
                        displayMetrics = new DisplayMetrics();
                        ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                    }
                    if (dropDownBounds.bottom < displayMetrics.heightPixels) {
                        dropDownBounds.bottom = displayMetrics.heightPixels;
                        popupWindow.update(-1, dropDownBounds.bottom - dropDownBounds.top);
                    }
                }
            }
        });
    }

    private void notifySelectionChanged() {
        if (onSelectionChangedListener != null) {
            onSelectionChangedListener.onItemSelected(TwsSpinnerEditor.this, selectedPosition);
        }
    }

    /**
     * forced controls whether a real change reaches the listener. A match replaces the text with
     * the adapter's own item text, e.g. "3.50" becomes "3.5" under DoubleRangeAdapter. Without a
     * match the text is either kept as typed, leaving the selection unchanged, or reset to the
     * selected item's text.
     */
    private void selectText(CharSequence text, boolean forced) {
        if (adapter != null) {
            int position = adapter.findPosition(text);
            if (position != -1) {
                String newText = adapter.getItemText(position);
                editText.setText(newText);
                // The text is compared as well, because with DoubleRangeAdapter the same position
                // can hold a different value after a half-step change.
                if (selectedPosition != position || !selectedText.equals(newText)) {
                    selectedPosition = position;
                    selectedText = newText;
                    if (forced) {
                        notifySelectionChanged();
                    }
                }
            } else if (allowArbitraryText) {
                editText.setText(text);
            } else {
                LogUtils.logVerbose("Text = \"" + text + "\" can't be selected, because there is not data item for that.");
                if (selectedPosition != -1) {
                    editText.setText(adapter.getItemText(selectedPosition));
                }
            }
        } else {
            LogUtils.logVerbose("Adapter must be set before setSelection(CharSequence) is called on TwsSpinnerEditor");
        }
    }

    protected void onInit(Context context, AttributeSet attrs, int defStyle, View listViewLayout, ListView listView) {
    }

    // hook called right before the popup is shown
    protected void onPopupShowing() {
    }

    /**
     * Top padding of the popup background plus the top of the drop-down bounds; showDropDown
     * subtracts this from the editor's screen y.
     */
    protected int getListViewTopOffset() {
        Rect rect = new Rect();
        popupWindow.getBackground().getPadding(rect);
        return rect.top + dropDownBounds.top;
    }

    public void setAdapter(T adapter) {
        // The adapter must not be null. The first item is selected without notifying the listener.
        this.adapter = adapter;
        selectedPosition = (this.adapter.getCount() > 0) ? 0: -1;

        if (selectedPosition != -1) {
            selectedText = this.adapter.getItemText(selectedPosition);
            editText.setText(selectedText);
        }

        editText.setInputType(this.adapter.getInputType());
        listView.setAdapter(this.adapter);
    }

    /**
     * Method parses current content of the edit text and sets it as selection.
     * Parsing is done by TwsSpinnerAdapter set by setAdapter() method.
     */
    public Object getSelection() {
        // Committing the typed text here can notify the listener before the item is returned.
        if (editText.hasFocus()) {
            setSelection(editText.getText());
        }
        return selectedPosition != -1 ? adapter.getItem(selectedPosition) : null;
    }

    public void setSelection(CharSequence editText) {
        selectText(editText, true);
    }

    @Override
    public void addView(View child) {
        throw new UnsupportedOperationException("addView(View) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView(View, int) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, int, LayoutParams) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("addView(View, int, int) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, LayoutParams) is not supported in TwsSpinnerEditor");
    }

    /**
     * Step -1 is used by plus and +1 by minus. It needs at least two items, commits typed text
     * without notifying, then moves and clamps. For example, with nothing selected, -1 + -1 = -2
     * clamps to 0. The listener is always notified, even when clamping leaves the position
     * unchanged.
     */
    private class OnPlusMinusClickListener implements OnClickListener {
        private final int step;

        public OnPlusMinusClickListener(int step) {
            this.step = step;
        }

        @Override
        public void onClick(View v) {
            if (adapter != null && adapter.getCount() > 1) {
                if (editText.hasFocus()) {
                    selectText(editText.getText(), false);
                }

                int position = selectedPosition + step;
                // Guards int overflow when adding a positive step: a wrapped result is treated as
                // past the end and then clamped to the last item.
                if (step > 0 && position < selectedPosition) {
                    position = Integer.MAX_VALUE;
                }

                position = Math.max(Math.min(position, adapter.getCount() - 1), 0);
                selectedPosition = position;
                selectedText = adapter.getItemText(position);
                editText.setText(selectedText);

                notifySelectionChanged();
            }
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // Goes through the item text and findPosition rather than the position directly, so
            // the adapter can update its own state, such as DoubleRangeAdapter's half-step item,
            // before the popup closes.
            setSelection(TwsSpinnerEditor.this.adapter.getItemText(position));
            popupWindow.dismiss();
        }
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            setSelection(editText.getText());
            // Returning false lets the system still run its default handling of the action.
            return false;
        }
    }

    private class FocusChangeListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Leaving the field commits what was typed, or reverts it when the adapter rejects it
            // and arbitrary text is not allowed.
            if (!hasFocus) {
                setSelection(editText.getText());
            }
        }
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }
}
