/*
 * Holds the debit cards and merchants read from the IB Key api for a card list, on top of the
 * lock, spend and preauthorization flow of DebitCardModel. Cards and merchants are loaded on first
 * access and then cached. When a lock action completes, the cached card is updated before the
 * listener is told. An authorized merchants update drops the merchant cache, so the next
 * getMerchants call reads it again. A merchants result that arrives with no listener set is kept
 * until setResultListener supplies one.
 */
package atws.ibkey.model.debitcard;

import atws.ibkey.model.IbKeyModelManager;

import com.connection.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class DebitCardListModel extends DebitCardModel<DebitCardListModel.MerchantsResultListener> {

    public static String TAG = registerId("CRD");
    /**
     * When this is true and the api returns exactly one card, loadCards appends 30 copies of it,
     * giving 31 entries.
     */
    public static boolean simulateManyCards = false;

    private List<DebitCard> cards;
    private ArrayList<Merchant> merchants;

    /**
     * The latest merchants update that has not yet been handed to a listener. It is cleared once
     * delivered.
     */
    private UpdateMerchantsAction.UpdateMerchantsResult merchantsResult;

    protected String getTagPrefix() {
        return TAG;
    }

    public interface MerchantsResultListener extends DebitCardModel.ResultListener{
        void onMerchantsUpdated(UpdateMerchantsAction.UpdateMerchantsResult result);
    }

    public DebitCardListModel(IbKeyModelManager manager, String activeChallenge) {
        super(manager, activeChallenge);
    }

    public void setResultListener(MerchantsResultListener value) {
        // The base class first replays any pending lock, spend and preauth results. The pending
        // merchants result is replayed after them, here.
        super.setResultListener(value);
        if (value != null) {
            notifyMerchantsResult();
        }
    }

    public List<DebitCard> getCards() {
        if (cards == null) {
            loadCards();
        }
        return cards;
    }

    public void loadCards() {
        // Replaces any previous list. A null answer from the api leaves an empty list, so getCards
        // does not return null after a load.
        ArrayList<AlvoVik.DebitCard> cs = getApi().getStoredDebitCards2(AppLog.isInfoEnabled(), getConfig());
        cards = new ArrayList<>();
        if (cs != null) {
            for (AlvoVik.DebitCard debitCard : cs) {
                cards.add(new DebitCard(debitCard));
            }
            if (cards.size() == 1 && DebitCardListModel.simulateManyCards) {
                DebitCard dc = cards.get(0);
                for (int i = 0; i < 30; i++) {
                    // Each copy gets the number with "@" and the index appended, e.g. "...@0"
                    // through "...@29", and takes the original card's lock flag.
                    cards.add(new DebitCard(dc.getNumber()+"@"+i, dc.isLocked()));
                }
            }
        }
    }

    /** for cached remote api {@link AlvoVik.DebitCardMerchant} to value object {@link Merchant} */
    public ArrayList<Merchant> getMerchants() {
        if (merchants == null) {
            ArrayList<AlvoVik.DebitCardMerchant> mrts = getApi().getDcMerchantsLocal(AppLog.isInfoEnabled(), getConfig());
            if (mrts != null) {
                // Two passes keep the api's order within each group. Merchants with
                // useStandardLabel set come first, and the rest follow.
                merchants = new ArrayList<>(mrts.size());
                // flagged merchants first
                for (int i = 0; i < mrts.size(); i++) {
                    AlvoVik.DebitCardMerchant mrt = mrts.get(i);
                    if (mrt.useStandardLabel) {
                        merchants.add(new Merchant(mrt));}
                }
                // then the others
                for (int i = 0; i < mrts.size(); i++) {
                    AlvoVik.DebitCardMerchant mrt = mrts.get(i);
                    if (!mrt.useStandardLabel) {
                        merchants.add(new Merchant(mrt));
                    }
                }
            } else {
                // An empty list is cached too, so a null api answer is not asked for again until
                // loadMerchants clears the cache.
                merchants = new ArrayList<>(0);
            }
        }
        return merchants;
    }

    public boolean hasSingleCard() {
        return getCards().size() == 1;
    }

    protected void onLockResult(DebitCardLockAction.LockResult lockResult) {
        // A lock result that arrives before the cards were ever loaded changes nothing here.
        if (lockResult == null || cards == null) {
            return;
        }
        DebitCard card = null;
        for (DebitCard debitCard : cards) {
            // Matching is exact string equality on the unmasked number. An error result carries a
            // null card id, so it matches no card and ends in the warning below.
            if (debitCard.getNumber().equals(lockResult.getCardId())) {
                card = debitCard;
                break;
            }
        }

        if (card != null) {
            // setLocked is given the locked flag exactly as the lock result reports it.
            card.setLocked(lockResult.isLocked());
        } else {
            log.warn("Disable/Enable debit card result arrived from server, but related card not found locally" +
                    " (prn: " + DebitCard.maskNumber(lockResult.getCardId()));
        }
    }

    private void notifyMerchantsResult() {
        MerchantsResultListener ls = getResult();
        if (ls != null) {
            // The listener may receive null here when nothing is pending, for example when it is
            // first set.
            ls.onMerchantsUpdated(merchantsResult);
            merchantsResult = null;
        } else if (merchantsResult != null) {
            log.logWithFlag("notifyUpdateMerchantsResult notification is skipped due to missing listener" + getTag(), true);
        }
    }

    /** requests a merchants update from the remote api */
    public void loadMerchants() {
        isReady();
        new UpdateMerchantsAction(getApi(), getTagPrefix(), new UpdateMerchantsAction.UpdateMerchantsListener() {
            @Override
            public void onResult(UpdateMerchantsAction.UpdateMerchantsResult result) {
                // The result is stored before notifying, so that if no listener is set,
                // setResultListener can deliver it later.
                merchantsResult = result;
                if (merchantsResult.isAuthorized()) {
                    merchants = null; // reloaded on next getMerchants()
                }
                notifyMerchantsResult();
            }
        }).start();
    }

}
