/*
 * Adds typed binding to SelectableAdapter: each holder receives the item at its position, cast to
 * the data type D.
 */
package atws.shared.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class TypedAdapter<VH extends TypedAdapter.TypedViewHolder<D>, D> extends SelectableAdapter {

    public TypedAdapter(boolean selectOnItemClick) {
        super(selectOnItemClick);
    }

    public abstract static class TypedViewHolder<D> extends SelectableViewHolder {
        public TypedViewHolder(View view, SelectableAdapter adapter) {
            super(view, adapter);
        }

        public abstract void bindData(D data);
    }

    public void bindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder, position);
        // The base bind runs first. The item is then cast without a check, so a wrong type
        // surfaces only when the holder uses it in bindData.
        holder.bindData((D) getItemAt(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both untyped entry points cast to VH, which selects the typed overload rather than
        // calling themselves again.
        bindViewHolder((VH) holder, position);
    }

    public void bindViewHolder(SelectableViewHolder holder, int position) {
        bindViewHolder((VH) holder, position);
    }
}
