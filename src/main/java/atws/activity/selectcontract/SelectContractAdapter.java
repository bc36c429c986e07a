/*
 * Shows a selectable list of QuoteLabel contracts in a RecyclerView, with a fixed selectors view
 * at position 0 and a title header at position 1. setContracts stores the full list and runs the
 * Filter, which picks the visible subset for the current constraint: either all contracts, or at
 * most limitCount of them with preference for ones that have a primary exchange. A show-more row
 * switches to all. Row and plus taps record the selected contract and report it through Callback,
 * and setBottomVisible controls an extra row with a SELECT button. The constraint is saved to and
 * restored from a Bundle.
 */
package atws.activity.selectcontract;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.LogUtils;
import app.StringUtils;

import atws.activity.base.SaveDiscardButtons;
import atws.app.R;
import atws.shared.activity.options.AbstractQuoteCache.QuoteLabel;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.FixedColumnTextView;

import contract.ContractDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectContractAdapter extends RecyclerView.Adapter  implements Filterable {

	private static final int TYPE_ROW = 0;
	private static final int TYPE_SELECTORS = 1;
	private static final int TYPE_BOTTOM = 2;
	private static final int TYPE_SHOW_MORE = 3;
	private static final int TYPE_HEADER = 4;

	/**
	 * Filtered, visible contracts; written only in publishResults.
	 */
	private final List<QuoteLabel> contracts = new ArrayList<QuoteLabel>();
	/**
	 * Full list from setContracts, guarded by its own lock because the filter copies it off the UI
	 * thread.
	 */
	private final List<QuoteLabel> allContracts = new ArrayList<QuoteLabel>();
	private final Callback listener;
	/**
	 * Current filter mode, one of the SHOW_ constants; performFiltering overwrites it with each
	 * filter request.
	 */
	private CharSequence constraint;
	private int limitCount = 5;
	/**
	 * When false, an extra last row with the SELECT button is shown; when true, there is none.
	 */
	private boolean bottomVisible = true;
	private QuoteLabel selectedContract;
	private final boolean selectable;
	private ViewGroup selectorsView;
	private final boolean instrumentMode;

	public SelectContractAdapter(Context context, Callback listener, boolean selectable, boolean instrumentMode) {
		this.listener = listener;
		this.constraint = SHOW_LESS_CONTRACTS_IF_NEEDED;
		this.selectable = selectable;
		// This single view is inflated once here with no parent, so its width and height params
		// are set explicitly, and every selectors holder wraps this same instance.
		this.selectorsView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.contract_select_selectors, null);
		this.selectorsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.instrumentMode = instrumentMode;
	}

	public ViewGroup getSelectorsView() {
		return selectorsView;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_SELECTORS;
		} else if (position == 1) {
			return TYPE_HEADER;
		} else if (position == (getItemCount() -1)  && !bottomVisible) {
			return TYPE_BOTTOM;
		} else if ((position == (getItemCount() -1) && bottomVisible || position == (getItemCount() -2)  && !bottomVisible) && !isAllContractsShown()) {
			return TYPE_SHOW_MORE;
		}
		return TYPE_ROW;
	}

	@Override
	public int getItemCount() {
		return contracts.size()+ 2 + (isAllContractsShown() ? 0 : 1) + (bottomVisible ? 0 : 1);
	}

	public QuoteLabel getItem(int position) {
		switch (getItemViewType(position)) {
			case TYPE_ROW:
				// Contract rows start at position 2, after the selectors and header; every other
				// row type yields null.
				return contracts.get(position - 2);
		}
		return null;
	}

	/**
	 * Receives plus taps, row selections and the SELECT button press.
	 */
	public static interface Callback {
		void onPlusClicked(QuoteLabel contract);
		void onContractSelected(QuoteLabel contract);
		void onSelect();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		switch (viewType) {
			case TYPE_ROW:
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_list_row, null);
				// Inflated without a parent, so layout params are set by hand to fill the width.
				view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				viewHolder = new ContractRowHolder(view, selectable);
				break;
			case TYPE_SHOW_MORE:
				final View showAllView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_show_more, null);
				viewHolder = new ShowMoreHolder(showAllView);
				break;
			case TYPE_HEADER:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_list_header, null);
				viewHolder = new HeaderHolder(view, instrumentMode);
				break;
			case TYPE_BOTTOM:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_section, null);
				viewHolder = new BottomHolder(view);
				break;
			case TYPE_SELECTORS:
				// ViewHolder is abstract, hence the empty anonymous subclass around the shared
				// selectors view.
				viewHolder = new RecyclerView.ViewHolder(selectorsView) {};
				break;
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		switch (getItemViewType(position)) {
			case TYPE_ROW:
				final QuoteLabel contract = getItem(position);
				if (contract != null) {
					((ContractRowHolder) holder).bind(contract);
				}
				break;
			case TYPE_HEADER:
				((HeaderHolder)holder).setResultsQty(allContracts.size());
				break;
		}
	}

	public void setContracts(List<QuoteLabel> aContracts) {
		// Replaces the full list under the lock, then refilters with the current constraint so the
		// visible subset and the show-more row update.
		synchronized (allContracts) {
			allContracts.clear();
			allContracts.addAll(aContracts);
		}
		getFilter().filter(this.constraint);
	}

	private static final String SHOW_CONTRACT_CONSTRAINT = "SHOW_CONTRACT_CONSTRAINT";
	private static final String SHOW_LESS_CONTRACTS_IF_NEEDED = "SHOW_LESS_CONTRACTS_IF_NEEDED";
	private static final String SHOW_ALL_CONTRACTS = "SHOW_ALL_CONTRACTS";

	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// A missing key falls back to the limited mode.
			this.constraint = savedInstanceState.getString(SHOW_CONTRACT_CONSTRAINT, SHOW_LESS_CONTRACTS_IF_NEEDED);
		}
	}

	public void saveState(Bundle outcoming) {
		if (outcoming != null) {
			// A null constraint is saved as the limited mode.
			String toPut = constraint != null ? constraint.toString() : SHOW_LESS_CONTRACTS_IF_NEEDED;
			outcoming.putString(SHOW_CONTRACT_CONSTRAINT, toPut);
		}
	}

	public void showAll() {
		getFilter().filter(SHOW_ALL_CONTRACTS);
	}

	public boolean isAllContractsShown() {
		// Also true when the filter kept every contract, for example 3 contracts under the limited
		// mode with limitCount 5.
		return LogUtils.areEqual(constraint, SHOW_CONTRACT_CONSTRAINT) || allContracts.size() == contracts.size();
	}

	public QuoteLabel getSelected() {
		return selectedContract;
	}

	public void setBottomVisible(boolean bottomVisible) {
		this.bottomVisible = bottomVisible;
		notifyDataSetChanged();
	}

	private class ContractRowHolder extends RecyclerView.ViewHolder {
		private final FixedColumnTextView firstDescription;
		private final FixedColumnTextView secondDescription;
		private final View rowView;
		private final View plusButton;
		private final boolean showPlus;

		private ContractRowHolder(View rowView, boolean showPlus) {
			super(rowView);
			this.rowView = rowView;
			firstDescription = (FixedColumnTextView) rowView.findViewById(R.id.description_1);
			secondDescription = (FixedColumnTextView) rowView.findViewById(R.id.description_2);
			plusButton = rowView.findViewById(R.id.plus);
			this.showPlus = showPlus;
			this.rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// There is no adapter position while the item is being removed or the data is
					// pending an update, so the tap is ignored.
					int position = getAdapterPosition();
					if (position == RecyclerView.NO_POSITION) {
						return;
					}
					selectedContract = getItem(position);
					listener.onContractSelected(selectedContract);
				}
			});
			plusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = getAdapterPosition();
					if (position == RecyclerView.NO_POSITION) {
						return;
					}
					selectedContract = getItem(position);
					listener.onPlusClicked(selectedContract);
				}
			});
		}

		void bind(QuoteLabel label){
			ContractDescription cd = label != null ? label.getContractDescription() : null;
			// Without a contract description, the row shows the NO_DATA text and hides the second
			// line and the plus button.
			if (cd == null) {
				firstDescription.setText(ResourceLookup.getString(R.string.NO_DATA));
				secondDescription.setVisibility(View.GONE);
				plusButton.setVisibility(View.GONE);
			} else {
				String udSymbol = cd.getUnderlyingSymbol();
				// With an underlying symbol, the first line joins symbol and underlying, and the
				// multiplier becomes the second line, with its separators replaced only when a
				// primary exchange exists.
				if (LogUtils.isNotEmpty((CharSequence) udSymbol)){
					firstDescription.setText(cd.getSymbol() + " " + StringUtils.replaceSeparator(udSymbol));
					String multiplier = cd.getMultiplier();
					if (LogUtils.isNotEmpty((CharSequence) multiplier)){
						String primaryExchange = cd.getPrimaryExchange();
						if (LogUtils.isNotEmpty((CharSequence) primaryExchange)) {
							multiplier = StringUtils.replaceSeparator(multiplier);
						}
						secondDescription.setText(multiplier);
						secondDescription.setVisibility(View.VISIBLE);
					} else {
						secondDescription.setVisibility(View.GONE);
					}
				} else {
					firstDescription.setText(label.toString());
					secondDescription.setVisibility(View.GONE);
				}
				if (showPlus) {
					plusButton.setVisibility(View.VISIBLE);
				} else {
					plusButton.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	private final Filter filter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence aCconstraint) {
			// Stores the requested mode so that showAll persists through saveState and later
			// setContracts calls; this runs on the filter's worker thread.
			constraint = aCconstraint;
			FilterResults results = new FilterResults();
			List<QuoteLabel> toAdd = new ArrayList<QuoteLabel>();
			List<QuoteLabel> source;
			// Copied under the lock so setContracts can replace the list while filtering runs.
			synchronized (allContracts) {
				source = new ArrayList<QuoteLabel>(allContracts);
			}
			if (LogUtils.areEqual((Object) constraint, SHOW_ALL_CONTRACTS)){
				toAdd.addAll(source);
			} else if (LogUtils.areEqual((Object) constraint, SHOW_LESS_CONTRACTS_IF_NEEDED)) {
				// Keeps the first limitCount contracts, and each later contract with a primary
				// exchange replaces the last slot. For example, with limit 5 and 8 contracts where
				// the 6th and 8th have one, the result is contracts 1 to 4 followed by the 8th.
				if (source.size() > limitCount) {
					for (QuoteLabel ql: source) {
						if (toAdd.size() < limitCount) {
							toAdd.add(ql);
						} else if (ql.getContractDescription() != null && LogUtils.isNotEmpty((CharSequence) ql.getContractDescription().getPrimaryExchange())) {
							// the last visible slot is taken by a contract with a primary exchange
							int position = toAdd.size() -1;
							toAdd.remove(position);
							toAdd.add(position, ql);
						}
					}
				} else {
					toAdd.addAll(source);
				}
			} else {
				// An unknown mode shows everything and logs a failure.
				toAdd.addAll(source);
				LogUtils.logFailure("ContractSelectListAdapter.Filter: unknown filter-constraint=" + aCconstraint);
			}
			results.values = toAdd;
			results.count = toAdd.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence upConstraint, FilterResults results) {
			// Runs on the UI thread, so the visible list is swapped and the view refreshed there.
			if (results.values != null) {
				contracts.clear();
				contracts.addAll((Collection<QuoteLabel>) results.values);
				notifyDataSetChanged();
			}
		}
	};

	private class ShowMoreHolder extends RecyclerView.ViewHolder {

		private ShowMoreHolder(View showAllView) {
			super(showAllView);
			Button showAllButton = (Button) showAllView.findViewById(R.id.showMoreButton);
			showAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Switches the filter to all contracts; the show-more row disappears once both
					// lists match.
					showAll();
				}
			});
		}
	}

	private class HeaderHolder extends RecyclerView.ViewHolder {
		private final TextView qtyCaption;

		private HeaderHolder(View view, boolean instrumentMode) {
			super(view);
			TextView header = (TextView) view.findViewById(R.id.selectContractTitle);
			header.setText(instrumentMode ? R.string.SELECT_INSTRUMENT : R.string.SELECT_CONTRACT);
			qtyCaption = (TextView) view.findViewById(R.id.resultsQtyCaption);
			qtyCaption.setVisibility(View.GONE);
		}

		void setResultsQty(int qty) {
			// The count caption is shown only for more than one result.
			qtyCaption.setVisibility(qty > 1 ? View.VISIBLE : View.GONE);
			qtyCaption.setText(ResourceLookup.getFormattedString(R.string.RESULTS, qty));
		}
	}

	private class BottomHolder extends RecyclerView.ViewHolder {
		private BottomHolder(View view) {
			super(view);

			// Only the save action is wired, labelled with the uppercased SELECT text and calling
			// onSelect; the remaining arguments are null.
			new SaveDiscardButtons(view,
					ResourceLookup.getString(R.string.SELECT).toUpperCase(),
					new Runnable() {
						@Override
						public void run() {
							listener.onSelect();
						}
					},
					null,
					null);
			view.setBackground(null);
		}
	}
}
