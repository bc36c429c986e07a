package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.CdSectionWrapperId;

/**
 * Links the related-positions table model to the contract-details activity lifecycle and to
 * subscription state.
 */
class RelatedPositionsController extends SectionSubscriptionBase {
    private RelatedPositionsTableModel tableModel;

    public RelatedPositionsTableModel getTableModel() {
        return tableModel;
    }

    @Override
    protected String getSectionKey() {
        return CdSectionWrapperId.RELATED_POS.getName();
    }

    public void setTableModel(RelatedPositionsTableModel tableModel) {
        this.tableModel = tableModel;
    }

    public RelatedPositionsController(Activity ctx) {
        super(ctx);
    }

    /**
     * After detaching, the adapter becomes the model listener again so its columns are requested
     * and refreshed.
     */
    @Override
    protected void onActivityUnbound(final ContractDetailsActivity2 activity) {
        // The section is read first: the base unbinding forgets it.
        RelatedPositionsSection section = (RelatedPositionsSection) getSection();
        super.onActivityUnbound(activity);
        RelatedPositionsAdapter adapter = (section != null) ? section.getTableAdapter() : null;
        if (adapter != null && tableModel != null) {
            // make sure desired columns are requested
            tableModel.setListener(adapter);
            adapter.bind();
        }
    }

    /**
     * An adapter already held by the activity is bound to the model, so it shows the model's rows
     * while the activity is attached.
     */
    @Override
    protected void onActivityBound(ContractDetailsActivity2 activity) {
        super.onActivityBound(activity);

        RelatedPositionsAdapter model = activity.getRelatedPositionsModel();
        if (model != null) {
            model.bind();
        }
    }

    @Override
    protected void onSubscribedChanged(boolean subscribed) {
        super.onSubscribedChanged(subscribed);
        if (tableModel != null) {
            tableModel.resetAndRefresh(subscribed);
        }
    }

    private boolean hasSection() {
        ContractDetailsSection section = getSection();
        return section != null && section.isExpanded();
    }

    /**
     * Expanding or collapsing the section; the model reloads only while the section exists and is
     * expanded.
     */
    @Override
    public void setActive(boolean active) {
        if (tableModel != null) {
            tableModel.setActive(active);
            if (hasSection()) {
                tableModel.onShow();
            }
        }
    }

    @Override
    public void refreshSubscription() {
        if (tableModel != null) {
            tableModel.refreshIfActive();
        }
    }
}
