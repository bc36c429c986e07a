package atws.activity.performance;

import android.view.ViewGroup;

import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.contractdetails2.WebPanelSection;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;

import contract.ContractDescription2;

/**
 * Contract details section that shows the performance details web app.
 */
public class PerformanceDetailsPage extends WebPanelSection {
    private boolean loaded;

    public PerformanceDetailsPage(ViewGroup container, ContractDetailsHost host, ContractDescription2 contract) {
        super(CdSectionWrapperId.PERFORMANCE_DETAILS.getName(), container, host, contract,
                R.layout.performance_details_page, CdSectionWrapperId.PERFORMANCE_DETAILS.getTitleId());
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows the web panel; the data comes from the subscription bound to the panel.
     */
    public void load() {
        showWebPanel();
        loaded = true;
    }

    public PerformanceDetailsWebWrapper webWrapper() {
        return getWebPanel();
    }

    @Override
    public void release() {
        super.release();
        loaded = false;
    }
}
