/*
 * Fills combo item views for accounts, showing the display name, or the all-accounts string for
 * the combined entry. Once a pending account has been bound, pending accounts get a green
 * background and a pending label. One instance holds background state across bind calls, and that
 * state is shared by every view it binds.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.widget.TextView;

import app.allocation.Account;
import app.LogUtils;
import atws.shared.AppResources.AttrRes;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

/**
 * Binds an account to a combo item view. Once a pending account has been bound,
 * pending accounts get a highlighted background and a pending label, the others
 * get the original background back.
 */
public class AccountComboBinder {
    
    /**
     * Background of the first view bound to a pending account, captured before it is replaced and
     * reused for every later non-pending item.
     */
    private Drawable savedBackground;
    /**
     * Stays true until a pending account is bound. Until then backgrounds are left alone and the
     * extra label stays hidden.
     */
    private boolean firstBind = true;
    
    private final Drawable pendingBackground;

    public AccountComboBinder(Context context) {
        pendingBackground = new PaintDrawable(ViewUtils.getColor(context, AttrRes.positive_green_60));
    }

    public void bind(View view, Account item) {         
        TextView text = (TextView)view.findViewById(ViewIds.custom_combo_text);
        TextView extraText = (TextView)view.findViewById(ViewIds.extra_text_id);
        String itemText = null;
        if (item != null) {
            itemText = item.getDisplayName();
        }
        // A null item or an empty name leaves the view's previous text in place.
        if (LogUtils.isNotEmpty(itemText)) {
            itemText = item.isAllAccounts() ? ResourceLookup.getString(StringRes.ALL_ACCOUNTS) : itemText;
            text.setText(itemText);
        }
        
        final boolean isPending = (item != null) && item.isPending(); 
        if (firstBind && isPending) {
            savedBackground = view.getBackground();
            firstBind = false;
        }
        if (!firstBind) {
            view.setBackgroundDrawable(isPending ? pendingBackground : savedBackground);
            if (isPending) {
                extraText.setVisibility(View.VISIBLE);
                extraText.setText(StringRes.PENDING);
            } else {
                extraText.setVisibility(View.GONE);
            }            
        } else {
            extraText.setVisibility(View.GONE);
        }
    }
}
