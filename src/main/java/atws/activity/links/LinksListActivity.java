/*
 * Base screen for a list of links, driven by a LinksBase presenter that subclasses swap in through
 * createPresenter. setUpViews creates the presenter, attaches it to this activity and its intent,
 * then builds the layout and title. The presenter also handles state saving and reports the load
 * state for this activity.
 */
package atws.activity.links;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.base.MarkerInterface;
import atws.app.R;
import atws.shared.activity.base.Marker;
import atws.shared.activity.links.LinksBase;
import atws.shared.activity.links.LinksHost;
import atws.shared.lang.ResourceLookup;

public class LinksListActivity extends BaseActivity implements MarkerInterface, Marker, LinksHost {

    private LinksBase m_presenter;

    @Override
    protected void setUpViews(Bundle savedInstanceState) {
        // The presenter must be created and attached before the title is set, because
        // getTitleResId asks the presenter for its link type.
        m_presenter = createPresenter();
        m_presenter.attach(this, getIntent());
        setContentView(R.layout.scanners_list);
        getToolbar().setTitleText(ResourceLookup.getString(getTitleResId()));
        // The saved bundle is null on first creation, and the presenter receives it as it is.
        m_presenter.loadView(savedInstanceState);
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected void onSaveState(Bundle outState) {
        m_presenter.saveState(outState);
    }

    /**
     * The presenter's link type is used directly as a string resource id for the toolbar title.
     */
    protected int getTitleResId() {
        return m_presenter.getLinkType();
    }

    /**
     * Hook that subclasses override to supply their own presenter; the plain screen uses the base
     * LinksBase.
     */
    protected LinksBase createPresenter() {
        return new LinksBase();
    }

    @Override
    public LinksBase.LoadState getState() {
        return m_presenter.getState();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getRootView() {
        return getWindow().getDecorView();
    }
}
