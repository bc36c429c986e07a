/*
 * Renders the IB Key help text into a scrollable view. The string resource has custom tokens
 * expanded and the accent applied, then it is parsed as HTML with a list tag handler.
 * LinkMovementMethod makes the links in it clickable.
 */
package atws.activity.ibkey.challenge;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.i18n.AppStrings;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.ui.HtmlListTagHandler;

/**
 * IB Key help description fragment.
 */
public class IbKeyHelpFragment extends IbKeyBaseFragment {

    @Override
    protected boolean isAllowedToShow() {
        return true;
    }

    @Override
    protected void initFragment(Bundle bundle) {
    }

    @Override
    protected View createView(LayoutInflater i, ViewGroup c, Bundle b) {
        View view = i.inflate(R.layout.ibkey_help_fragment, c, false);

        TextView tv = (TextView) view.findViewById(R.id.contentTextView);
        // The order matters: tokens are expanded and the accent applied before HTML parsing, so
        // both act on the raw markup.
        tv.setText(Html.fromHtml(applyAccent(AppStrings.expandCustomTokens(atws.shared.lang.ResourceLookup.getString(R.string.IBKEY_HELP_DESCRIPTION))), null, HtmlListTagHandler.fromActivity(getActivity())));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
}
