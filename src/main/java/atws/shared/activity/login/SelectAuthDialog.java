/*
 * A dialog that lets the user pick a second-factor device from a token list passed in a Bundle.
 * When read-only access is enabled, AuthToken.EMPTY is appended as an extra "enter read-only" row.
 * A tap on the sentinel calls onReadOnlySelected, any other row calls onDeviceSelected with its
 * token, and both close the dialog. Cancelling calls onCancelled. show places the window at the
 * bottom centre with a slide-in animation before displaying it, and TokenListAdapter draws the
 * sentinel with its own text and lock icon.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.app.SafeAlertDialog;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import com.connection.auth2.AuthToken;

import java.util.ArrayList;
import java.util.List;

public class SelectAuthDialog extends SafeAlertDialog {

    /**
     * Supplies the Context and receives the result; it is used for every outcome.
     */
    private final SelectAuthListener parent;
    private final TokenListAdapter adapter;

    public SelectAuthDialog(SelectAuthListener parent, Bundle authParams) {
        super(parent.getContext());
        this.parent = parent;
        LayoutInflater layouter = getLayoutInflater();
        View content = layouter.inflate(AppResources.LayoutIds.auth_2nd_factor_popup_content, null);
        setView(content);

        View titleView = layouter.inflate(AppResources.LayoutIds.app_compat_dialog_title , null);
        setCustomTitle(titleView);
        TextView titleText = (TextView) titleView.findViewById(AppResources.ViewIds.title);
        titleText.setText(AppResources.StringRes.TWO_FACTOR_AUTHENTICATION);
        TextView subtitleText = (TextView) titleView.findViewById(AppResources.ViewIds.subtitle);
        subtitleText.setText(AppResources.StringRes.SELECT_SECOND_FACTOR_DEVICE_OR_SKIP);

        // Tablets show the title texts in the secondary text color.
        if (ViewUtils.isTablet()) {
            int textColor = ViewUtils.resolveColor(getContext(), AppResources.ColorIds.secondary_text);
            titleText.setTextColor(textColor);
            subtitleText.setTextColor(textColor);
        }

        @SuppressWarnings("unchecked")
        List<AuthToken> devices = (List<AuthToken>) authParams.getSerializable("atws.auth.second_factor.list");
        LogUtils.logMessage("SelectAuthDialog openeing with:" + devices);

        // Copied so that appending the sentinel leaves the list in the Bundle unchanged.
        List<AuthToken> items = new ArrayList<>(devices);
        if (ComponentLocator.getAppHost().getAppState().isReadOnlyEnabled()) {
            // The sentinel goes last, below the real devices.
            items.add(AuthToken.EMPTY);
        }
        adapter = new SelectAuthDialog.TokenListAdapter(layouter, items);
        ListView list = (ListView) content.findViewById(AppResources.ViewIds.select_2nd_auth_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AuthToken token = adapter.getTokenAt(position);
                // The sentinel is found by equality with AuthToken.EMPTY; the same test picks the
                // row's text and icon in getView.
                if (LogUtils.areEqual(token, AuthToken.EMPTY)) {
                    SelectAuthDialog.this.parent.onReadOnlySelected();
                    SelectAuthDialog.this.dismiss();
                } else {
                    SelectAuthDialog.this.parent.onDeviceSelected(token);
                    SelectAuthDialog.this.dismiss();
                }
            }
        });
        // Removing the divider lets the row layout alone separate entries.
        list.setDivider(null);
        // Notify the listener when the dialog gets cancelled.
        setOnCancelListener(new OnCancelListener() {

            // Fires only on cancel, such as back or a touch outside; the dismiss after a selection
            // does not trigger it.
            public void onCancel(DialogInterface dialog) {
                SelectAuthDialog.this.parent.onCancelled();
            }
        });
    }

    @Override
    public void show() {
        // The current attributes are copied first so that only gravity and animation change; they
        // must be set before super.show to take effect on display.
        Window w = this.getWindow();
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.copyFrom(w.getAttributes());
        windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        windowParams.windowAnimations = AppResources.AnimationIds.SlideFromBottomAnimation;
        w.setAttributes(windowParams);
        super.show();
    }

    public interface SelectAuthListener {

        public Context getContext();

        public void onReadOnlySelected();

        public void onDeviceSelected(AuthToken device);

        public void onCancelled();
    }

    /**
     * Row adapter over the copied token list; item ids are simply positions.
     */
    private static class TokenListAdapter extends BaseAdapter {
        private final List<AuthToken> items;
        private final LayoutInflater inflater;

        private TokenListAdapter(LayoutInflater inflater, List<AuthToken> items) {
            this.items = items;
            this.inflater = inflater;
        }

        public AuthToken getTokenAt(int position) {
            return items.get(position);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return getTokenAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Recycled row views are reused, and their text and icon are reset for every position,
            // so no stale content stays.
            if (convertView == null) {
                view = inflater.inflate(AppResources.LayoutIds.auth_2d_factor_popup_list_item, parent, false);
            } else {
                view = convertView;
            }
            TextView text = (TextView) view.findViewById(AppResources.ViewIds.secondFactorTokenName);
            ImageView icon = (ImageView) view.findViewById(AppResources.ViewIds.secondFactorTokenIcon);
            AuthToken token = getTokenAt(position);
            boolean isReadOnly = LogUtils.areEqual(token, AuthToken.EMPTY);
            text.setText(isReadOnly ? ResourceLookup.getString(AppResources.StringRes.ENTER_READ_ONLY) : token.getDisplayName());
            icon.setImageResource(isReadOnly ? AppResources.DrawableRes.lock_ssl_01 : AppResources.DrawableRes.auth_token);
            return view;
        }
    }
}
