/*
 * Contract details section for a fund that shows a web panel, built from the FUND section id's
 * name and title with the fund_description layout.
 */
package atws.activity.funds;

import android.view.ViewGroup;

import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.contractdetails2.WebPanelSection;
import atws.activity.performance.PerformanceDetailsWebWrapper;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;

import contract.ContractDescription2;

public class FundDescriptionPage extends WebPanelSection {
    public FundDescriptionPage(final ViewGroup container, final ContractDetailsHost host, final ContractDescription2 contract) {
        super(CdSectionWrapperId.FUND.getName(), container, host, contract,
                R.layout.fund_description, CdSectionWrapperId.FUND.getTitleId());
    }

    /**
     * Shows the web panel; its content comes from the web app subscription bound to it.
     */
    public void load() {
        showWebPanel();
    }

    /**
     * Exposes the section's web panel as its web wrapper.
     */
    public PerformanceDetailsWebWrapper webWrapper() {
        return getWebPanel();
    }
}
