/*
 * Adapts WheelView into the order-entry drop-down list. It swaps in its own item layout, paint,
 * text size and selection drawable, skips the shadow gradients, and attaches one click listener to
 * every item view. The highlighted row is not the wheel's center but whichever item view currently
 * shows the text set through setSelectedText.
 */
package atws.shared.ui.component;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.AppResources.DimenRes;
import atws.shared.AppResources.DrawableRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.lang.ResourceLookup;
import app.color.Color2;

public class DropDownWheelView extends WheelView {
    private final OnClickListener itemClickListener;
    private String selectedText;

    private static final int dropDownTextSize = ResourceLookup
            .getDimensionPixels(DimenRes.order_entry_drop_down_item_text_size);

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public DropDownWheelView(ViewGroup parent, OnClickListener itemClickListener, String selectedText) {
        super(parent.getContext());
        this.itemClickListener = itemClickListener;
        this.selectedText = selectedText;
    }

    @Override
    protected void readResources(Resources resources) {
        super.readResources(resources);
        // drop down list in Order Entry
        setTextSize(dropDownTextSize);
        // Integer.MAX_VALUE makes WheelView.ensureDrawables skip setBackgroundResource, so no
        // wheel background resource is applied.
        setBackgroundRes(Integer.MAX_VALUE);
        setSelectionDrawableRes(DrawableRes.oe_drop_down_popup_selection_bg);
        setRightPadding(ResourceLookup.getDimensionPixels(DimenRes.order_entry_drop_down_item_right_gap));
    }

    @Override
    protected ItemHolder createItemView(LayoutInflater inflater) {
        TextView itemView = (TextView)inflater.inflate(LayoutIds.order_entry_spinner_item_new, null, false);
        return new ItemHolder(itemView);
    }

    @Override
    protected TextPaint createItemPaint(int textSize) {
        TextPaint itemPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        itemPaint.setTextSize(textSize);
        itemPaint.setColor(Color2.BLACK);
        return itemPaint;
    }

    @Override
    protected int getMiddleIndex() {
        // Shifts the current item toward the bottom. With the default five visible items there are
        // seven item views, so refreshItems puts the current item in view 5 instead of view 3.
        return getItemViewCount() - 2;
    }

    @Override
    protected void drawSelection(Canvas canvas) {
        TextView view = null;
        // The first item view whose text equals selectedText gets the highlight. With no match, or
        // a null selectedText, nothing is drawn.
        for (TextView item : getItemViews()) {
            if (item.getText().equals(selectedText)) {
                view = item;
                break;
            }
        }
        if (view != null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int top = view.getTop();

            Drawable selectionDrawable = getSelectionDrawable();
            selectionDrawable.setBounds(0, top, getWidth(), top + view.getHeight());
            selectionDrawable.draw(canvas);
        }
    }

    /**
     * Left empty, so no top or bottom shadow gradients are drawn.
     */
    @Override
    protected void drawShadows(Canvas canvas) {
    }

    @Override
    protected void addItemView(ItemHolder holder) {
        super.addItemView(holder);
        // Every item view shares the listener passed to the constructor.
        holder.getItemView().setOnClickListener(itemClickListener);
    }
}
