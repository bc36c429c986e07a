/*
 * Feeds a RecyclerView with contract search results grouped by underlying, one card per
 * SecurityTypeGroupList. setItems first strips the security-type subsections that the caller
 * excluded by type or exchange, and drops any group left empty. Position 0 is a header and the
 * last position a footer. Between them sit optional local-search cards and then the contract
 * cards. Each contract card lists its subsections as clickable rows, with spread-template rows
 * added when the trading settings enable them, and each row click is routed into the presenter's
 * OptionChainState. Local-search cards instead hand a conid or the search text back to
 * QueryContractActivity.
 */
package atws.activity.selectcontract;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.LogUtils;
import app.Filter;
import app.ObjectVector;

import atws.app.R;
import atws.shared.activity.options.OptionChainState;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

import contract.ComboContract;
import contract.ContractType;
import contract.SecType;
import contract.SecurityTypeGroup;
import contract.SecurityTypeGroupList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContractResultsAdapter extends ContractAdapter<SecurityTypeGroupList> {
	private static final int TYPE_DATA = 0;
	private static final int TYPE_FOOTER = 1;
	private static final int TYPE_HEADER = 2;
	private static final int TYPE_LOCAL_SEARCH = 3;

	private final boolean showLocalSearch;
	private final String headerText;
	private final String headerFormat;
	/**
	 * Security-type codes whose rows get a visible plus button when derivatives expansion is on;
	 * bag rows are not among them, so they never show one.
	 */
	private static final List<String> listedTypes= new ArrayList<String>(Arrays.asList(
			SecType.INDEX.getCode(), SecType.STOCK.getCode(), SecType.CFD.getCode(), SecType.COMMODITY.getCode(),
			SecType.IOPTION.getCode(), SecType.WARRANT.getCode(), SecType.BOND.getCode(), SecType.FUND.getCode()));
	/**
	 * Security-type codes that setItems removes from results; when null, setItems filters nothing,
	 * exchanges included.
	 */
	private String[] types;
	/**
	 * Market rules that setItems removes; a STOCK entry also removes every subsection whose market
	 * rule is not the OPTION one.
	 */
	private String[] exchanges;
	private final boolean expandDerivatives;

	public ContractResultsAdapter(QueryContractActivity activity, String[] sectypes, String[] supportedExchanges, String headerFormat, boolean showLocalSearch, String headerText, boolean expandDerivatives) {
		super(activity);
		types = sectypes;
		exchanges = supportedExchanges;
		this.headerFormat = headerFormat;
		this.showLocalSearch = showLocalSearch;
		this.headerText = headerText;
		this.expandDerivatives  = expandDerivatives;

	}

	@Override
	public void setItems(List<SecurityTypeGroupList> items) {
		// Prunes the caller's list and each group's type vector in place. Both loops run backward
		// so a removal never shifts an index that is still to be visited.
		if (items != null && types !=null) {
			for (int i = items.size() - 1; i >= 0; i--) {
				SecurityTypeGroupList group = items.get(i);
				ObjectVector subsections = group.getTypes();
				for (int j = subsections.size() - 1; j >= 0; j--) {
					SecurityTypeGroup subsection = (SecurityTypeGroup) subsections.get(j);
					boolean delete = false;
					for (String type : types) {
						if (type.equals(subsection.getType())) {
							delete = true;
							break;
						}
					}
					if (exchanges != null) {
						for (String suportedExchange : exchanges) {
							// A subsection is also dropped when its market rule matches a listed
							// exchange, or when STOCK is listed and the rule is anything but
							// OPTION, so a STOCK entry keeps only option subsections.
							if (suportedExchange.equals(subsection.getMarketRule())
									|| (suportedExchange.equals(ContractType.STOCK.toString()) && !ContractType.OPTION.toString().equals(subsection.getMarketRule()))) {
								delete = true;
								break;
							}
						}
					}
					if (delete) {
						subsections.remove(j);
					}
				}
				// A group with no subsections left would render an empty card, so it is removed.
				if (subsections.isEmpty()) {
					items.remove(i);
				}
			}
		}
		super.setItems(items);
	}

	@Override
	public int getItemCount() {
		if (getItems() == null) {
			return 0;
		}

		List<SecurityTypeGroupList> items = getItems();

		// Adds the header and footer to the group count. With headerFormat set, local search adds
		// either one card per group or a single label card. For example, 3 groups give 5 rows
		// without headerFormat, 8 with per-group local search and 6 with the single label card.
		int result = items.size();

		if (headerFormat == null) {
			result += 2;
		}
		else {
			result += showLocalSearch ? getItems().size() + 2 : 3;
		}

		return result;
	}


	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_HEADER;
		} else if (position == getItemCount() - 1) {
			return TYPE_FOOTER;
		}
		// Between header and footer, per-group local search makes positions 1 to size query cards
		// and the rest contract cards; otherwise position 1 alone is the label card.
		if (headerFormat != null) {
			if (showLocalSearch) {
				return (position < getItems().size() + 1) ? TYPE_LOCAL_SEARCH : TYPE_DATA;
			} else {
				return (position == 1) ? TYPE_LOCAL_SEARCH : TYPE_DATA;
			}
		} else {
			return TYPE_DATA;
		}
	}

	@Override
	protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_LOCAL_SEARCH) {
			View view = getInflater().inflate(R.layout.query_contract_local_search_card, parent, false);
			return new LocalSearchHolder(view);
		} else {
			View view = getInflater().inflate(R.layout.query_contract_card, parent, false);
			return new ContractCardHolder(view, expandDerivatives);
		}
	}

	@Override
	protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
		// In local-search mode, the first size positions received here bind one query card per
		// group, labelled with symbol and exchange and carrying the ComboContract string of its
		// conid and exchange. Later positions bind the same groups again as contract cards,
		// indexed by position minus size.
		if (headerFormat != null && showLocalSearch) {
			if (position < getItems().size()) {
				SecurityTypeGroupList group = getItems().get(position);
				((LocalSearchHolder) holder).bindQuery(headerFormat, group.getSymbol() + " " + group.getExchange(), new ComboContract(group.getConId(), group.getExchange()).toString());
			} else {
				((ContractCardHolder) holder).bindGroup(getItems().get(position - getItems().size()), getInflater());
			}
		} else {
			// Without local search, position 0 holds the label card when headerFormat is set, so
			// contract indices shift down by one; with no headerFormat, positions map straight to
			// groups.
			if (position == 0 && headerFormat != null) {
				((LocalSearchHolder) holder).bindLabel(headerFormat, headerText);
			} else {
				((ContractCardHolder) holder).bindGroup(getItems().get(headerFormat != null ? position - 1 : position), getInflater());
			}
		}
	}

	/**
	 * Builds a new leg that takes the sub-legs of the leg at index, stores label through
	 * setDetails and key as extra info, and inserts it just after the anchor, shifting later
	 * entries up by one.
	 */
	private static void insertAfter(ObjectVector list, int index, String label, String key) {
		SecurityTypeGroup anchorLeg = (SecurityTypeGroup) list.get(index);
		SecurityTypeGroup derivedLeg = new SecurityTypeGroup();
		derivedLeg.getSubLegs().copyFrom(anchorLeg.getSubLegs());
		derivedLeg.setDetails(true, label);
		derivedLeg.setExtraInfo(key);
		list.add(index + 1, derivedLeg);
	}

	private class ContractClickListener implements View.OnClickListener {
		private final SecurityTypeGroupList contract;
		private final SecurityTypeGroup leg;
		private final boolean isPlusClick;

		public ContractClickListener(SecurityTypeGroupList contract, SecurityTypeGroup leg, boolean isPlusClick) {
			this.contract = contract;
			this.leg = leg;
			this.isPlusClick = isPlusClick;
		}

		@Override
		public void onClick(View view) {
			// The enabled flag follows whether the activity returns its result to a parent, and
			// reset runs before selectLeg so the chosen leg is applied to a cleared chain state.
			OptionChainState activityState = getActivity().getPresenter().getChainState();
			activityState.setEnabled(getActivity().isReturnToParent());
			activityState.reset();
			activityState.selectLeg(contract, leg, isPlusClick);
		}
	}

	/**
	 * Its derivatives rows are reused across binds and only added or removed as the needed row
	 * count changes.
	 */
	private class ContractCardHolder extends RecyclerView.ViewHolder {
		private final TextView symbolView;
		private final TextView companyView;
		private final TextView exchangeView;
		private final LinearLayout derivativesList;
		private final boolean showDerivatives;
		private final View companyHeader;

		public ContractCardHolder(View view, boolean showDerivatives) {
			super(view);
			companyHeader =  view.findViewById(R.id.company_header);
			symbolView = (TextView) view.findViewById(R.id.symbol);
			companyView = (TextView) view.findViewById(R.id.company);
			ViewUtils.setLabelFromRes(companyView, R.string.COMPANY, "COMPANY");
			exchangeView = (TextView) view.findViewById(R.id.exchange);

			derivativesList = (LinearLayout) view.findViewById(R.id.derivativesList);
			ViewUtils.setLabelFromRes(derivativesList, R.string.DERIVATIVES_LIST, "DERIVATIVES_LIST");

			this.showDerivatives = showDerivatives;
		}

		/**
		 * Bag legs are named by their market rule's contract-type description, or by their own
		 * label when enabled; other legs use the security type's display name.
		 */
		private String describeLeg(SecurityTypeGroup n) {
			SecType typecode = SecType.fromCode(n.getType());
			String desc;
			if (typecode.isBag()) {
				desc = ContractType.fromCode(n.getMarketRule()).getDescription();
				if (n.isEnabled()) {
					desc = n.getLabel();
				}
			} else {
				desc = typecode.getDisplayName();
			}
			return desc;
		}

		private int iconResource(SecurityTypeGroup n) {
			return ViewUtils.iconFor(SecType.fromCode(n.getType()), ContractType.fromCode(n.getMarketRule()));
		}

		public void bindGroup(SecurityTypeGroupList group, LayoutInflater inflater) {
			String company = group.getCompanyName();
			// Falls back to the group description when there is no company name; if both are null,
			// the view is left empty.
			if (company == null) {
				String descr = group.getDescription();
				if (descr != null) {
					company = descr;
				}
			}
			companyView.setText(company);

			String symbol = group.getSymbol();
			symbolView.setText(symbol);
			ViewUtils.setLabel(symbolView, symbol, "SYMBOL");

			String exchange = group.getExchange();
			exchangeView.setText(exchange);
			ViewUtils.setLabel(exchangeView, exchange, "EXCHANGE");

			// Symbol and exchange are hidden together only when both are null or empty.
			if ((symbol == null || symbol.length() == 0) && (exchange == null || exchange.length() == 0)) {
				exchangeView.setVisibility(View.GONE);
				symbolView.setVisibility(View.GONE);
			} else {
				exchangeView.setVisibility(View.VISIBLE);
				symbolView.setVisibility(View.VISIBLE);
			}

			// Spread-template rows are counted here too, so the rows below may outnumber the
			// group's own types.
			ObjectVector subSections = withSpreadTemplates(group.getTypes());
			if (subSections.size() < 1) {
				LogUtils.logVerbose("No section in TypeGroupSubsection. It is really weird.");
				derivativesList.removeAllViews();
			} else {
				// Reconciles existing child rows with the needed count. With 5 rows present and 2
				// needed, viewCount is -3, so 3 rows are removed from offset 2; with 2 present and
				// 5 needed, 3 more are inflated.
				int viewCount = subSections.size() - derivativesList.getChildCount();
				if (viewCount < 0) {
					int offset = derivativesList.getChildCount() + viewCount;
					derivativesList.removeViews(offset, -1 * viewCount);
				}
				while (viewCount > 0) {
					LinearLayout container = (LinearLayout) inflater.inflate(R.layout.query_contract_card_item, null);
					derivativesList.addView(container);
					viewCount--;
				}
				for (int i = 0; i < subSections.size(); i++) {
					SecurityTypeGroup item = (SecurityTypeGroup) subSections.get(i);
					final LinearLayout container = (LinearLayout) derivativesList.getChildAt(i);
					TextView itemtxt = (TextView) container.findViewById(R.id.item_txt);
					String txt = describeLeg(item);
					String key = item.getType();
					// Bag rows get a fixed key when their text matches a known localized label, or
					// else the leg's extra info, such as the spread-template keys set by
					// insertAfter. Other rows use their type code. The key is passed to
					// ViewUtils.setLabel along with the text.
					if (LogUtils.areEqual(key, SecType.BAG.toString())) {
						if (LogUtils.areEqual(ResourceLookup.getString(R.string.FUTURES_SPREAD), txt)) {
							key = "FUT_SPREAD";
						} else if (LogUtils.areEqual(ResourceLookup.getString(R.string.SPREAD_TEMPLATE), txt)) {
							key = "SPREAD_TEMPLATE";
						} else if (LogUtils.areEqual(ResourceLookup.getString(R.string.FUTURES_OPTION_CHAIN), txt)) {
							key = "FUTURES_OPTION_CHAIN";
						} else if (LogUtils.areEqual(ResourceLookup.getString(R.string.OPTION_CHAIN_COMBO_BUILDER), txt)) {
							key = "OPTION_CHAIN_COMBO_BUILDER";
						} else if (LogUtils.isNotEmpty((CharSequence) item.getExtraInfo())) {
							key = item.getExtraInfo();
						}
					}
					itemtxt.setText(txt);
					ViewUtils.setLabel(itemtxt, txt, key);
					ImageView icon = (ImageView) container.findViewById(R.id.item_img);
					icon.setImageResource(iconResource(item));
					// A row click selects this leg; the plus button, when shown, selects it with
					// isPlusClick true.
					container.setOnClickListener(new ContractClickListener(group, item, false));
					View plusButton = container.findViewById(R.id.plus);
					if (showDerivatives && listedTypes.contains(item.getType())) {
						plusButton.setVisibility(View.VISIBLE);
						plusButton.setOnClickListener(new ContractClickListener(group, item, true));
					} else {
						plusButton.setVisibility(View.GONE);
					}
				}
				// Tapping the company header acts like tapping the first row.
				companyHeader.setOnClickListener(new ContractClickListener(group, (SecurityTypeGroup)subSections.get(0), false));
			}

		}

		/**
		 * Returns subSections itself when spread templates are off. Otherwise it works on a new
		 * ObjectVector built from it, inserting a template row after the first non-enabled stock
		 * bag and after the first non-enabled future bag. When both exist, each label is qualified
		 * with options or futures options.
		 */
		private ObjectVector withSpreadTemplates(ObjectVector subSections) {
			if (TradingControl.getInstance().getSettings().isSpreadTemplateEnabled()) {
				ObjectVector subSectionsCopy = new ObjectVector(subSections);
				int stockIdx = subSectionsCopy.indexWhere(new ContractFilter(ContractType.STOCK));
				int futureIdx = subSectionsCopy.indexWhere(new ContractFilter(ContractType.FUTURE));
				String label = ResourceLookup.getString(R.string.SPREAD_TEMPLATE);
				if (stockIdx >= 0) {
					String txt = futureIdx >= 0 ? String.format("%s - %s", label, ResourceLookup.getString(R.string.OPTIONS)) : label;
					insertAfter(subSectionsCopy, stockIdx, txt, "SPREAD_TEMPLATE_OPT");
				}
				// Searched again because the stock insertion may have shifted the future row: with
				// stock at 0 and future at 2, the template goes to 1 and the future moves to 3.
				futureIdx = subSectionsCopy.indexWhere(new ContractFilter(ContractType.FUTURE));
				if (futureIdx >= 0) {
					String txt = stockIdx >= 0 ? String.format("%s - %s", label, ResourceLookup.getString(R.string.FUTURES_OPTIONS)) : label;
					insertAfter(subSectionsCopy, futureIdx, txt, "SPREAD_TEMPLATE_FOP");
				}
				return subSectionsCopy;
			} else {
				return subSections;
			}
		}


	}

	/**
	 * Matches bag subsections that are not enabled and whose market rule maps to the given
	 * contract type; anything that is not a SecurityTypeGroup is rejected.
	 */
	private static final class ContractFilter implements Filter {
		private final ContractType exchangeScope;

		private ContractFilter(ContractType exchangeScope) {
			this.exchangeScope = exchangeScope;
		}

		@Override
		public boolean accept(Object target) {
			if (target instanceof SecurityTypeGroup) {
				SecurityTypeGroup tsection = (SecurityTypeGroup) target;
				ContractType scope = ContractType.fromCode(tsection.getMarketRule());
				SecType typecode = SecType.fromCode(tsection.getType());
				return LogUtils.areEqual(SecType.BAG, typecode) && LogUtils.areEqual(exchangeScope, scope) && !tsection.isEnabled();
			} else {
				return false;
			}
		}
	}

	/**
	 * Card that returns a conid when it is a query card, or the plain search text when it is the
	 * label card.
	 */
	private class LocalSearchHolder extends RecyclerView.ViewHolder {
		private final TextView label;
		private String plainValue;
		private String queryText;

		public LocalSearchHolder(View itemView) {
			super(itemView);
			label = (TextView) itemView.findViewById(R.id.text);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCardClick();
				}
			});
		}

		public void bindLabel(String format, String value) {
			label.setText(String.format(format, value.toUpperCase()));
			plainValue = value;
			// Cleared so a recycled holder that last showed a query card does not return that old
			// conid.
			queryText = null;
		}

		public void bindQuery(String format, String value, String queryText) {
			// bindLabel clears queryText, so it must run first.
			bindLabel(format, value);
			this.queryText = queryText;
		}

		private void onCardClick() {
			if (queryText != null) {
				getActivity().returnConid(queryText);
			} else {
				getActivity().returnLocalSearch(plainValue);
			}
		}
	}
}
