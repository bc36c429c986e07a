/*
 * Hosts one child fragment inside a dialog. createFragment supplies that fragment, and it is added
 * to the holder view under a fixed tag. When the view is recreated, a child already registered
 * under that tag is reused instead of being added again. Each time the dialog resumes, it is sized
 * relative to the screen.
 */
package atws.shared.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.AppResources;
import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import java.util.List;

public abstract class SingleFragmentDialog extends BaseDialogFragment {

    private ViewGroup m_container;
    private Fragment m_fragment;

    protected Fragment getFragment() {
        return m_fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent. Its layout params are changed in onResume.
        m_container = (ViewGroup) inflater.inflate(AppResources.LayoutIds.single_fragment, null);

        FragmentManager fm = getChildFragmentManager();
        List<Fragment> lst = fm.getFragments();

        // After a configuration change the child fragment manager may still hold the earlier
        // fragment. Looking it up by tag prevents a second copy from being added.
        if (lst != null) {
            for (final Fragment fr : lst) {
                if ("FRAGMENT_IN_DIALOG".equals(fr.getTag())) {
                    m_fragment = fr;
                    break;
                }
            }
        }
        if (m_fragment == null) {
            m_fragment = createFragment(fm);
            // The dialog's own arguments are handed down only when the new fragment has none of
            // its own.
            if (m_fragment.getArguments() == null && getArguments() != null) {
                m_fragment.setArguments(getArguments());
            }
            fm.beginTransaction()
                    .add(AppResources.ViewIds.fragment_holder, m_fragment, "FRAGMENT_IN_DIALOG")
                    .commit();
        }

        return m_container;
    }

    protected abstract Fragment createFragment(FragmentManager fm);

    @Override
    public void setArguments(Bundle args) {
        // Arguments go to the inner fragment, and are kept by the dialog until it is created.
        if (m_fragment != null) {
            m_fragment.setArguments(args);
        } else {
            super.setArguments(args);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_container != null) {
            // Height is 70% of the screen height. Width is 90% of the screen width, capped at the
            // max width dimension. For example, a 1080 px wide screen gives 972 px unless the cap
            // is smaller. This runs on every resume, so rotation is picked up.
            m_container.getLayoutParams().height = (int) (ViewUtils.getDisplayMetrics(getContext()).heightPixels * 0.7);
            m_container.getLayoutParams().width = Math.min(
                    (int) (ViewUtils.getDisplayMetrics(getContext()).widthPixels * 0.9),
                    ResourceLookup.getDimensionPixels(AppResources.DimenRes.fragment_dialog_max_width)
            );
        }
    }
}
