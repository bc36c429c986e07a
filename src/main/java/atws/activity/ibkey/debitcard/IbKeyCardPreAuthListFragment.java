/*
 * Lists debit cards in a RecyclerView and optionally shows a direct debit button, and reports taps
 * on either to a ListListener. Because the adapter is only built in onAttach, cards set earlier
 * are held in pendingCards and handed to the adapter then. The BitmapFragment is passed the same
 * way, either when the adapter is created or straight to an existing one.
 */
package atws.activity.ibkey.debitcard;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.model.debitcard.DebitCard;
import atws.shared.ui.SelectableAdapter;

import java.util.List;

public class IbKeyCardPreAuthListFragment extends IbKeyBaseFragment {
    interface ListListener {
        void onDirectDebitClicked();
        void onCardClicked(DebitCard card, View clickedCardView);
    }

    private BitmapFragment bitmapFragment;
    /**
     * Holds cards set before the fragment is attached; it is read only when onAttach builds the
     * adapter.
     */
    private List<DebitCard> pendingCards;
    private ListListener listener;
    private CardListAdapter cardAdapter;

    public void setListener(ListListener listener) {
        this.listener = listener;
    }

    /**
     * The flag picks the title and whether createView wires up the direct debit button or hides it
     * with the cards header.
     */
    public static IbKeyCardPreAuthListFragment newInstance(boolean directDebit) {
        IbKeyCardPreAuthListFragment f = new IbKeyCardPreAuthListFragment();

        Bundle args = createTitleArguments(directDebit ? R.string.IBKEY_DEBITCARD_BANKING_TITLE : R.string.DEBIT_CARD);
        args.putBoolean("IbKeyCardPreAuthListFragment.isDirectDebit", directDebit);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (pendingCards == null) {
            // A new adapter is built on every attach, using whatever cards and bitmap source have
            // been set so far.
            cardAdapter = new CardListAdapter(context, bitmapFragment);
        } else {
            cardAdapter = new CardListAdapter(context, pendingCards, bitmapFragment);
        }
        cardAdapter.setItemClickListener(new SelectableAdapter.OnItemClickListener<DebitCard>() {
            @Override
            public void onItemClick(SelectableAdapter adapter, DebitCard item, View v) {
                if (listener != null) {
                    listener.onCardClicked(item, v);
                }
            }
        });
    }

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_card_preauth_list_fragment, container, false);

        View directDebitButton = root.findViewById(R.id.directDebitButton);
        // The argument is read with a default of false, so a fragment created without newInstance
        // shows no direct debit button.
        if (getArguments().getBoolean("IbKeyCardPreAuthListFragment.isDirectDebit")) {
            directDebitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDirectDebitClicked();
                    }
                }
            });
        } else {
            directDebitButton.setVisibility(View.GONE);
            root.findViewById(R.id.cardsHeader).setVisibility(View.GONE);
        }

        RecyclerView rv = (RecyclerView) root.findViewById(R.id.cardsRecyclerView);
        // The fixed-size hint assumes that changes to the adapter's contents do not resize the
        // list view itself.
        rv.setHasFixedSize(true);
        rv.setAdapter(cardAdapter);

        return root;
    }

    public void setCards(List<DebitCard> cards) {
        // After attach the cards go straight to the adapter; before attach only the last list set
        // is kept.
        if (cardAdapter != null) {
            cardAdapter.setCards(cards);
        } else {
            pendingCards = cards;
        }
    }

    /**
     * The reference is kept for later onAttach calls and is also pushed to an existing adapter.
     */
    public void setBitmapFragment(BitmapFragment fragment) {
        bitmapFragment = fragment;
        if (cardAdapter != null) {
            cardAdapter.setBitmapFragment(bitmapFragment);
        }
    }
}
