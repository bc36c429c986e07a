/*
 * Contract details section that offers a link to the bot screen and loads no data of its own. Once
 * its layout is inflated, it hides the row title and fills the info label with a prompt built from
 * the contract's title. It also sets a fixed four-line hint text and wires the button to open the
 * bot activity for the host's contract.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.bot.BotActivityLauncher;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.CdSectionWrapperId;

import contract.ContractDescription2;

public class AskIBotRow extends ContractDetailsSection {

    public static final CdSectionWrapperId IBOT_KEY = CdSectionWrapperId.IBOT;
    private TextView infoView;

    AskIBotRow(ContractDetailsHost host, ViewGroup container, ContractDescription2 contract) {
        super(IBOT_KEY.getName(), container, host, contract,
                R.layout.ask_ibot_layout, IBOT_KEY.getTitleId());
    }

    @Override
    protected void onDataLoaded(Object data) {
        // nothing to load
    }

    @Override
    protected void onContentInflated() {
        // The section header already carries the title, so the row's own title view is hidden.
        getSectionView().findViewById(R.id.iBotRowTitle).setVisibility(View.GONE); // title
        infoView = (TextView) getSectionView().findViewById(R.id.iBotRowLabel);
        setInfoText(ContractDetailsActivity2.buildTitle(getDataProvider()));

        final TextView ibotAdvOptions = (TextView) getSectionView().findViewById(R.id.iBotAdvOptions);
        ibotAdvOptions.setText(R.string.MORE_MKT_DATA_ON_IBOT);
        // Four lines are reserved for the hint text whatever its length.
        ibotAdvOptions.setLines(4);

        Button button = (Button) getSectionView().findViewById(R.id.askIBotLink);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The bot screen opens for the host's current contract, with "QuoteDetails" passed
                // as the source label.
                BotActivityLauncher.launchBotActivity(getHost().getHostActivity(),
                        "QuoteDetails", getHost().getContract(), null);
            }
        });
    }

    /**
     * Does nothing until onContentInflated has set infoView.
     */
    void setInfoText(final CharSequence tabTitle) {
        if (infoView != null) {
            // The label is rewritten unless its current text equals the title or both are empty;
            // the title fills the placeholder of the resource string.
            if (!LogUtils.equalsOrBothEmpty(infoView.getText().toString(), tabTitle.toString())) {
                infoView.setText(String.format(ResourceLookup.getString(R.string.GET_MORE_INFO_FROM_IBOT), tabTitle));
            }
        }
    }
}
