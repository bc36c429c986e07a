package atws.shared.ui;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract RecyclerView adapter with selection support.
 * The selected state is applied to SelectableViewHolder instances when they are bound.
 */
public abstract class SelectableAdapter<VH extends SelectableAdapter.SelectableViewHolder, D> extends RecyclerView.Adapter<VH> {
	
	/**
	 * -1 means nothing is selected; every check against "no selection" uses this value, not
	 * RecyclerView.NO_POSITION.
	 */
	private int selectedPosition = -1;
	private final boolean selectOnItemClick;
	/**
	 * Every RecyclerView this adapter is attached to is scrolled to a new selection. The list
	 * holds no duplicates.
	 */
	private final List<RecyclerView> recyclerViews;
	private OnSelectionChangedListener<D> selectionListener;
	private OnItemClickListener<D> itemClickListener;
	
	public interface OnItemClickListener<D> {
		public void onItemClick(SelectableAdapter<?, D> adapter, D selectedItem, View transitionView);
	}
	
	/**
	 * Item is null when selection is reset.
	 */
	public interface OnSelectionChangedListener<D> {
		public void onSelectionChanged(SelectableAdapter<?, D> adapter, D selectedItem);
	}
	
	/**
	 * Creates adapter with given selectable behavior, if selectOnItemClick = true
	 * then selection moves to item being click, otherwise stays the same.
	 */
	public SelectableAdapter(boolean selectOnItemClick) {
		this.selectOnItemClick = selectOnItemClick;
		recyclerViews = new ArrayList<>(1);
	}
	
	/**
	 * Creates adapter with select on item click flag set to true by default.
	 */
	public SelectableAdapter() {
		this(true);
	}
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		if (!recyclerViews.contains(recyclerView)) {
			recyclerViews.add(recyclerView);
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		recyclerViews.remove(recyclerView);
	}

	/**
	 * Applies the selection state and transition name of the row. Subclasses binding their own
	 * data call this first through super.onBindViewHolder; RecyclerView's bindViewHolder is final
	 * and cannot be the hook.
	 */
	@Override
	public void onBindViewHolder(VH holder, int position) {
		// Selection is applied only on bind, so a change of selection must call notifyItemChanged
		// for both the old and the new row.
		holder.setSelected(selectedPosition == position);
		if (holder.transitionView != null) {
			// The position string gives each row a unique transition name, so a shared-element
			// transition can find the view again.
			ViewCompat.setTransitionName(holder.transitionView, Integer.toString(position));
		}
	}
	
	private void selectPosition(int position) {
		// Selection is set directly, without the click path, so the item click listener does
		// not fire.
		updateSelection(position, null);
	}
	
	/**
	 * Updates both current (previous) selected position and the new one,
	 * and informs listener when selection actually changes.
	 * 
	 * @return true in case positions were updated, false otherwise.
	 */
	private boolean updateSelection(int position, D item) {
		if (selectedPosition != position) {
			int lastSelectedPosition = selectedPosition;
			selectedPosition = position;
			boolean updated = false;
			// The old row is rebound so that it loses its selected state; -1 has no row to
			// refresh.
			if (lastSelectedPosition != -1) {
				notifyItemChanged(lastSelectedPosition);
			}
			if (selectedPosition != -1) {
				updated = true;
				notifyItemChanged(selectedPosition);
				for (RecyclerView recyclerView : recyclerViews) {
					recyclerView.scrollToPosition(selectedPosition);
				}
				// Callers may pass null, so the item is looked up from the new position before the
				// listener is told.
				if (item == null) {
					item = getItemAt(selectedPosition);
				}
			} else {
				// Clearing the selection always reports a null item, matching the
				// OnSelectionChangedListener contract.
				item = null;
			}
			if (selectionListener != null) {
				selectionListener.onSelectionChanged(this, item);
			}
			// This is true only when a real position became selected, not when the selection was
			// cleared.
			return updated;
		}
		return false;
	}
	
	private void onItemClicked(int adapterPosition, View transitionView) {
		// getAdapterPosition returns NO_POSITION while the holder is being removed or has not been
		// laid out yet, so that click is ignored.
		if (adapterPosition != RecyclerView.NO_POSITION) {
			D item = getItemAt(adapterPosition);
			boolean selectionChanged = selectOnItemClick && updateSelection(adapterPosition, item);
			if (itemClickListener != null) {
				// The transition view is passed on only when the selection did not move, since a
				// moved selection rebinds the rows.
				itemClickListener.onItemClick(this, item, selectionChanged ? null : transitionView);
			}
		}
	}
	
	public D getSelectedItem() {
		return selectedPosition != -1 ? getItemAt(selectedPosition) : null;
	}
	
	public void setSelectedItem(D item) {
		if (item == null) {
			// no item clears the selection and tells the listener (a -1 on the click path would be dropped)
			updateSelection(-1, null);
		} else {
			// An item that is not found leaves the current selection as it is and is only logged.
			int position = findPosition(item);
			if (position != -1) {
				selectPosition(position);
			} else {
				LogUtils.logRecord("Couldn't select item, because no item found for data = " + item);
			}
		}
	}
	
	public void setSelectionListener(OnSelectionChangedListener<D> listener) {
		selectionListener = listener;
	}
	
	public void setItemClickListener(OnItemClickListener<D> listener) {
		itemClickListener = listener;
	}
	
	/**
	 * Returns the adapter position of the given item, or -1 if it is not found.
	 */
	protected abstract int findPosition(D item);
	
	/**
	 * Returns the item at the given adapter position.
	 */
	protected abstract D getItemAt(int position);

	public static class SelectableViewHolder extends RecyclerView.ViewHolder {

		final public View transitionView;

		public SelectableViewHolder(View itemView, SelectableAdapter<?, ?> adapter) {
			this(itemView, null, adapter);
		}

		public SelectableViewHolder(View itemView, final View transitionView, final SelectableAdapter<?, ?> adapter) {
			super(itemView);
			this.transitionView = transitionView;
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapter position is read at click time, not at bind time, so it stays
					// correct after items are inserted or removed.
					adapter.onItemClicked(getAdapterPosition(), transitionView);
				}
			});
		}

		public void setSelected(boolean selected) {
			itemView.setSelected(selected);
		}
	}

}
