/*
 * Table list fragment that shows the news list, backed by a NewsListController that it finds or
 * creates on demand. When the view is ready, it reads viewport state, makes sure the controller
 * exists and builds a NewsListLogic. The logic's callback exposes the fragment's views, activity
 * and controller, and the logic in turn supplies the table adapter and the news dialogs. The save,
 * restore and resume hooks hand scroll position to the logic and viewport state to ViewportState.
 * Opening an article starts NewsDetailsActivity with the intent the logic provides.
 */
package atws.activity.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.chart.XScroll;
import atws.shared.news.NewsHost;
import atws.shared.news.NewsListCallback;
import atws.shared.news.NewsListLogic;
import atws.shared.ui.table.TableView;
import atws.shared.util.ViewportState;
import atws.ui.table.TableListFragment;
import contract.ComboContract;

public class NewsListFragment extends TableListFragment<NewsListController> {

    private ViewportState stateHelper;

    private ListView listView;
    private NewsListLogic newsHelper;
    private View rootView;

    @Override
    public BaseSubscription getContent() {
        return initListView();
    }

    @Override
    protected TableView getTableModel() {
        // newsHelper exists only after onViewReady, so this needs the view to be ready first.
        return newsHelper.getAdapter();
    }

    @Override
    protected int getListViewId() {
        return R.id.live_orders_list;
    }

    @Override
    public BaseSubscription.SubscriptionKey getFragmentKey() {
        return AppRegistry.NewsListKey;
    }

    @Override
    protected void initFragment(Bundle bundle) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.abstract_list_new, container, false);
        return rootView;
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {

        listView = getListView();

        // The same helper later reads the fragment arguments on resume, and is written to the
        // icicle and reads the activity intent on restore.
        stateHelper = new ViewportState(listView);
        stateHelper.readState(savedInstanceState);

        // Sets listController before the callback below can ask for the news host.
        initListView();

        // connects the shared news list logic with this fragment
        newsHelper = new NewsListLogic(new NewsListCallback() {
            @Override
            public NewsHost getNewsHost() {
                return initListView();
            }

            @Override
            public void showDialog(int id) {
                getActivity().showDialog(id);
            }

            @Override
            public Activity getActivity() {
                return NewsListFragment.this.getActivity();
            }

            @Override
            public ListView getListView() {
                return NewsListFragment.this.getListView();
            }

            @Override
            public View getContentView() {
                return rootView;
            }

            @Override
            public TextView getLabelView() {
                return (TextView) rootView.findViewById(R.id.news_label);
            }

            @Override
            public void bindRow(View convertView, int position) {
            }

            @Override
            public ComboContract getContract() {
                return null;
            }

            @Override
            public XScroll getXScroll() {
                return null;
            }

            @Override
            public NewsListLogic getNewsListLogic() {
                // Reads the field, so it gives null until the NewsListLogic constructor has
                // returned and been assigned.
                return newsHelper;
            }

            @Override
            public void selectItem(int index) {
            }

            @Override
            public void openDetails(Intent intent) {
                // The intent from the logic is pointed at the details screen before it is started.
                intent.setClass(getContext(), NewsDetailsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        newsHelper.saveState();
    }

    @Override
    protected void onRestoreViewState(Bundle icicle) {
        super.onRestoreViewState(icicle);
        // After the base restore, scroll position comes from the logic. The viewport state is then
        // written into the icicle and read back from the activity intent. stateHelper is null
        // until onViewReady.
        newsHelper.restoreScrollPosition();
        if(stateHelper != null) {
            stateHelper.writeState(icicle);
            stateHelper.readState(getActivity().getIntent());
        }
    }

    @Override
    protected void onPreResume() {
        super.onPreResume();
        newsHelper.restoreScrollPosition();

        // Posting puts the reading of the arguments behind the messages already queued for the
        // list view.
        listView.post(new Runnable() {
            @Override
            public void run() {
                stateHelper.readState(getArguments());
            }
        });
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        // newsHelper gets the first chance to build the dialog. A null result, or no helper yet,
        // falls back to the base class.
        Dialog dlg = null;
        if(newsHelper != null) {
            dlg = newsHelper.createDialog(id);
        }
        return (dlg == null)? super.createDialog(id, args) : dlg;
    }

    @Override
    public boolean prepareDialog(int id, Dialog dialog, Bundle args) {
        if(newsHelper != null) {
            // The helper refreshes the dialog's adapter before the base preparation runs.
            newsHelper.updateDialogAdapter(id, dialog);
        }
        return super.prepareDialog(id, dialog, args);
    }

    private NewsListController listController;

    /**
     * Lookup order: the cached field, then the model held by the base fragment, then a new
     * controller under the news list key. Later calls return the cached one, so a controller set
     * through setListController takes precedence.
     */
    public NewsListController initListView() {
        if(listController == null) {
            listController = getModel();
        }
        if(listController == null) {
            listController = new NewsListController(getFragmentKey());
        }
        return listController;
    }

    public void setListController(NewsListController listController) {
        this.listController = listController;
    }
}
