/*
 * SAX content handler that collects watchlist pages from XML nested as Settings, then Watchlists,
 * then WList elements holding row elements. Three flags record how deep the parser is; each is
 * opened by its start tag and closed by its end tag in reverse order. Each named WList becomes a
 * page, added to the list when its end tag arrives, and each row inside adds one quote.
 */
package atws.shared.activity.watchlistsync;

import app.LogUtils;

import atws.shared.activity.quotes.QuotePage;

import atws.shared.persistent.WatchlistPersistentItem;

import contract.ComboContract;
import contract.SecType;

import app.quote.QuotePersistentItem;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class WatchlistXmlHandler extends DefaultHandler {
    private boolean inSettings;
    private boolean inWatchlists;
    private boolean inWList;
    private WatchlistPersistentItem currentWatchlist;
    /**
     * Finished pages in document order; getWatchlists returns this same list.
     */
    private Vector<WatchlistPersistentItem> watchlists = new Vector<>();

    public WatchlistXmlHandler() {
        super();
    }

    /**
     * Only the next level not yet entered is checked, so elements with other names are ignored at
     * each level, and a row counts only inside an open WList.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        if (!inSettings) {
            if (LogUtils.sameValue("Settings", localName)) {
                inSettings = true;
            }
        } else if (!inWatchlists) {
            if (LogUtils.sameValue("Watchlists", localName)) {
                inWatchlists = true;
            }
        } else if (!inWList) {
            if (LogUtils.sameValue("WList", localName)) {
                final String wlistName = atts.getValue("name");
                // A WList without a name is never opened, so its rows are ignored and it adds no
                // page.
                if (LogUtils.isNotEmpty(wlistName)) {
                    inWList = true;
                    final QuotePage workingPage = new QuotePage(wlistName, false, false);
                    currentWatchlist = new WatchlistPersistentItem(workingPage);
                }
            }
        } else {
            if (currentWatchlist != null && LogUtils.sameValue("row", localName)) {
                String rawConidEx = atts.getValue("conidEx");
                final String conidEx2 = atts.getValue("conidEx2");
                // A non-empty conidEx2 takes precedence over conidEx.
                if (LogUtils.isNotEmpty(conidEx2)) {
                    rawConidEx = conidEx2;
                }
                final ComboContract combo = new ComboContract(rawConidEx);
                String secType;
                // Combos with legs are always typed BAG; single contracts take the secType
                // attribute, which may be absent.
                if (combo.hasLegs()) {
                    secType = SecType.BAG.getCode();
                } else {
                    final String secTypeRaw = atts.getValue("secType");
                    secType = secTypeRaw;
                }
                final QuotePersistentItem rz = new QuotePersistentItem(combo);
                rz.setSecType(secType);
                currentWatchlist.getInstruments().add(rz);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Close tags are checked from the innermost open level outward, so only the end tag
        // matching that level changes state.
        if (inWList) {
            if (LogUtils.sameValue("WList", localName)) {
                inWList = false;
                watchlists.add(currentWatchlist);
                currentWatchlist = null;
            }
        } else if (inWatchlists) {
            if (LogUtils.sameValue("Watchlists", localName)) {
                inWatchlists = false;
            }
        } else if (inSettings) {
            if (LogUtils.sameValue("Settings", localName)) {
                inSettings = false;
            }
        }
    }

    public Vector<WatchlistPersistentItem> getWatchlists() {
        return watchlists;
    }
}
