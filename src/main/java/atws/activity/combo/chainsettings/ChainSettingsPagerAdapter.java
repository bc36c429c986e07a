/*
 * Supplies one pager page per settings tab, inflating the tab's layout into the pager and removing
 * it when the pager drops the page. Each page object is the inflated view itself, which is why
 * isViewFromObject compares identity. Page titles come from each tab's string resource.
 */
package atws.activity.combo.chainsettings;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.lang.ResourceLookup;

public class ChainSettingsPagerAdapter extends PagerAdapter {

    private Context context;
    private ChainSettingsTab[] tabs;

    ChainSettingsPagerAdapter(Context context, ChainSettingsTab[] tabs) {
        this.context = context;
        this.tabs = tabs;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup tabRoot = this.tabs[position].inflate(this.context);
        container.addView(tabRoot);
        return tabRoot;
    }

    @Override
    public int getCount() {
        return this.tabs.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object tabRoot) {
        container.removeView((View) tabRoot);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ResourceLookup.getString(this.tabs[position].getTabId());
    }
}
