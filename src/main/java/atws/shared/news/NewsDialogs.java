/*
 * Builds the news screen's dialogs and opens contract details for a ticker picked from a story.
 * createRelatedTickersDialog lists the tickers that createTickersAdapter gets from
 * buildTickersList, and sends each pick to openContractDetails. openContractDetails parses the
 * ticker's conid and will not reopen the contract the calling screen already shows. Otherwise it
 * starts the contract-details activity that the screen router supplies. createPdfReaderAction
 * wraps a runnable in a confirm dialog.
 */
package atws.shared.news;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import app.quote.QuotePersistentItem;

import atws.shared.AppResources;
import atws.shared.activity.options.ContractSelection;
import atws.shared.app2.ComponentLocator;
import atws.shared.dialog.BackgroundActivityDialog;
import atws.shared.dialog.ConfirmDialog;
import atws.shared.lang.ResourceLookup;

import contract.ComboContract;
import contract.SecType;

import news.NewsTickerData;

import java.util.ArrayList;
import java.util.List;

public class NewsDialogs {

    /**
     * parentContract is the contract the calling screen already shows, or null.
     * openContractDetails uses it to block a pick that would reopen that same contract.
     */
    public static AlertDialog createRelatedTickersDialog(ObjectVector tickersVector, final ComboContract parentContract, Context context) {
        AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(context).
                setCancelable(true).
                setAdapter(createTickersAdapter(tickersVector, context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // The item is read from whatever adapter the list holds when it is
                        // clicked. This may be a newer one that NewsListLogic.updateDialogAdapter
                        // installed, not the one created here.
                        AlertDialog alertdialog = (AlertDialog) dialog;
                        ListView listView = alertdialog.getListView();
                        NewsTickerData newsTickerData = (NewsTickerData) listView.getAdapter().getItem(index);
                        // The owner activity is only present if the caller attached one to the
                        // dialog. Without it the pick is logged and ignored, because
                        // openContractDetails needs an activity to start from.
                        Activity activity = alertdialog.getOwnerActivity();
                        if (activity == null) {
                            LogUtils.logFailure("OpenContractDetailsActivity failed, parent activity missing");
                            return;
                        }
                        openContractDetails(newsTickerData, parentContract, activity);
                    }
                }).setTitle(ResourceLookup.getString(AppResources.StringRes.RELATED_TICKERS)).create();

        // Taps outside the list close the dialog, matching setCancelable(true) for the back key.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    /**
     * Each row is drawn with the app's custom list item layout. ArrayAdapter renders every
     * NewsTickerData through its toString.
     */
    public static ArrayAdapter<NewsTickerData> createTickersAdapter(ObjectVector tickersVector, Context context) {
        return new ArrayAdapter<NewsTickerData>(
                context,
                AppResources.LayoutIds.simple_list_item_custom,
                buildTickersList(tickersVector));
    }

    /**
     * A null vector gives an empty list rather than null, so the adapter is always built.
     */
    protected static List<NewsTickerData> buildTickersList(ObjectVector tickersVector) {
        List<NewsTickerData> tickersList = new ArrayList<NewsTickerData>();
        if (tickersVector != null) {
            for (int i = 0; i < tickersVector.size(); i++) {
                // Every element is cast to NewsTickerData, so the vector must hold only that type.
                NewsTickerData tickerData = (NewsTickerData) tickersVector.get(i);
                // Entries flagged as news are dropped from the list and logged, so only real
                // tickers can be picked.
                if (!tickerData.isNews()) {
                    tickersList.add(tickerData);
                } else {
                    LogUtils.logFailure("buildTickersDialogList is ignoring:" + tickerData.describe());
                }
            }
        }
        return tickersList;
    }

    /**
     * Any failure while parsing the conid or building the contract ends in a toast and a return,
     * so no activity starts with a bad contract.
     */
    public static void openContractDetails(NewsTickerData newstickerdata, ComboContract parentContract, Activity activity) {
        ComboContract contract = null;
        int conid;
        try {
            conid = Integer.parseInt(newstickerdata.getConId());
            // The contract key joins the numeric conid and the ticker's exchange through
            // StringUtils.withQualifier. equalsSafe compares this key against the parent contract.
            contract = new ComboContract(StringUtils.withQualifier(conid, newstickerdata.getExchange()));
            if (parentContract != null && LogUtils.equalsSafe(parentContract, contract)) {
                // When the caller's intent sets this extra, picking the same contract closes the
                // current screen. Otherwise the pick is refused with a toast.
                boolean flag = activity.getIntent().getBooleanExtra("atws.news.close.on.same.contract.click", false);
                if (flag) {
                    activity.finish();
                    return;
                }
                LogUtils.logValue((new StringBuilder()).append("Contract details open blocked due to duplicate NewsTicker:").append(newstickerdata.describe()).append(" parentConid:").append(parentContract).toString(), true);
                Toast.makeText(activity, AppResources.StringRes.THIS_TICKER_ALREADY_OPENED, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            // This covers a conid that Integer.parseInt rejects, for example an empty or
            // non-numeric string. It also covers anything else thrown while the contract is built.
            LogUtils.logFailure("OpenContractDetailsActivity failed, conid is wrong=" + newstickerdata.getConId());
            Toast.makeText(activity, AppResources.StringRes.QUOTES_MSG_5, Toast.LENGTH_LONG).show();
            return;
        }

        QuotePersistentItem quotepersistentitem = new QuotePersistentItem(contract);
        quotepersistentitem.setUnderlying(newstickerdata.getUnderlying());
        quotepersistentitem.setLocalSymbol(newstickerdata.getCompanyName());
        // The security type is always set to stock, whatever the ticker is.
        quotepersistentitem.setSecType(SecType.STOCK.getCode());
        Intent intent = new Intent(activity, ComponentLocator.getScreenRouter().getContractDetailsClass());
        intent.putExtra("atws.contractdetails.data", new ContractSelection(quotepersistentitem));
        // The transparent extra is also set by NewsListLogic.launchOrderIntent when it opens the
        // story details.
        intent.putExtra("atws.activity.transparent", true);
        activity.startActivity(intent);
    }

    /**
     * NewsListLogic.createDialog passes a runnable that opens the selected story in a PDF reader.
     * It uses the same dialog code 0x41 that is passed to ConfirmDialog here.
     */
    public static BackgroundActivityDialog createPdfReaderAction(Activity activity, Runnable runnable) {
        return new ConfirmDialog(activity, 0x41, runnable, AppResources.StringRes.OPEN_IN_PDF_RADER);
    }
}
