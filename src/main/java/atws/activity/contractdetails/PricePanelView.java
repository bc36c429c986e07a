/*
 * Binds live market data for one contract into a price header of paired S and T text views. The
 * base PriceCellBinder drives the price, change and change-percent text through the overridden
 * primary, secondary and tertiary hooks. This class adds bid/ask rows, high/low, yields, exchange
 * links, quote-status, snapshot and bond-report labels, and the contract description.
 * bindAndRecordState is the entry point: it stores the current MarketRecord in quoteData, which
 * the exchange click handlers, updateBidAskPrices and updateDescription read later. A
 * global-layout listener hides labels and retags prices whenever laid-out views overlap, so
 * several visibilities depend on measured positions as well as on data.
 */
package atws.activity.contractdetails;

import android.app.Activity;
import android.support.design.widget.AppBarLayout;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.LogUtils;
import app.NumberUtils;
import app.ThrottledLogger;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.R;
import atws.shared.activity.snapshot.BboExchangesDialog;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.PriceCellBinder;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.table.ChartRowHolder;
import atws.shared.util.ViewUtils;

import java.util.Arrays;

import contract.ContractDescription2;
import contract.SecType;

import pricing.MarketDataAvailability;
import pricing.MarketRecord;
import pricing.TradingControl;

public class PricePanelView extends PriceCellBinder {

	/**
	 * The logger throttles repeats, so a missing-view dump logged on every bind does not flood the
	 * log.
	 */
	private final ThrottledLogger log = new ThrottledLogger("PricePanelViewModel " + this + ":");

	/**
	 * Each S/T pair receives identical text from the set*Text overrides, so both copies always
	 * show the same value.
	 */
	private final TextView priceS;
	private final TextView priceT;
	private final TextView priceTypeS;
	private final TextView priceTypeForBondS;

	private final TextView changeS;
	private final TextView changeT;

	private final TextView changePercentS;
	private final TextView changePercentT;

	/**
	 * Requested symbol of the last bound record; an empty value keeps the snapshot label hidden in
	 * updateSnapshotLabel.
	 */
	private String quoteSymbol;

	private final View highLowPanelS;
	private final TextView highPriceS;
	private final TextView lowPriceS;

	private final View rootView;

	private final TextView bidPriceS;
	private final TextView bidPriceT;
	private final TextView bidVolumeS;
	private final TextView bidVolumeT;

	private final View bidXS;
	private final View bidXT;

	private final View bidLabelS;

	private final TextView askPriceS;
	private final TextView askPriceT;
	private final TextView askVolumeS;
	private final TextView askVolumeT;

	private final View askXS;
	private final View askXT;

	private final View askLabelS;

	private final ViewGroup lastYieldContainer;
	private final TextView lastYieldValue;

	private final ViewGroup askYieldContainer;
	private final TextView askYieldValue;
	private final View askYieldLabel;


	private final ViewGroup bidYieldContainer;
	private final TextView bidYieldValue;
	private final View bidYieldLabel;
	
	/**
	 * Every view that setBidAskVisibility toggles together, yield containers included; entries
	 * stay null when the layout lacks an id.
	 */
	private View[] bidAskViews;

	private final ViewGroup lastExchangeContainer;
	private final TextView lastExchangeText;
	private final TextView lastX;
	private final TextView lastSizeText;

	private final ViewGroup bidExchangeContainer;
	private final TextView bidExchangeText;

	private final ViewGroup askExchangeContainer;
	private final TextView askExchangeText;

	private final TextView descriptionS;

	/**
	 * Fixed at construction from contract.isCombo(); when true, updateDescription leaves off the
	 * exchange suffix.
	 */
	private final boolean isNoSubscription;

	/**
	 * Read once from the user settings; it decides whether the exchange click listeners are
	 * installed and whether the last-exchange row is shown.
	 */
	private boolean exchangeLinksEnabled;

	private final Activity activity;

	private final TextView snapshotLabelS;
	private final View snapshotIconS;
	private View snapshotIconT;

	private final TextView bondReportLabelS;
	private final View bondReportIconS;
	private View bondReportIconT;

	private final View iconPlaceholderT;
	private final View searchIcon;

	/**
	 * Latest record accepted by bindAndRecordState; quoteType 2 and 4 leave it, and quoteSymbol
	 * and quoteExchange, at their previous values.
	 */
	private MarketRecord quoteData;

	/**
	 * Format pattern applied with a single exchange string argument to the last, bid and ask
	 * exchange texts.
	 */
	private static final String EXCHANGES_FORMAT = ResourceLookup.getString(R.string.EXCHANGES_SHORT);


	/**
	 * Looks up and tags every view, installs listeners, hides the optional labels, then writes the
	 * first description; rootView must be laid out as the expected hierarchy, because several
	 * lookups are dereferenced without checks.
	 */
	public PricePanelView(final Activity activity, final View rootView, final ContractDescription2 contract) {
		super(rootView);
		this.activity = activity;
		this.rootView = rootView;
		priceS = (TextView) rootView.findViewById(R.id.priceS);
		ViewUtils.setTagged(priceS, null, "PRICE_S");
		priceT = (TextView) rootView.findViewById(R.id.priceT);
		ViewUtils.setTagged(priceT, null, "PRICE_T");
		priceTypeS = (TextView) rootView.findViewById(R.id.priceTypeS);
		ViewUtils.setTagged(priceTypeS, null, "PRICE_TYPE_S");
		priceTypeForBondS = (TextView) rootView.findViewById(R.id.priceTypeForBondS);
		// This view is optional and every later use is null-guarded; it shares the PRICE_S tag
		// with priceTypeS.
		if (priceTypeForBondS != null) {
			ViewUtils.setTagged(priceTypeForBondS, null, "PRICE_TYPE_S");
		}


		changeS = (TextView) rootView.findViewById(R.id.changeS);
		ViewUtils.setTagged(changeS, null, "CHANGE_S");
		changeT = (TextView) rootView.findViewById(R.id.changeT);
		ViewUtils.setTagged(changeT, null, "CHANGE_T");

		changePercentS = (TextView) rootView.findViewById(R.id.changePercentS);
		ViewUtils.setTagged(changePercentS, null, "CHANGE_PERCENT_S");
		changePercentT = (TextView) rootView.findViewById(R.id.changePercentT);
		ViewUtils.setTagged(changePercentT, null, "CHANGE_PERCENT_T");

		highLowPanelS = rootView.findViewById(R.id.highLowPanelS);
		ViewUtils.setTagged(highLowPanelS, null, "HIGH_LOW_PANEL_S");
		highPriceS = (TextView) rootView.findViewById(R.id.highPriceS);
		ViewUtils.setTagged(highPriceS, null, "HIGH_PRICE_S");
		lowPriceS = (TextView) rootView.findViewById(R.id.lowPriceS);
		ViewUtils.setTagged(lowPriceS, null, "LOW_PRICE_S");

		bidPriceS = (TextView) rootView.findViewById(R.id.bidPriceS);
		ViewUtils.setTagged(bidPriceS, null, "BID_PRICE_S");
		bidPriceT = (TextView) rootView.findViewById(R.id.bidPriceT);
		ViewUtils.setTagged(bidPriceT, null, "BID_PRICE_T");

		bidVolumeS = (TextView) rootView.findViewById(R.id.bidVolumeS);
		ViewUtils.setTagged(bidVolumeS, null, "BID_VOLUME_S");
		bidVolumeT = (TextView) rootView.findViewById(R.id.bidVolumeT);
		ViewUtils.setTagged(bidVolumeT, null, "BID_VOLUME_T");

		bidXS = rootView.findViewById(R.id.bidXS);
		bidXT = rootView.findViewById(R.id.bidXT);

		bidLabelS = this.rootView.findViewById(R.id.bidLabelS);

		askPriceS = (TextView) rootView.findViewById(R.id.askPriceS);
		ViewUtils.setTagged(askPriceS, null, "ASK_PRICE_S");
		askPriceT = (TextView) rootView.findViewById(R.id.askPriceT);
		ViewUtils.setTagged(askPriceT, null, "ASK_PRICE_T");

		askVolumeS = (TextView) rootView.findViewById(R.id.askVolumeS);
		ViewUtils.setTagged(askVolumeS, null, "ASK_VOLUME_S");
		askVolumeT = (TextView) rootView.findViewById(R.id.askVolumeT);
		ViewUtils.setTagged(askVolumeT, null, "ASK_VOLUME_T");

		ViewUtils.setTagged(bidXS, null, "BID_X_S");
		ViewUtils.setTagged(bidXT, null, "BID_X_T");

		askXS = rootView.findViewById(R.id.askXS);
		ViewUtils.setTagged(askXS, null, "ASK_X_S");
		askXT = rootView.findViewById(R.id.askXT);

		askLabelS = this.rootView.findViewById(R.id.askLabelS);

		lastYieldContainer = (ViewGroup) rootView.findViewById(R.id.lastYieldContainer);
		lastYieldValue = (TextView) rootView.findViewById(R.id.lastYieldValue);
		ViewUtils.setTagged(lastYieldValue, null, "LAST_YIELD");

		askYieldContainer = (ViewGroup) rootView.findViewById(R.id.askYieldContainer);
		askYieldValue = (TextView) rootView.findViewById(R.id.askYieldValue);
		askYieldLabel = rootView.findViewById(R.id.askYieldLabel);
		ViewUtils.setTagged(askYieldValue, null, "ASK_YIELD");

		bidYieldContainer = (ViewGroup) rootView.findViewById(R.id.bidYieldContainer);
		bidYieldValue = (TextView) rootView.findViewById(R.id.bidYieldValue);
		bidYieldLabel = rootView.findViewById(R.id.bidYieldLabel);
		ViewUtils.setTagged(bidYieldValue, null, "BID_YIELD");

		// Two background views are included only through this array, so they follow the bid/ask
		// visibility without fields of their own.
		bidAskViews = new View[] {bidPriceS, bidPriceT, bidLabelS, bidVolumeS, bidVolumeT, bidXS, bidXT, 
				this.rootView.findViewById(R.id.bidBackgroundS), askPriceS, askPriceT, askLabelS, 
				askVolumeS, askVolumeT, askXS, askXT, this.rootView.findViewById(R.id.askBackgroundS), 
				lastYieldContainer, askYieldContainer, bidYieldContainer};

		ViewUtils.setTagged(askXT, null, "ASK_X_T");

		lastExchangeContainer = (ViewGroup) rootView.findViewById(R.id.lastExchangeContainer);
		ViewUtils.setTagged(lastExchangeContainer, null, "LAST_EXCHANGE_CONTAINER");
		lastExchangeText = (TextView) lastExchangeContainer.findViewById(R.id.exchange);
		ViewUtils.setTagged(lastExchangeText, null, "LAST_EXCHANGE");
		lastX = (TextView) lastExchangeContainer.findViewById(R.id.lastX);
		ViewUtils.setTagged(lastX, null, "LAST_X");
		lastSizeText = (TextView) lastExchangeContainer.findViewById(R.id.lastSize);
		ViewUtils.setTagged(lastSizeText, null, "LAST_SIZE");

		bidExchangeContainer = (ViewGroup) rootView.findViewById(R.id.bidExchangeContainer);
		ViewUtils.setTagged(bidExchangeContainer, null, "BID_EXCHANGE_CONTAINER");
		bidExchangeText = (TextView) bidExchangeContainer.findViewById(R.id.exchange);
		ViewUtils.setTagged(bidExchangeText, null, "BID_EXCHANGE");

		askExchangeContainer = (ViewGroup) rootView.findViewById(R.id.askExchangeContainer);
		ViewUtils.setTagged(askExchangeContainer, null, "ASK_EXCHANGE_CONTAINER");
		askExchangeText = (TextView) askExchangeContainer.findViewById(R.id.exchange);
		ViewUtils.setTagged(askExchangeText, null, "ASK_EXCHANGE");

		descriptionS = (TextView) rootView.findViewById(R.id.descriptionS);

		// A combo contract gets no exchange text in its description.
		isNoSubscription = contract.isCombo();

		PersistentSettings s = UserPersistentStorage.currentSettings();
		exchangeLinksEnabled = s != null && s.showExchanges();
		// Each handler reads quoteData when clicked rather than when installed, so the dialog
		// shows the exchange field of the latest record; before any bind it passes null.
		if (exchangeLinksEnabled) {
			lastExchangeContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BboExchangesDialog.show(activity, quoteExchange, quoteData != null ? quoteData.getSummary() : null);
				}
			});
			bidExchangeContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BboExchangesDialog.show(activity, quoteExchange, quoteData != null ? quoteData.getSector() : null);
				}
			});
			askExchangeContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BboExchangesDialog.show(activity, quoteExchange, quoteData != null ? quoteData.getStrategy() : null);
				}
			});
		}

		snapshotLabelS = (TextView) rootView.findViewById(R.id.snapshotLabelS);
		snapshotIconS = rootView.findViewById(R.id.snapshotIconS);
		snapshotIconT = rootView.findViewById(R.id.snapshotIconT);
		bondReportLabelS = (TextView) rootView.findViewById(R.id.bondReportLabelS);
		bondReportIconS = rootView.findViewById(R.id.bondReportIconS);
		bondReportIconT = rootView.findViewById(R.id.bondReportIconT);

		iconPlaceholderT = rootView.findViewById(R.id.iconPlaceholderT);

		// Both labels start hidden; setBondReportVisibility also applies delayedQuoteVisibility,
		// still GONE here, so priceTypeS starts hidden too.
		setSnapshotVisibility(View.GONE);
		setBondReportVisibility(View.GONE);

		// contract is assigned before updateDescription because that method falls back to it while
		// quoteData is still null.
		this.contract = contract;
		updateDescription();

		// The listener fires after every layout pass of the tree, letting overlap checks use real
		// positions.
		priceS.getViewTreeObserver().addOnGlobalLayoutListener(new OverlapLayoutListener());
		// Logs and dumps the hierarchy once for the first missing view, then stops scanning.
		for (View v : bidAskViews) {
			if (v == null) {
				log.logSevere("Some view not found! Views:" + Arrays.toString(bidAskViews));
				logViewHierarchy(this.rootView);
				break;
			}
		}

		searchIcon = rootView.findViewById(R.id.search_icon);
		searchIcon.setVisibility(View.GONE);
	}

	/**
	 * The three text hooks hand the base binder the S views; the set*Text overrides below copy the
	 * same text into the T views.
	 */
	@Override
	protected TextView primaryTextView() {
		return priceS;
	}

	@Override
	protected TextView secondaryTextView() {
		return changeS;
	}

	@Override
	protected TextView tertiaryTextView() {
		return changePercentS;
	}

	private String lastDescription;

	final private ContractDescription2 contract;

	/**
	 * Builds "main exchange" text from the bound record, or from the construction-time contract
	 * when the record yields nothing. A CFD with a non-empty symbol gets the symbol prefixed. The
	 * combined string is compared with lastDescription, so unchanged text skips the setText call.
	 * When the exchange part is non-empty the text is styled by buildStyled using the main part;
	 * otherwise it is set plain, ending in a trailing space (for "X" and an empty exchange it is
	 * "X ").
	 */
	private void updateDescription() {
		String mainDescriptions = null;
		if (quoteData != null) {
			mainDescriptions = ContractDescription2.fromContract(quoteData);
		}

		if (LogUtils.isEmptyText(mainDescriptions)) {
			mainDescriptions = contract != null ? ViewUtils.describe(contract) : "";
			if (LogUtils.equalsOrBothEmpty(SecType.CFD.getCode(), contract.getSecType()) && LogUtils.isNotEmptyText(contract.getSymbol())) {
				mainDescriptions = contract.getSymbol() + " " + mainDescriptions;
			}
		}

		String exchange = isNoSubscription
			? ""
			: quoteData != null
				? quoteData.getDescriptionText()
				: contract.getExchange();

		String description = LogUtils.nullToEmpty(mainDescriptions) + " " + LogUtils.nullToEmpty(exchange);

		if (description.equals(lastDescription)) {
			return;
		}

		lastDescription = description;

		if (exchange != null && exchange.length() > 0) {
			SpannableString csRes = ViewUtils.buildStyled(description, mainDescriptions, rootView.getContext());
			descriptionS.setText(csRes);
			ViewUtils.setTagged(descriptionS, csRes.toString(),"CONTRACT_DESC");
		} else {
			descriptionS.setText(description);
			ViewUtils.setTagged(descriptionS, description,"CONTRACT_DESC");
		}
	}


	/**
	 * Recursive depth-first dump: each ViewGroup logs its child count and every child, then
	 * descends; leaf views only appear in their parent's lines.
	 */
	private void logViewHierarchy(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			log.logSevere(v + "getChildCount() == " + vg.getChildCount());
			for (int i = 0; i < vg.getChildCount(); i++) {
				View childAt = vg.getChildAt(i);
				log.logSevere("childAt[" + i + "] == " + childAt);
				logViewHierarchy(childAt);
			}
		}
	}
	
	/**
	 * Uses bidPriceS's current visibility as the state of the whole group, so the loop runs only
	 * on a change; returns true when it applied one.
	 */
	private boolean setBidAskVisibility(int visibility) {
		boolean needUpdate = bidPriceS.getVisibility() != visibility;
		if (needUpdate) {
			for (int i = 0; i < bidAskViews.length; i++) {
				if (bidAskViews[i] == null) {
					log.logSevere("bidAskViews[" + i + "] is null");
					logViewHierarchy(rootView);
				}
				bidAskViews[i].setVisibility(visibility);
			}
		}
		return needUpdate;
	}

	/**
	 * Containers show only when exchange links are enabled and the caller passes true; when
	 * bid/ask data is present, updateBidAskPrices overwrites this right after.
	 */
	private void setExchangeContainersVisibility(boolean visibility) {
		int visibilityContainer = exchangeLinksEnabled && visibility ? View.VISIBLE : View.GONE;
		bidExchangeContainer.setVisibility(visibilityContainer);
		askExchangeContainer.setVisibility(visibilityContainer);
	}

	/**
	 * The base bind runs first, then the high/low and bid/ask rows, then the quote-status label.
	 */
	@Override
	protected void bindAll(MarketRecord marketRecord, int quoteType) {
		super.bindAll(marketRecord, quoteType);
		updateHighLowPanel(marketRecord);
		updateBidAskPrices(marketRecord);
		setQuoteStatus(quoteType);
	}

	/**
	 * updateBondReportLink runs here and is what applies delayedQuoteVisibility to the quote-type
	 * views, set earlier by setQuoteStatus.
	 */
	@Override
	protected void bindStateAndSign(MarketRecord marketRecord, int quoteType) {
		super.bindStateAndSign(marketRecord, quoteType);
		updateSnapshotLabel(marketRecord);
		updateBondReportLink(marketRecord);
		updateCollapsingScroll(marketRecord);
	}

	@Override
	protected void setPrimaryText(CharSequence text) {
		priceS.setText(text);
		priceT.setText(text);
	}

	/**
	 * Rules of askLabelS saved when the price is hidden in bindPrimary and restored when it
	 * reappears; both start at 0.
	 */
	private int lastRuleAbove;
	private int lastRuleBelow;

	/**
	 * A record with neither quote status nor source name counts as having no price. Hiding the
	 * price re-anchors askLabelS below lastYieldContainer with ALIGN_BOTTOM cleared, saving the
	 * old anchors first; showing it again restores them. The visibility checks make each switch
	 * happen once per transition, so the saved values are not overwritten by a second hide.
	 */
	@Override
	protected void bindPrimary(MarketRecord marketRecord, int quoteType) {
		if (marketRecord.getQuoteStatus() != null || marketRecord.getSourceName() != null) {
			super.bindPrimary(marketRecord, quoteType);
			if (priceS.getVisibility() != View.VISIBLE) {
				priceS.setVisibility(View.VISIBLE);
				priceT.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) askLabelS.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_BOTTOM, lastRuleAbove);
				params.addRule(RelativeLayout.BELOW, lastRuleBelow);
			}
			if (exchangeLinksEnabled) {
				lastExchangeContainer.setVisibility(View.VISIBLE);

				// The last exchange comes from the summary field and the last size from the symbol
				// field; the size and its separator show only when that text is non-empty.
				String exchange = marketRecord.getSummary();

				lastExchangeText.setText(String.format(EXCHANGES_FORMAT, LogUtils.nullToEmpty(exchange)));

				String lastSize = marketRecord.getSymbol();

				if (LogUtils.isNotEmptyText(lastSize)) {
					lastSizeText.setText(lastSize);
					lastSizeText.setVisibility(View.VISIBLE);
					lastX.setVisibility(View.VISIBLE);
				} else {
					lastSizeText.setVisibility(View.GONE);
					lastX.setVisibility(View.GONE);
				}

			} else {
				lastExchangeContainer.setVisibility(View.GONE);
			}

		} else {
			if (priceS.getVisibility() != View.GONE) {
				priceS.setVisibility(View.GONE);
				priceT.setVisibility(View.GONE);
				if (askLabelS == null) {
					View askLabel =  rootView.findViewById(R.id.askLabelS);
					log.logSevere("askLabelS is null, additional search:" + askLabel);
					logViewHierarchy(rootView);
				}
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) askLabelS.getLayoutParams();
				lastRuleAbove = params.getRules()[RelativeLayout.ALIGN_BOTTOM];
				lastRuleBelow = params.getRules()[RelativeLayout.BELOW];
				params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
				params.addRule(RelativeLayout.BELOW, R.id.lastYieldContainer);
				lastExchangeContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 matches no quote type, so the first setQuoteStatus call always sets the label.
	 */
	private int lastQuoteType = -1;

	/**
	 * Set by updateHighLowPanel; the overlap listener reads it so that it never makes visible a
	 * panel hidden for missing high/low.
	 */
	private boolean hasHighLow = false;
	/**
	 * Target visibility of the quote-type label, stored here and applied later by
	 * setBondReportVisibility.
	 */
	private int delayedQuoteVisibility = View.GONE;

	/**
	 * Relabels only when the type differs from the last recorded one. Types 1 and 2 show delayed,
	 * 3 real-time, 5 halted, 6 frozen; anything else keeps the delayed text but marks it GONE.
	 * Only the stored visibility changes here; the views pick it up at the next
	 * setBondReportVisibility.
	 */
	private void setQuoteStatus(int quoteType) {
		if (lastQuoteType != quoteType) {
			int res;
			int visibility;
			switch (quoteType) {
				case 1:
				case 2:
					res = R.string.DELAYED_QUOTE;
					visibility = View.VISIBLE;
					break;
				case 3:
					res = R.string.REALTIME_QUOTE;
					visibility = View.VISIBLE;
					break;
				case 5:
					res = R.string.HALTED_QUOTE;
					visibility = View.VISIBLE;
					break;
				case 6:
					res = R.string.FROZEN_QUOTE_SHORT;
					visibility = View.VISIBLE;
					break;
				default:
					res = R.string.DELAYED_QUOTE;
					visibility = View.GONE;
					break;
			}
			delayedQuoteVisibility = visibility;
			priceTypeS.setText(res);
			if (priceTypeForBondS != null) {
				priceTypeForBondS.setText(res);
			}
		}
	}

	/**
	 * Keeps label, S icon and T icon in step, then recomputes the shared T placeholder.
	 */
	private void setSnapshotVisibility(int visibility) {
		snapshotLabelS.setVisibility(visibility);
		snapshotIconS.setVisibility(visibility);
		snapshotIconT.setVisibility(visibility);
		updateIconPlaceholder();
	}


	/**
	 * Sets the search icon's visibility.
	 */
	public void setSearchIconVisibility(int visibility) {
		searchIcon.setVisibility(visibility);
	}

	/**
	 * Requires the trading state to allow the label and a non-empty quoteSymbol. A non-null
	 * market-data code shorter than two characters hides it; otherwise the code is tested for the
	 * two P variants, showing the snapshot or consolidated text, and any other code hides it.
	 */
	private void updateSnapshotLabel(MarketRecord record) {
		if (TradingControl.getInstance().getReadOnlyState().showSnapshotLabel() && LogUtils.isNotEmptyText(quoteSymbol)) {
			String marketDataCode = record.getMarketDataCode();
			if (marketDataCode != null && marketDataCode.length() < 2) {
				setSnapshotVisibility(View.GONE);
			} else if (MarketDataAvailability.isCodeP(marketDataCode)) {
				snapshotLabelS.setText(ChartRowHolder.SNAPSHOT_TEXT);
				setSnapshotVisibility(View.VISIBLE);
			} else if (MarketDataAvailability.isCodeLowerP(marketDataCode)) {
				snapshotLabelS.setText(ChartRowHolder.CONSOLIDATED_TEXT);
				setSnapshotVisibility(View.VISIBLE);
			} else {
				setSnapshotVisibility(View.GONE);
			}
		} else {
			setSnapshotVisibility(View.GONE);
		}
	}

	/**
	 * When the report shows and the bond-specific type view exists, the quote type moves to that
	 * view and priceTypeS is hidden; otherwise priceTypeS carries it. Either branch uses
	 * delayedQuoteVisibility.
	 */
	private void setBondReportVisibility(int visibility) {
		bondReportLabelS.setVisibility(visibility);
		bondReportIconS.setVisibility(visibility);
		bondReportIconT.setVisibility(visibility);
		if (visibility == View.VISIBLE && priceTypeForBondS != null) {
			priceTypeForBondS.setVisibility(delayedQuoteVisibility);
			priceTypeS.setVisibility(View.GONE);
		} else {
			priceTypeS.setVisibility(delayedQuoteVisibility);
			if (priceTypeForBondS != null) {
				priceTypeForBondS.setVisibility(View.GONE);
			}
		}
		updateIconPlaceholder();
	}


	/**
	 * The report is shown only when the bond-type field starts with "http"; a non-null value
	 * without that prefix is logged and hidden.
	 */
	private void updateBondReportLink(MarketRecord record) {
		if (record.getBondType() != null) {
			if (record.getBondType().startsWith("http"))  {
				setBondReportVisibility(View.VISIBLE);
			} else {
				LogUtils.logFailure("bond report link is invalid");
				setBondReportVisibility(View.GONE);
			}
		} else {
			setBondReportVisibility(View.GONE);
		}
	}

	/**
	 * The T placeholder is shown while either T icon is visible.
	 */
	private void updateIconPlaceholder() {
		ViewUtils.setShownIf(iconPlaceholderT, (snapshotIconT.getVisibility() == View.VISIBLE) || (bondReportIconT.getVisibility() == View.VISIBLE));
	}

	@Override
	protected void setSecondaryText(CharSequence text) {
		changeS.setText(text);
		changeT.setText(text);
	}

	@Override
	protected void setTertiaryText(CharSequence text) {
		changePercentS.setText(text);
		changePercentT.setText(text);
	}

	/**
	 * High and low must both be non-empty for the panel to show and be filled.
	 */
	private void updateHighLowPanel(MarketRecord marketRecord) {
		hasHighLow = LogUtils.isNotEmptyText(marketRecord.getHigh()) && LogUtils.isNotEmptyText(marketRecord.getLow());
		if (!hasHighLow) {
			// we using INVISIBLE instead of HIDDEN because we need this panel for checking (see OverlapLayoutListener) if change price overlap with hight price
			highLowPanelS.setVisibility(View.INVISIBLE);
		} else {
			highLowPanelS.setVisibility(View.VISIBLE);
			CharSequence high = ViewUtils.formatPrice(marketRecord.getHigh(), marketRecord.getProviderCode());
			highPriceS.setText(high);
			CharSequence low = ViewUtils.formatPrice(marketRecord.getLow(), marketRecord.getProviderCode());
			lowPriceS.setText(low);
		}
	}

	/**
	 * Data counts as present when either the bid or the ask price is non-null. Exchange texts come
	 * from the sector field for the bid and the strategy field for the ask. The separator views
	 * show only when their price or size text is non-empty; the ask ones drop to INVISIBLE instead
	 * of GONE, keeping their space. Yield rows appear only when bond details are enabled for
	 * quoteData's contract id.
	 */
	private void updateBidAskPrices(MarketRecord marketData) {
		boolean hasRealData = marketData.getBidPrice() != null || marketData.getAskPrice() != null;
		setExchangeContainersVisibility(hasRealData);
		if (hasRealData) {
			setBidAskVisibility(View.VISIBLE);

			CharSequence bidPrice = ViewUtils.formatBidAskPrice(marketData.getBidPrice(), marketData.getProviderCode());
			// Sizes come from differently named fields: the time zone field for the bid and the
			// bond type field for the ask.
			String bidSize = NumberUtils.normalizeAmount(marketData.getTimeZone());
			bidPriceS.setText(bidPrice);
			bidPriceT.setText(bidPrice);
			bidVolumeS.setText(bidSize);
			bidVolumeT.setText(bidSize);

			final String bidExchange = marketData.getSector();
			bidExchangeText.setText(String.format(EXCHANGES_FORMAT, LogUtils.nullToEmpty(bidExchange)));

			boolean showBidX = LogUtils.isNotEmptyText(bidPrice) || LogUtils.isNotEmptyText(bidSize);
			ViewUtils.setVisibleIf(bidXS, showBidX);
			ViewUtils.setVisibleIf(bidXT, showBidX);

			CharSequence askPrice = ViewUtils.formatBidAskPrice(marketData.getAskPrice(), marketData.getProviderCode());
			String askSize = NumberUtils.normalizeAmount(marketData.getBondType());
			askPriceS.setText(askPrice);
			askPriceT.setText(askPrice);
			askVolumeS.setText(askSize);
			askVolumeT.setText(askSize);

			final String askExchange = marketData.getStrategy();
			askExchangeText.setText(String.format(EXCHANGES_FORMAT, LogUtils.nullToEmpty(askExchange)));

			int visibilityContainer = exchangeLinksEnabled && LogUtils.isNotEmptyText(bidExchange) || LogUtils.isNotEmptyText(askExchange) ? View.VISIBLE : View.GONE;
			int askXVisibility = exchangeLinksEnabled && LogUtils.isNotEmptyText(askPrice) || LogUtils.isNotEmptyText(askSize) ? View.VISIBLE : View.INVISIBLE;

			bidExchangeContainer.setVisibility(visibilityContainer);
			askExchangeContainer.setVisibility(visibilityContainer);
			askXS.setVisibility(askXVisibility);
			askXT.setVisibility(askXVisibility);

			// quoteData is read here rather than marketData, so it must be stored before this
			// runs; bindAndRecordState stores it before the base bind.
			boolean visibilityYield = ContractDetailsActivity2.isBondDetailsEnabled(quoteData.getContractId());
			ViewUtils.setShownIf(lastYieldContainer, visibilityYield);
			ViewUtils.setShownIf(bidYieldContainer, visibilityYield);
			ViewUtils.setShownIf(askYieldContainer, visibilityYield);
			if (visibilityYield) {
				lastYieldValue.setText(marketData.getLocalizedName());
				bidYieldValue.setText(marketData.getLocalizedDescription());
				askYieldValue.setText(marketData.getSizeHint());
			}
		} else {
			setBidAskVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs on every global layout; each check compares edges after layout, so it reflects measured
	 * widths rather than text lengths.
	 */
	private class OverlapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			updateOverlapVisibility();
			syncPriceTags();
		}

		/**
		 * This method hide or shows status panel/bid-ask labels which overlap with other elements
		 */
		private void updateOverlapVisibility() {
			// If the high/low panel's left edge lies left of the wider of the change and
			// change-percent right edges, it is hidden; for example a left edge of 300 with right
			// edges 320 and 280 gives 300 < 320, so INVISIBLE. Otherwise it returns only when
			// hasHighLow is true.
			final int changePercentT1 = changePercentS.getRight();

			final int changeS1 = changeS.getRight();

			int highLowPanelSState;
			if (highLowPanelS.getLeft() < Math.max(changeS1, changePercentT1)) {
				highLowPanelSState = View.INVISIBLE;
				highLowPanelS.setVisibility(highLowPanelSState);
			} else  if (hasHighLow){
				highLowPanelSState = View.VISIBLE;
				highLowPanelS.setVisibility(highLowPanelSState);
			}
			// Skipped while askLabelS is GONE. The ask label hides when the ask volume's right
			// edge passes its left edge; the bid label hides when the bid volume's left edge falls
			// before its right edge. Each yield label follows its price label.
			if (askLabelS.getVisibility() != View.GONE) {
				boolean askLabelOverlaps = askVolumeS.getRight() > askLabelS.getLeft();

				askLabelS.setVisibility(askLabelOverlaps ? View.INVISIBLE : View.VISIBLE);
				askYieldLabel.setVisibility(askLabelOverlaps ? View.INVISIBLE : View.VISIBLE);

				boolean bidLabelOverlaps = bidVolumeS.getLeft() < bidLabelS.getRight();
				bidLabelS.setVisibility(bidLabelOverlaps ? View.INVISIBLE : View.VISIBLE);
				bidYieldLabel.setVisibility(bidLabelOverlaps ? View.INVISIBLE : View.VISIBLE);
			}
		}

		/**
		 * This method syncs the tags of the bid and ask price views in the S section. When the bid price
		 * overlaps the change percent view, they get the "transparent" tag, otherwise the tags of their T views
		 */
		private void syncPriceTags() {
			// Each branch acts only when the tags are not already in the target state;
			// requestLayout triggers another layout pass and this listener again, so the guards
			// let the loop settle instead of repeating forever.
			if (bidPriceT.getLeft() < changePercentT.getRight()) {
				if (bidPriceS.getTag().equals(bidPriceT.getTag())) {
					// change tag for transparent background
					bidPriceS.setTag("transparent");
					askPriceS.setTag("transparent");
					bidPriceS.requestLayout();
					askPriceS.requestLayout();
				}
			} else {
				if (!bidPriceS.getTag().equals(bidPriceT.getTag())) {
					// restore the tags of the T views
					bidPriceS.setTag(bidPriceT.getTag());
					askPriceS.setTag(askPriceT.getTag());
					bidPriceS.requestLayout();
					askPriceS.requestLayout();
				}
			}
		}
	}
	
	/**
	 * Mirrors whether EXIT_UNTIL_COLLAPSED is currently set, so the flag and the relayout change
	 * only on a transition.
	 */
	private boolean scrollEnabled = true;

	/**
	 * Any non-null quote status, bid or ask keeps the bar able to exit until collapsed; otherwise
	 * only that bit is cleared and the other flags are kept, e.g. flags
	 * SCROLL|EXIT_UNTIL_COLLAPSED (0x1|0x2 = 3) become 3 & ~2 = 1. rootView's layout params must
	 * be AppBarLayout.LayoutParams.
	 */
	private void updateCollapsingScroll(MarketRecord marketRecord) {
		if (marketRecord.getQuoteStatus() != null || marketRecord.getBidPrice() != null || marketRecord.getAskPrice() != null) { // any param have to be not null
			if (!scrollEnabled) {
				scrollEnabled = true;
				AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) rootView.getLayoutParams();
				layoutParams.setScrollFlags(layoutParams.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
				rootView.requestLayout();
			}
		} else {
			if (scrollEnabled) {
				scrollEnabled = false;
				AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) rootView.getLayoutParams();
				layoutParams.setScrollFlags(layoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
				rootView.requestLayout();
			}
		}
	}

	/**
	 * Only the label gets the listener; the snapshot icons are not made clickable here.
	 */
	public void setSnapshotClickListener(View.OnClickListener snapshotClickListener) {
		snapshotLabelS.setOnClickListener(snapshotClickListener);
	}


	public void setBondReportClickListener(View.OnClickListener bondReportClickListener) {
		bondReportLabelS.setOnClickListener(bondReportClickListener);
	}


	/**
	 * Delegates to setSnapshotClickListener.
	 */
	public void setOnSnapshotClick(View.OnClickListener listener) {
		setSnapshotClickListener(listener);
	}

	/**
	 * The fundamentals of the contract open from the report label.
	 */
	public void setOnFundamentalsClick(View.OnClickListener listener) {
		setBondReportClickListener(listener);
	}

	public void setSearchClickListener(View.OnClickListener searchClickListener){
		searchIcon.setOnClickListener(searchClickListener);
	}

	/**
	 * Label of the last accepted record, passed as the exchange argument of the exchange dialogs.
	 */
	private String quoteExchange;

	/**
	 * Type 4 shows a no-data text, chosen by whether the host has delayed data enabled; type 2
	 * shows "???". Both record the type but keep the previous quoteData. Any other type stores the
	 * record, symbol and label before the base bind, since the hooks it drives read them, then
	 * refreshes the description from the new record.
	 */
	@Override
	public void bindAndRecordState(MarketRecord marketRecord, int quoteType) {
		if (quoteType == 4) {
			setPrimaryTextIfChanged(ResourceLookup.getString(ComponentLocator.getAppHost()
					.isDelayedDataEnabled() ? R.string.NO_DELAYED_DATA : R.string.NO_DATA), false);
			lastQuoteType = quoteType;
		} else if (quoteType == 2) {
			setPrimaryTextIfChanged("???", false);
			lastQuoteType = quoteType;
		} else {
			this.quoteData = marketRecord;
			quoteSymbol = marketRecord.getRequestedSymbol();
			quoteExchange = marketRecord.getLabel();
			super.bindAndRecordState(marketRecord, quoteType);
			lastQuoteType = quoteType;
			updateDescription();
		}
	}

	/**
	 * rootView must be a TwsCollapsingLayout; any other root fails the cast.
	 */
	public void setExpanded(boolean expanded, boolean animate) {
		((TwsCollapsingLayout)rootView).setExpanded(expanded, animate);
	}
}
