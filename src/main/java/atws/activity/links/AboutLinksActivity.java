/*
 * Shows the about links list by plugging an AboutLinks presenter into the shared links list
 * screen. The presenter's adapter filter is switched on just before state is saved and off again
 * on resume. Bulletin data passed to createSection is forwarded to the presenter after the base
 * class has built the section.
 */
package atws.activity.links;

import android.os.Bundle;

import atws.shared.activity.links.AboutLinks;
import atws.shared.activity.links.LinksBase;
import atws.shared.bulletin.BulletinsHandler;

public class AboutLinksActivity extends LinksListActivity {

    private AboutLinks m_presenter;

    @Override
    protected LinksBase createPresenter() {
        // The field keeps the concrete type so the later methods can reach the AboutLinks adapter
        // and onDataChanged without casting the presenter.
        m_presenter = new AboutLinks();
        return m_presenter;
    }

    @Override
    protected void onSaveState(Bundle outState) {
        ((AboutLinks.AboutLinksAdapter)m_presenter.getAdapter()).setFilterActive(true);
        super.onSaveState(outState);
    }

    @Override
    protected void resumeDelegate() {
        ((AboutLinks.AboutLinksAdapter)m_presenter.getAdapter()).setFilterActive(false);
        super.resumeDelegate();
    }

    @Override
    public void createSection(BulletinsHandler dataHolder) {
        super.createSection(dataHolder);
        m_presenter.onDataChanged(dataHolder);
    }
}
