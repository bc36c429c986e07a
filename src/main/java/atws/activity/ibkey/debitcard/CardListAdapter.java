/*
 * RecyclerView adapter over a list of debit cards for a selectable card list; each row shows the
 * masked number, a disabled marker and a card image chosen by the card's locked flag.
 * SelectableAdapter's selection lookups are mapped to list positions through findPosition and
 * getItemAt. Replacing the card list or the bitmap source triggers notifyDataSetChanged so the
 * rows are rebound.
 */
package atws.activity.ibkey.debitcard;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.ibkey.model.debitcard.DebitCard;
import atws.shared.ui.SelectableAdapter;

import java.util.Collections;
import java.util.List;

public class CardListAdapter extends SelectableAdapter {

  private List<DebitCard> cards;
  private final LayoutInflater inflater;
  /**
   * Source of the card images; when it is null, onBindViewHolder sets no image.
   */
  private BitmapFragment bitmapFragment;

  public CardListAdapter(final Context context, BitmapFragment bitmapFragment) {
    // Starts with an empty list, so getItemCount is 0 until setCards is called.
    this(context, Collections.<DebitCard>emptyList(), bitmapFragment);
  }

  public CardListAdapter(final Context context, List<DebitCard> cards, BitmapFragment bitmapFragment) {
    super(false);

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.cards = cards;
    this.bitmapFragment = bitmapFragment;
  }

  @Override
  protected int findPosition(Object item) {
    // Returns -1 for a null card or a card not in the list; indexOf compares using
    // DebitCard.equals.
    return indexOfCard((DebitCard) item);
  }

  @Override
  public int getItemCount() {
    return cards.size();
  }

  protected DebitCard selectPosition(int selectedPosition) {
    return cards.get(selectedPosition);
  }

  protected int indexOfCard(DebitCard card) {
    return (card != null) ? cards.indexOf(card): -1;
  }

  @Override
  public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.ibkey_cards_recycler_view_item, parent, false);
    return new CardViewHolder(view, this);
  }

  @Override
  public void onBindViewHolder(SelectableViewHolder holder, int position) {
    // Casts to CardViewHolder, the type onCreateViewHolder creates for every row.
    onBindViewHolder((CardViewHolder) holder, position);
  }

  public void onBindViewHolder(CardViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
    DebitCard card = cards.get(position);
    holder.prnText.setText(card.getMaskedNumber());
    // cachedEnabled holds the last locked state drawn into this holder. The marker and image are
    // redrawn only when it is unset or different, for example when a recycled holder last showing
    // an unlocked card is bound to a locked one. The null check has to come first because the
    // comparison unboxes the Boolean.
    if (holder.cachedEnabled == null || holder.cachedEnabled != card.isLocked()) {
      holder.cachedEnabled = card.isLocked();
      holder.disabledView.setVisibility(card.isLocked() ? View.VISIBLE : View.GONE);
      if (bitmapFragment != null) {
        // Lollipop and later get the full-size locked or rounded bitmap, older versions the small
        // variants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          holder.cardImage.setImageBitmap(card.isLocked() ? bitmapFragment.getLockedBitmap(): bitmapFragment.getRoundedBitmap());
        } else {
          holder.cardImage.setImageBitmap(card.isLocked() ? bitmapFragment.getSmallLockedBitmap(): bitmapFragment.getSmallBitmap());
        }
      }
    }
  }

  @Override
  protected Object getItemAt(int position) {
    return selectPosition(position);
  }

  public void setCards(List<DebitCard> cards) {
    this.cards = cards;
    notifyDataSetChanged();
  }

  public void setBitmapFragment(BitmapFragment bitmapFragment) {
    this.bitmapFragment = bitmapFragment;
    notifyDataSetChanged();
  }

  public static class CardViewHolder extends SelectableAdapter.SelectableViewHolder {
    final public ImageView cardImage;
    final public TextView prnText;
    /**
     * Null until the holder is first bound, which forces the first draw.
     */
    public Boolean cachedEnabled;
    public final View disabledView;

    public CardViewHolder(final View itemView, final SelectableAdapter adapter) {
      super(itemView, itemView.findViewById(R.id.cardImageView), adapter);

      prnText = (TextView) itemView.findViewById(R.id.prnTextView);
      // The image view is the transition view passed to the superclass, found by the id
      // cardImageView.
      cardImage = (ImageView) transitionView;
      disabledView = itemView.findViewById(R.id.disabledTextView);
    }
  }

}
