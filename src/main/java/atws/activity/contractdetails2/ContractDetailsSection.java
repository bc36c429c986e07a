/*
 * Base for one collapsible block on the contract details screen. The constructor creates the
 * presenter, inflates a shell layout into the given list, binds the title and tap handler, hides
 * the content container, then calls onDataLoaded and inflateContent. Because of that order,
 * subclass hooks run before any subclass constructor body or field initializer. A tap flips the
 * expanded state, animates the container height and resubscribes the presenter. Market updates
 * arrive in onStateChanged and are moved to the UI thread before onDataChanged.
 */
package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import app.market.SubscriptionSet;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.lang.ResourceLookup;
import atws.shared.state.StateSource;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import contract.ContractDescription2;
import marketdata.Flags;
import pricing.MarketRecord;

public abstract class ContractDetailsSection implements StateSource {

    private final View sectionView;
    /**
     * Null until inflateContent first runs; after that, it guards against inflating the layout a
     * second time.
     */
    private View content;
    private final ViewGroup contentContainer;
    private final String title;
    private final int contentLayoutId;
    private boolean expandable;
    /**
     * Never set in the constructor, so every section starts collapsed.
     */
    private boolean expanded;
    private ContractDescription2 dataProvider;
    private ChevronView chevron;
    private SectionSubscriptionBase presenter;
    private final ContractDetailsHost host;

    @Override
    public Flags getConfig() {
        // Requests no columns by default; subclasses override to name the fields they need.
        return new Flags();
    }

    @Override
    public SubscriptionSet getStyle() {
        return SubscriptionSet.EMPTY;
    }

    @Override
    public void onStateChanged(MarketRecord record) {
        // Updates may arrive off the UI thread, so view work in onDataChanged is always posted to
        // it.
        host.getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDataChanged(record);
            }
        });
    }

    public void onDataChanged(MarketRecord record) {
    }

    protected abstract void onDataLoaded(Object data);

    protected ContractDetailsSection(String title, ViewGroup contractDetailsList, ContractDetailsHost host, ContractDescription2 dataProvider, int contentLayoutId, int labelStringId) {
        // Resolves the label through ResourceLookup and always makes the section expandable.
        this(title, contractDetailsList, host, dataProvider, contentLayoutId, ResourceLookup.getString(labelStringId), true);
    }

    ContractDetailsSection(String title, ViewGroup contractDetailsList, ContractDetailsHost host,
                                   ContractDescription2 dataProvider, int contentLayoutId,
                                   String labelString) {
        this(title, contractDetailsList, host, dataProvider, contentLayoutId, labelString, true);
    }

    ContractDetailsSection(String title, ViewGroup contractDetailsList, ContractDetailsHost host,
                                   ContractDescription2 dataProvider, int contentLayoutId,
                                   String labelString, boolean expandable) {
        this(title, contractDetailsList, host, dataProvider, contentLayoutId, labelString, expandable, null);
    }

    ContractDetailsSection(String title, ViewGroup contractDetailsList, ContractDetailsHost host,
                                   ContractDescription2 dataProvider, int contentLayoutId,
                                   String labelString, boolean expandable, Object data) {
        this.title = title;
        this.contentLayoutId = contentLayoutId;
        this.expandable = expandable;
        this.dataProvider = dataProvider;
        this.host = host;
        // Created before any view exists, using the title as its name; subclasses that override
        // createPresenter run before their own fields are initialized.
        presenter = createPresenter(host);
        // Inflate the layout and store references to the views
        LayoutInflater inflater = LayoutInflater.from(contractDetailsList.getContext());
        // The parent is passed so the shell gets its layout params, but with attachToRoot false it
        // is added explicitly on the next line.
        sectionView = inflater.inflate(R.layout.contract_details_section, contractDetailsList, false);
        // Add the section to the list container (directly)
        contractDetailsList.addView(sectionView);
        bindTitle(labelString);

        contentContainer = (ViewGroup) sectionView.findViewById(R.id.sectionContainer);
        // Clears whatever the shell layout placed in the container, so only the content layout
        // ends up there.
        contentContainer.removeAllViews();
        contentContainer.setVisibility(View.GONE);

        // Runs before inflateContent so that onContentInflated can use what onDataLoaded stored.
        onDataLoaded(data);
        inflateContent();
    }

    protected SectionSubscriptionBase createPresenter(ContractDetailsHost host) {
        return host.getSubscription().createSubscription(host.getHostActivity(), getTitle());
    }

    protected View bindTitle(String text) {
        View titleWrapper = sectionView.findViewById(R.id.sectionTitleContainer);
        TextView title = ((TextView) titleWrapper.findViewById(R.id.sectionTitle));
        title.setText(text);
        chevron = (ChevronView) titleWrapper.findViewById(R.id.sectionIndicator);

        if (expandable) {
            titleWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at tap time because setExpandable can turn expansion off after
                    // the listener is attached.
                    if (expandable) {
                        Animation anim = contentContainer.getAnimation();
                        // ignore clicks while an expand/collapse animation is running
                        if (anim == null || !(anim.hasStarted() && !anim.hasEnded())) {
                            final int sectionHeight;
                            final boolean wasExpanded = isExpanded();
                            if (wasExpanded) {
                                // For a collapse, the current height is captured before
                                // setExpanded(false) changes the container.
                                sectionHeight = contentContainer.getHeight();
                                setExpanded(false);
                            } else {
                                setExpanded(true);
                                // For an expand, the container is measured at the section's exact
                                // width with unconstrained height to get its full content height;
                                // it then starts at height 1 and grows.
                                contentContainer.measure(
                                        View.MeasureSpec.makeMeasureSpec((sectionView.getWidth()), View.MeasureSpec.EXACTLY),
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                                sectionHeight = contentContainer.getMeasuredHeight();
                                contentContainer.getLayoutParams().height = 1;
                            }

                            if (getPresenter() != null) {
                                getPresenter().resubscribe();
                            }

                            Animation animation = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
                                    if (interpolatedTime == 1) {
                                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    } else {
                                        // Example with sectionHeight 400: at interpolatedTime 0.25
                                        // an expand gives 100 and a collapse gives 300. At 1 the
                                        // height returns to WRAP_CONTENT, and a collapsed
                                        // container is also set to GONE.
                                        params.height = (int) (sectionHeight * (wasExpanded ? (1 - interpolatedTime) : interpolatedTime));
                                    }
                                    if (wasExpanded && interpolatedTime == 1) {
                                        contentContainer.setVisibility(View.GONE);
                                    }
                                    contentContainer.requestLayout();
                                }

                                @Override
                                public boolean willChangeBounds() {
                                    return true;
                                }
                            };

                            // About two milliseconds per density-independent pixel: 400 px at
                            // density 2.0 gives 400 ms, so taller content animates longer.
                            animation.setDuration((long) (2 * sectionHeight / ActivityUtils.getDisplayDensity()));
                            contentContainer.startAnimation(animation);

                            updateChevron(!wasExpanded);
                        }
                    }
                }
            });
        } else {
            chevron.setVisibility(View.GONE);
        }
        return titleWrapper;
    }

    private void updateChevron(boolean isExpanded) {
        chevron.setDirection(isExpanded ? ChevronDrawable.Direction.UP : ChevronDrawable.Direction.DOWN);
    }

    protected void setExpanded(boolean value) {
        applyExpanded(value);
    }

    /**
     * Sets the state without animating: content is inflated on first use, the container is shown
     * or hidden, and the presenter is turned on only while expanded.
     */
    public void applyExpanded(boolean isExpanded) {
        this.expanded = isExpanded;

        inflateContent();

        ActivityUtils.setVisibleOrGone(contentContainer, isExpanded);

        // Update arrow
        updateChevron(isExpanded);

        if (getPresenter() != null) {
            getPresenter().setActive(isExpanded);
        }

    }

    private void inflateContent() {
        // Inflates at most once per section, attached directly to contentContainer, so
        // onContentInflated also runs once.
        if (content == null) {
            LayoutInflater inflater = LayoutInflater.from(sectionView.getContext());
            content = inflater.inflate(contentLayoutId, contentContainer, true);
            onContentInflated();
        }
    }

    protected void onContentInflated() {
    }

    /**
     * No-op hook that destroy calls; subclasses free their own resources here.
     */
    public void release() {
    }

    /**
     * The section's code, under which its expanded state is saved.
     */
    public String code() {
        // Returns the same title that is used as the presenter name and as the Bundle key in
        // BondDataSection.
        return title;
    }

    /**
     * Drops the section's views and data when the screen goes away.
     */
    public void destroy() {
        release();
    }

    /**
     * Shows the contract's current data.
     */
    public void update(MarketRecord record) {
        // Calls onDataChanged directly, with no thread switch, unlike onStateChanged.
        onDataChanged(record);
    }

    public void saveState(Bundle outState) {
    }

    public void restoreState(Bundle inState) {
    }

    public String getTitle() {
        return this.title;
    }

    protected View getSectionView() {
        return sectionView;
    }

    public boolean isExpanded() {
        return expanded;
    }

    protected ContractDescription2 getDataProvider() {
        return dataProvider;
    }

    protected SectionSubscriptionBase getPresenter() {
        return presenter;
    }

    protected ContractDetailsHost getHost() {
        return host;
    }

    protected void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }
}
