/*
 * Turns an ordered map of page titles to result adapters into one RecyclerView page each and hands
 * them to a ViewPager. populate rebuilds every page and links each result adapter to its
 * neighbours' titles for footer navigation. The pager then adds and removes those prebuilt views
 * by position.
 */
package atws.activity.selectcontract;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class ContractPagerAdapter extends PagerAdapter {

    private String[] titles;

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * One RecyclerView per title, in the same order as titles; a pager position indexes both.
     */
    ArrayList<RecyclerView> pages = new ArrayList<>();

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RecyclerView view = pages.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        // Views dropped from pages when populate rebuilt the list report POSITION_NONE, so the
        // pager removes them.
        int idx = pages.indexOf(object);
        return idx == -1 ? POSITION_NONE : idx;
    }

    public void populate(ViewPager viewPager, LayoutInflater inflater, LinkedHashMap<String, ContractAdapter> pagesMap, Pattern highlightPattern) {
        // Detaching first keeps the pager from querying this adapter while pages is emptied and
        // refilled. Attaching again at the end makes it read the new count.
        viewPager.setAdapter(null);
        pages.clear();

        // Titles follow the map's insertion order. For titles A, B and C, page B gets previous
        // label A and next label C; this loop gives A no previous label and C no next label.
        this.titles = pagesMap.keySet().toArray(new String[0]);
        for (int i = 0; i < titles.length; i++) {
            String title = titles[i];

            RecyclerView view = (RecyclerView) inflater.inflate(R.layout.contract_search_list, null);
            ContractAdapter adapter = pagesMap.get(title);

            if (i > 0) {
                adapter.setPrevLabel(titles[i - 1]);
            }
            if (i < titles.length - 1) {
                adapter.setNextLabel(titles[i + 1]);
            }

            view.setAdapter(adapter);
            if (adapter instanceof CompanyAdapter) {
                ((CompanyAdapter) adapter).setHighlightPattern(highlightPattern);
            }
            pages.add(view);
        }

        viewPager.setAdapter(this);
    }
}
