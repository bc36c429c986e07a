/*
 * Shows a list of AuthToken objects in a RecyclerView, with selection handling inherited from
 * SelectableAdapter. The base class reaches items through getItemAt and findPosition. Each row is
 * inflated from a layout id, the default second-factor row unless another is given, and shows the
 * token's display name in labelView.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.ui.SelectableAdapter;

import com.connection.auth2.AuthToken;

import java.util.ArrayList;

/**
 * Recycler view adapter listing the available second-factor auth tokens.
 */
public class SecondFactorAdapter extends SelectableAdapter {


    private final ArrayList<AuthToken> items;
    private final LayoutInflater inflater;
    private final int layoutId;

    /**
     * Uses the standard second-factor row layout.
     */
    public SecondFactorAdapter(ArrayList<AuthToken> items, Context context) {
        this(items,context,AppResources.LayoutIds.second_factor_recycler_view_item);
    }
            
               
    public SecondFactorAdapter(ArrayList<AuthToken> items, Context context, int layoutId) {
        // A null list becomes an empty one, so getItemCount returns 0; a non-null list is kept by
        // reference, not copied.
        this.items = items == null ? new ArrayList<AuthToken>(0) : items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
    }

    @Override
    protected AuthToken getItemAt(int pos) {
        return items.get(pos);
    }

    @Override
    protected int findPosition(Object key) {
        AuthToken item = (AuthToken)key;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTokenHolder(parent,viewType);
    }

    /**
     * Prepare view holder.
     */
    public TokenViewHolder createTokenHolder(ViewGroup parent, int viewType) {
        // Passing false with the parent gives the row the parent's layout params without attaching
        // it; RecyclerView attaches it itself.
        final View view = inflater.inflate(layoutId, parent, false);
        return new TokenViewHolder(view, this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on every holder coming from createTokenHolder.
        bindTokenHolder((TokenViewHolder) holder, position);
    }

    public void bindTokenHolder(TokenViewHolder holder, int position) {
        // SelectableAdapter binds its part first, then the label is set from the token at the same
        // position.
        super.onBindViewHolder(holder, position);
        holder.labelView.setText(items.get(position).getDisplayName());
    }

    public static class TokenViewHolder extends SelectableAdapter.SelectableViewHolder {
        public final TextView labelView;
        public final ImageView iconView;
        public TokenViewHolder(View view, SelectableAdapter adapter) {
            super(view,adapter);
            labelView = (TextView) view.findViewById(AppResources.ViewIds.labelTextView);
            // iconView is always null in this holder.
            iconView = null;
        }
    }


}
