/*
 * Shows a bottom sheet that introduces one of two portfolio settings, chosen by an integer kept in
 * the fragment arguments. newInstance stores the type under "INTRO_TYPE", and onCreate reads it
 * back into introType. onCreateView then uses it to pick the layout, the message text and the
 * configuration key. Type 1 gives the base-currency intro, and any other value gives the daily P&L
 * time-zone intro. The sheet's change button closes the sheet and opens the configuration screen
 * at the chosen key.
 */
package atws.activity.portfolio;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.config.ConfigurationActivity;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

public class IntroBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Stays 0 when no arguments were set, and 0 selects the time-zone intro.
     */
    private int introType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when the key is absent, so a bundle without the type also falls to
            // the time-zone branch.
            introType = args.getInt("INTRO_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId;
        String toggleOption;
        if (introType == 1) {
            layoutId = R.layout.portfolio_base_currency_intro_bottom_sheet;
            toggleOption = "SHOW_POSITION_VALUE_IN_BASE_CURRENCY";
        } else {
            layoutId = R.layout.portfolio_daily_pnl_timezone_intro_bottom_sheet;
            toggleOption = "TIMEZONE_SELECT";
        }
        View view = inflater.inflate(layoutId, container, false);

        // The base-currency message is an HTML string resource, rendered through Html.fromHtml so
        // its markup is shown as formatting.
        if (introType == 1) {
            TextView baseCurrencyText = view.findViewById(R.id.italicized_message);
            baseCurrencyText.setText(Html.fromHtml(ResourceLookup.getString(R.string.BASE_CURRENCY_SHEET_MESSAGE)));
        } else {
            TextView timeZoneText = view.findViewById(R.id.current_time_zone_message);
            // Tablets get the plain message, while phones get a formatted message with the current
            // time-zone label from ViewUtils inserted.
            if (ViewUtils.isTablet()) {
                timeZoneText.setText(R.string.PNL_TIMEZONE_SHEET_MESSAGE_0);
            } else {
                timeZoneText.setText(ResourceLookup.getFormattedString(R.string.PNL_TIMEZONE_SHEET_MESSAGE_0_WITH_TIME_ZONE, ViewUtils.getTimeZoneLabel(timeZoneText.getContext(), true)));
            }
        }

        final String finalConfigKey = toggleOption;
        view.findViewById(R.id.change_configuration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // A detached fragment has no activity, and the click is then ignored without
                // dismissing.
                if (activity != null) {
                    IntroBottomSheetDialog.this.dismiss();
                    ConfigurationActivity.startConfiguration(activity, finalConfigKey, false);
                }
            }
        });
        return view;
    }

    /**
     * Callers should create the sheet here, since onCreate reads the type only from the arguments
     * bundle.
     */
    public static BottomSheetDialogFragment newInstance(int type) {
        BottomSheetDialogFragment fragment = new IntroBottomSheetDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("INTRO_TYPE", type);
        fragment.setArguments(bundle);
        return fragment;
    }

}
