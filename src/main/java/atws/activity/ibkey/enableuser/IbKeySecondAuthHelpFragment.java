/*
 * Inflates a help layout and fills two text views with localized strings, passing the literal
 * tokens "${keyApp}" and "${mobileTws}" as their arguments. It keeps no state, so initFragment is
 * empty.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.lang.ResourceLookup;

public class IbKeySecondAuthHelpFragment extends IbKeyBaseFragment {

    @Override
    protected void initFragment(Bundle savedInst) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        final View view = inflater.inflate(R.layout.ibkey_second_auth_help_fragment, container, false);

        TextView help = (TextView) view.findViewById(R.id.help);
        // The token is passed to getStringWithArg as text rather than a resolved value.
        help.setText(ResourceLookup.getStringWithArg(R.string.IB_KEY_CAN_ONLY_BE_ENABLED_ON_ONE_DEVICE, "${keyApp}"));

        TextView help1 = (TextView) view.findViewById(R.id.help1);
        help1.setText(ResourceLookup.getStringWithArg(R.string.IB_KEY_SECOND_AUTH_HELP1, "${mobileTws}"));
        return view;
    }
}
