package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.CdSectionWrapperId;

/**
 * Links the related-positions table model to the contract-details activity lifecycle and to
 * subscription state.
 */
class RelatedPositionsController extends SectionSubscriptionBase {
    private RelatedPositionsTableModel tableModel;

    @Override
    protected void onAttach(Activity ctx) {
        attachToActivity((ContractDetailsActivity2) ctx);
    }

    public RelatedPositionsTableModel getTableModel() {
        return tableModel;
    }

    @Override
    protected void onDetach(Activity ctx) {
        detachFromActivity((ContractDetailsActivity2) ctx);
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
    protected void detachFromActivity(final ContractDetailsActivity2 activity) {
        super.detachFromActivity(activity);
        RelatedPositionsSection section = (RelatedPositionsSection) getSection();
        RelatedPositionsAdapter adapter = (section != null) ? section.getTableAdapter() : null;
        if (adapter != null && tableModel != null) {
            // make sure desired columns are requested
            tableModel.setListener(adapter);
            adapter.startRefresh();
        }
    }

    /**
     * An adapter already held by the activity is detached so it stops driving the model after
     * reattaching.
     */
    @Override
    protected void attachToActivity(ContractDetailsActivity2 activity) {
        super.attachToActivity(activity);

        RelatedPositionsAdapter model = activity.getRelatedPositionsModel();
        if (model != null) {
            model.detach();
        }
    }

    /**
     * The model reloads only while the section exists and is expanded.
     */
    @Override
    protected void onVisibleChanged(boolean visible) {
        super.onVisibleChanged(visible);
        if (hasSection() && tableModel != null) {
            tableModel.onShow();
        }
    }

    @Override
    protected void onSubscriptionChanged(boolean subscribed) {
        super.onSubscriptionChanged(subscribed);
        if (tableModel != null) {
            tableModel.resetAndRefresh(subscribed);
        }
    }

    private boolean hasSection() {
        ContractDetailsSection section = getSection();
        return section != null && section.isExpanded();
    }

    @Override
    public void setActive(boolean active) {
        if (tableModel != null) {
            tableModel.setActive(active);
        }
    }

    @Override
    public void refresh() {
        if (tableModel != null) {
            tableModel.refreshIfActive();
        }
    }
}
