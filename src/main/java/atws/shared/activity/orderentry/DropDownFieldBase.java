package atws.shared.activity.orderentry;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.TouchDelegateGroup;
import atws.shared.util.ViewUtils;

import java.util.List;

/**
 * Drop-down selector whose host-supplied items open in an AlertDialog positioned next to its
 * anchor. The host provides the adapter, the text view, and item formatting, parsing and
 * measuring. This class keeps two items: selectedItem, which the text view shows, and
 * lastSelectedItem, the last committed choice. Tapping an item dismisses the dialog, updates the
 * shown item, and calls onSelectionChanged only when the item differs from the committed one. The
 * nested DropDownAdapter renders items through the host's formatter, highlights the selected row
 * and gives special options their own view types.
 */
public abstract class DropDownFieldBase<T> extends DialogAnchoredControl {
    private final DropDownFieldHost<T> host;
    private T lastSelectedItem;
    private T selectedItem;
    /**
     * Text paint sized like the field's label value, used to measure item widths for the dialog
     * width.
     */
    private final TextPaint paint = new TextPaint();

    public DropDownFieldBase(DropDownFieldHost host) {
        super(host);
        this.host = host;
        paint.setTextSize(ResourceLookup.getDimension(R.dimen.order_entry_label_value_text_size));
    }

    public T getSelectedItem() {
        return selectedItem;
    }

    protected TextPaint getPaint() {
        return paint;
    }

    protected DropDownFieldHost<T> getHost() {
        return host;
    }

    protected void onSelectionChanged(T oldItem, T newItem) {
    }

    protected ArrayAdapter<T> getAdapter() {
        return host.getAdapter();
    }

    /**
     * Makes the text view open the list as well as the anchor, then shows the current item in it.
     */
    public void bindView() {
        TextView textView = host.getTextView();
        if (textView != null) {
            setClickTarget(textView);
            updateText();
        }
    }

    protected void setupChoiceItems(AlertDialog.Builder builder) {
        ArrayAdapter<T> adapter = getAdapter();
        // ArrayAdapter.getPosition gives -1 for an item not in the adapter, and then no row is
        // checked. Taps go to itemClickListener, which dismisses before calling onItemSelected.
        builder.setSingleChoiceItems(adapter,
                adapter.getPosition(selectedItem),
                itemClickListener);
    }

    @Override
    protected void onItemSelected(int which) {
        T item = getAdapter().getItem(which);
        setSelectedItem(item);
        // Example: with A committed, tapping A only refreshes the text, while tapping B commits B
        // and reports (A, B). Before any commit the old item is null, so the first tap always
        // reports.
        if (lastSelectedItem == null || !lastSelectedItem.equals(item)) {
            T oldItem = lastSelectedItem;
            lastSelectedItem = item;
            onSelectionChanged(oldItem, item);
        }

        // The text style is re-applied from the host's enabled flag after every pick.
        ViewUtils.applyTextState(host.getTextView(), host.isEnabled());
    }

    public void selectPosition(int position) {
        ArrayAdapter<T> adapter = getAdapter();
        // A position outside 0..count-1, such as -1, selects whatever the host parses from a
        // single space instead.
        selectedItem = position >= 0 && position < adapter.getCount() ? adapter.getItem(position) : host.parseItem(" ");
        updateText();
        // A programmatic selection commits directly, so onSelectionChanged is not called for it.
        commitSelection();
    }

    int getSelectedPosition() {
        return getAdapter().getPosition(selectedItem);
    }

    /**
     * Changes only the shown item. lastSelectedItem stays as it is, so a later tap is still
     * compared with the old committed item.
     */
    public void setSelectedItem(T selectedItem) {
        this.selectedItem = selectedItem;
        updateText();
    }

    protected void commitSelection() {
        lastSelectedItem = selectedItem;
    }

    public void updateText() {
        TextView view = host.getTextView();
        if (view != null) view.setText(host.formatItem(selectedItem));
    }

    @Override
    protected void setValueMode(boolean valueMode) {
        TextView view = host.getTextView();
        if (view != null) {
            // The text view is hidden and its click handler removed in value mode, and shown and
            // clickable when not.
            view.setVisibility(valueMode ? View.GONE : View.VISIBLE);
            if (valueMode) {
                view.setOnClickListener(null);
            } else {
                setClickTarget(view);
            }
        }
        super.setValueMode(valueMode);
    }

    /**
     * The width is the widest item text times 1.2 plus four left gaps, and at least wheelMinWidth.
     * For example, a 100 px widest item and a 10 px gap give 160 px, unless wheelMinWidth is
     * larger.
     */
    protected int getPreferredWidth() {
        ArrayAdapter<T> adapter = getAdapter();
        float maxWidth = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // DropDownAdapter measures special options as empty text, so they add no width; other
            // adapters measure each item through the host.
            float width = (adapter instanceof DropDownAdapter) ? ((DropDownAdapter) adapter).measureItemText(paint, i) : host.measureItem(paint, adapter.getItem(i));
            maxWidth = Math.max(maxWidth, width);
        }

        return Math.max((int) (maxWidth * 1.2
                + ResourceLookup.getDimensionPixels(R.dimen.order_entry_drop_down_item_left_gap) * 4), DropDownParamItem.wheelMinWidth);
    }

    @Override
    public TouchDelegateGroup createTouchDelegate() {
        // The text view's rect is added to the same group, so touches inside either rect reach
        // their views. Nothing is added when the base returns null.
        TouchDelegateGroup group = super.createTouchDelegate();
        if (group != null) {
            TextView tv = host.getTextView();
            if (tv != null) {
                Rect textRect = host.getAnchorRect2();
                if (textRect != null) {
                    group.addDelegate(tv, textRect);
                }
            }
        }
        return group;
    }

    @Override
    protected void showDropDown(Activity parent, View view) {
        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(view.getContext());
        builder.setCancelable(true);

        setupChoiceItems(builder);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        // The list and window are restyled after show(), once the dialog has built its views.
        alertDialog.show();

        ListView list = alertDialog.getListView();
        list.setPadding(0, 0, 0, 0);
        list.setFadingEdgeLength(0);
        list.setDivider(null);

        // Any touch on the dialog's decor view dismisses it, and returning false leaves the event
        // unconsumed.
        View.OnTouchListener listener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return false;
            }
        };

        View parentView = (View) list.getParent();
        parentView.setBackgroundDrawable(new ColorDrawable(ResourceLookup.getColor(android.R.color.transparent)));
        final Window wnd = alertDialog.getWindow();
        wnd.getDecorView().setOnTouchListener(listener);

        // The window is placed against the anchor at the preferred width, within the host's parent
        // view, with the drop-down right margin.
        ViewUtils.positionWindow(wnd, getAnchorView(), getPreferredWidth(), host.getParentView(), DropDownParamItem.dropRightMargin);

        // Phones get the holo frame that matches the theme, while tablets keep the default
        // background.
        if (!ViewUtils.isTablet()) {
            int resId = ViewUtils.isDarkTheme() ? android.R.drawable.dialog_holo_dark_frame : android.R.drawable.dialog_holo_light_frame;
            wnd.setBackgroundDrawableResource(resId);
        }

        // Registering the dialog marks the selectable view selected and makes anchor taps ignored
        // until the dialog is dismissed.
        showDialog(alertDialog);
    }

    /**
     * These notify methods only forward to the host: value changed goes to beginUpdate, items
     * changed to endUpdate, and focus lost to onDataChanged.
     */
    protected void notifyValueChanged() {
        host.beginUpdate();
    }

    protected void notifyItemsChanged() {
        host.endUpdate();
    }

    protected String getValueText() {
        return host.getDefaultText();
    }

    protected void notifyFocusLost() {
        host.onDataChanged();
    }

    /**
     * The ask-IBot entry of the list was tapped.
     */
    protected void onAskIbot() {
        host.onAskIbot();
    }

    /**
     * The edit-preset entry of the list was tapped.
     */
    protected void onEditPreset() {
        host.onEditPreset();
    }

    public interface DropDownFieldHost<T> extends DialogAnchorHost {
        float measureItem(TextPaint paint, T item);

        T parseItem(String text);

        String formatItem(T item);

        ArrayAdapter<T> getAdapter();

        TextView getTextView();

        Rect getAnchorRect2();

        boolean isEnabled();

        void beginUpdate();

        void endUpdate();

        String getDefaultText();

        void onDataChanged();

        void onAskIbot();

        void onEditPreset();
    }

    /**
     * Adapter for the list. It reads its owner's host to format items and the owner's selection to
     * highlight rows.
     */
    public static class DropDownAdapter<T> extends ArrayAdapter<T> {
        private final DropDownFieldBase<T> owner;
        private final LayoutInflater inflater;

        public DropDownAdapter(Context context, int textViewResourceId, List<T> objects, DropDownFieldBase<T> owner) {
            this(context, textViewResourceId, 0, objects, owner);
        }

        public DropDownAdapter(Context context, int resource, int textViewResourceId, List<T> objects, DropDownFieldBase<T> owner) {
            super(context, resource, textViewResourceId, objects);
            this.owner = owner;
            this.inflater = LayoutInflater.from(context);
        }

        protected DropDownFieldBase<T> getOwner() {
            return owner;
        }

        protected LayoutInflater getInflater() {
            return inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When the row is a TextView, the host's formatted text replaces the text the base
            // adapter set.
            String text = owner.host.formatItem(getItem(position));

            View view = super.getView(position, convertView, parent);

            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }

            applyHighlight(position, view, true);

            return view;
        }

        /**
         * The selected row gets the semi-transparent gray. Other rows are reset to transparent
         * only when excludeChecked is true, which getView passes, so recycled rows lose an old
         * highlight.
         */
        protected void applyHighlight(int position, View view, boolean excludeChecked) {
            if (position == owner.getSelectedPosition()) {
                view.setBackgroundColor(ResourceLookup.getColor(R.color.semi_transparent_gray));
            } else if (excludeChecked) {
                view.setBackgroundColor(ResourceLookup.getColor(android.R.color.transparent));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the special option code matched on the formatted text, so rows of
            // different types are not recycled into each other.
            return SpecialOptionType.fromText(owner.host.formatItem(getItem(position))).getCode();
        }

        @Override
        public int getViewTypeCount() {
            // Codes run from 0 to 6 and there are seven constants, so every code is below this
            // count, as the list view requires.
            return SpecialOptionType.values().length;
        }

        public String getItemText(int position) {
            return getItemViewType(position) == SpecialOptionType.NORMAL.getCode() ? owner.host.formatItem(getItem(position)) : "";
        }

        public float measureItemText(TextPaint paint, int position) {
            String itemText = getItemText(position);
            return paint.measureText(itemText);
        }
    }
}
