/*
 * A RecyclerView adapter that lists one IbKeyErrorInfo for every ErrorCode constant, in
 * declaration order, and binds each error's constant name and description into a row. The
 * SelectableAdapter lookups go through small helpers. getItemAt returns items[position] via
 * selectPosition. findPosition maps an item back to its index via setSelectionListener, using the
 * error's ordinal. This works because items[i] is built from ErrorCode.values()[i], so ordinal and
 * list index always coincide.
 */
package atws.activity.debug.ibkey;

import AlvoVik.ErrorCode;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.ibkey.IbKeyErrorInfo;
import atws.shared.ui.SelectableAdapter;

public class ErrorsAdapter extends SelectableAdapter {

    private final IbKeyErrorInfo[] items;
    private final LayoutInflater inflater;

    @Override
    protected int findPosition(Object model) {
        // The model is cast to IbKeyErrorInfo, so any other type throws ClassCastException. A null
        // model yields -1.
        return setSelectionListener((IbKeyErrorInfo) model);
    }

    @Override
    protected Object getItemAt(int position) {
        return selectPosition(position);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ErrorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    protected IbKeyErrorInfo selectPosition(int position) {
        // No bounds check: a position outside 0..length-1 throws ArrayIndexOutOfBoundsException.
        return items[position];
    }

    protected int setSelectionListener(IbKeyErrorInfo info) {
        // The ordinal doubles as the list index because the constructor fills items in values()
        // order; for example, the constant with ordinal 2 sits at items[2].
        return info == null ? -1 : info.getError().ordinal();
    }

    public ErrorsAdapter(Context context) {
        // The list is fixed at construction, and its size always equals the number of ErrorCode
        // constants.
        ErrorCode[] errors = ErrorCode.values();
        items = new IbKeyErrorInfo[errors.length];
        for (int i = 0; i < errors.length; i++) {
            items[i] = new IbKeyErrorInfo(errors[i]);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ErrorViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.ibkey_errors_recycler_view_item, parent, false);
        return new ErrorViewHolder(view, this);
    }

    public void bindHolder(ErrorViewHolder holder, int position) {
        // The base binding runs first so its selection state is applied before the texts are
        // set.
        super.onBindViewHolder(holder, position);
        IbKeyErrorInfo item = items[position];
        // Shows the enum constant's name, while the description comes from the info object.
        holder.nameView.setText(item.getError().name());
        holder.descriptionView.setText(item.getDescription());
    }

    /**
     * Looks both text views up once per inflated row, so binding only sets text.
     */
    public static class ErrorViewHolder extends SelectableViewHolder {

        public final TextView nameView;
        public final TextView descriptionView;

        public ErrorViewHolder(View itemView, SelectableAdapter adapter) {
            super(itemView, adapter);
            nameView = (TextView) itemView.findViewById(R.id.nameTextView);
            descriptionView = (TextView) itemView.findViewById(R.id.descriptionTextView);
        }
    }

}
