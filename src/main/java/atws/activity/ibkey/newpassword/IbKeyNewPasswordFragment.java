/*
 * Shows a newly issued password taken from the fragment arguments, with a done button that acts as
 * a back press. On save it stores the current TradingControl encryption key. On recreation the
 * password text is filled only if the stored key equals the current one, so a changed key leaves
 * the field empty.
 */
package atws.activity.ibkey.newpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.util.StringParcelable;

import java.util.Arrays;

import app.login.SanitizedValue;

public class IbKeyNewPasswordFragment extends IbKeyBaseFragment {

    public static IbKeyNewPasswordFragment newInstance(StringParcelable pwd) {
        IbKeyNewPasswordFragment fragment = new IbKeyNewPasswordFragment();

        Bundle args = new Bundle();
        // The password travels as a parcelable argument, so the fragment can recreate itself from
        // its arguments alone.
        args.putParcelable("password", pwd);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_newpassword_fragment, container, false);

        TextView pwd = (TextView) view.findViewById(R.id.passwordTextView);
        // A first creation always shows the text. A recreation shows it only when the saved byte
        // array matches the current key; for example, a null saved array against a non-null key
        // leaves it blank.
        if (savedInstanceState == null || Arrays.equals(savedInstanceState.getByteArray("IbKeyNewPasswordFragment.securitySeed"), pricing.TradingControl.getInstance().getEncryptionKey())) {
            // The argument is read back as a SanitizedValue, and its getValue supplies the
            // displayed text.
            pwd.setText(((SanitizedValue) getArguments().getParcelable("password")).getValue());
        }

        view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putByteArray("IbKeyNewPasswordFragment.securitySeed", pricing.TradingControl.getInstance().getEncryptionKey());
    }
}
