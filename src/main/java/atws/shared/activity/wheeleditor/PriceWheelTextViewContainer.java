/*
 * Marks the price shown in its text view when it equals the current ask, bid or mid text: it shows
 * a label, tints the text and background, and adds a market data diamond. refresh does the marking
 * and runs after inflation, after every text change and from setValues, so the look follows the
 * latest displayed text and quotes. The child views and colors are resolved in onFinishInflate,
 * which must have run outside edit mode before setValues is called. updateDiamond is static and
 * needs only a TextView and an availability string.
 */
package atws.shared.activity.wheeleditor;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.ViewUtils;

import pricing.MarketDataAvailability;

public class PriceWheelTextViewContainer extends RelativeLayout {

	/**
	 * Resolved once at class load and shared by every instance; used when the displayed price is
	 * the selected value.
	 */
	private static final int SEMI_TRANSPARENT_GRAY = ResourceLookup.getColor(AppResources.ColorRes.semi_transparent_gray);
	private static final int TRANSPARENT = ResourceLookup.getColor(android.R.color.transparent);
	
	/**
	 * Upper-cased with the default locale at class load.
	 */
	private static final String BID_LABEL = ResourceLookup.getString(AppResources.StringRes.BID).toUpperCase();
	private static final String MID_LABEL = ResourceLookup.getString(AppResources.StringRes.MID).toUpperCase();
	private static final String ASK_LABEL = ResourceLookup.getString(AppResources.StringRes.ASK).toUpperCase();

	private TextView priceTextView;
	private TextView bidAskLabel;
	private TextView bidAskDiamond;
	/**
	 * Price text color captured at inflation and restored whenever the price is not shown in a
	 * quote color.
	 */
	private int textColor;
	
	/**
	 * Quote texts are compared as strings against the trimmed displayed price; selectedValue is
	 * the price already chosen, and diamondSource is the availability passed to updateDiamond.
	 */
	private String askText, midText, bidText, selectedValue, diamondSource;

	private int negativeBgColor, buyBlueBgColor, midBgColor, negativeTextColor, buyBlueTextColor, midTextColor;

	public PriceWheelTextViewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PriceWheelTextViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PriceWheelTextViewContainer(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode()) {
			negativeBgColor = ViewUtils.resolveColor(getContext(), AppResources.ColorIds.negative_red_10);
			buyBlueBgColor = ViewUtils.resolveColor(getContext(), AppResources.ColorIds.buy_blue_10);
			midBgColor = ViewUtils.resolveColor(getContext(), AppResources.ColorIds.mid_price_background);
			negativeTextColor = ViewUtils.resolveColor(getContext(), AppResources.ColorIds.negative_red_100);
			buyBlueTextColor = ViewUtils.resolveColor(getContext(), AppResources.ColorIds.buy_blue_100);
			midTextColor = ViewUtils.resolveColor(getContext(), AppResources.ColorIds.mid_price_text);
			setBackgroundColor(TRANSPARENT);
			priceTextView = (TextView) findViewById(AppResources.ViewIds.price_text_view);
			bidAskLabel = (TextView) findViewById(AppResources.ViewIds.bid_ask_label);
			bidAskDiamond = (TextView) findViewById(AppResources.ViewIds.bid_ask_diamond);
			bidAskLabel.setText("");
			bidAskLabel.setVisibility(View.GONE);
			bidAskDiamond.setVisibility(View.GONE);
			// Color for the current drawable state, falling back to 0 if no state matches.
			textColor = priceTextView.getTextColors().getColorForState(priceTextView.getDrawableState(), 0);

			// Each text change from scrolling or typing recomputes the highlight.
			priceTextView.addTextChangedListener(new SimpleTextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					refresh();
				}
			});
			refresh();
		}
	}

	
	public void setValues(String askText, String bidText, String midText, String selectedValue, String diamondSource) {
		this.askText = askText;
		this.bidText = bidText;
		this.midText = midText;
		this.diamondSource = diamondSource;
		this.selectedValue = selectedValue;
		refresh();
	}
	
	private void refresh() {
		String displayedValue = priceTextView.getText().toString().trim();
		
		String labelText = null;
		int textColorTemp = 0;
		int backgroundColor = TRANSPARENT;
		
		// Ask, then bid, then mid: the first match wins, so when the ask and bid texts are equal
		// the price is labelled ask. A matched price that is not the selected value gets that
		// quote's colors; one that is selected keeps the default text color on semi-transparent
		// gray.
		if (LogUtils.equalsNullSafe(askText, displayedValue)) {
			labelText = ASK_LABEL;
			textColorTemp = !LogUtils.equalsNullSafe(displayedValue, selectedValue) ? negativeTextColor : textColor;
			backgroundColor = !LogUtils.equalsNullSafe(displayedValue, selectedValue) ? negativeBgColor : SEMI_TRANSPARENT_GRAY;
		} else if (LogUtils.equalsNullSafe(bidText, displayedValue)) {
			labelText = BID_LABEL;
			textColorTemp = !LogUtils.equalsNullSafe(displayedValue, selectedValue) ? buyBlueTextColor : textColor;
			backgroundColor = !LogUtils.equalsNullSafe(displayedValue, selectedValue) ? buyBlueBgColor : SEMI_TRANSPARENT_GRAY;
		} else if (LogUtils.equalsNullSafe(midText, displayedValue)) {
			labelText = MID_LABEL;
			textColorTemp = !LogUtils.equalsNullSafe(displayedValue, selectedValue) ? midTextColor : textColor;
			backgroundColor = !LogUtils.equalsNullSafe(displayedValue, selectedValue) ? midBgColor : SEMI_TRANSPARENT_GRAY;
		} else if (!LogUtils.equalsNullSafe(displayedValue, selectedValue)) {
			backgroundColor = TRANSPARENT;
		} else {
			backgroundColor = SEMI_TRANSPARENT_GRAY;
		}
		
		if (LogUtils.isNotEmpty(labelText)) {
			bidAskLabel.setText(labelText);
			priceTextView.setTextColor(textColorTemp);
			bidAskLabel.setTextColor(textColorTemp);
			setBackgroundColor(backgroundColor);
			bidAskLabel.setVisibility(View.VISIBLE);
			// The diamond is refreshed only while a label is visible.
			updateDiamond(diamondSource, bidAskDiamond);
		} else {
			bidAskLabel.setVisibility(View.GONE);
			bidAskDiamond.setVisibility(View.GONE);
			setBackgroundColor(backgroundColor);
			priceTextView.setTextColor(textColor);
		}
	}
	
	public static void updateDiamond(String mktDataAvailability, TextView diamondTextView) {
		if (diamondTextView != null) {
			// Integer.MAX_VALUE means no color was chosen, so no diamond is drawn.
			final int defaultColor = Integer.MAX_VALUE;
			int markerTextColor = defaultColor;

			// Realtime or snapshot data gets no diamond, delayed or frozen data gets the delay
			// color, and any other availability gets the theme's secondary text color.
			boolean hasDiamondLabel = !MarketDataAvailability.isRealtimeOrSnapshot(mktDataAvailability);
			if (hasDiamondLabel) {
				if (MarketDataAvailability.isDelayedOrFrozen(mktDataAvailability)) {
					markerTextColor = ResourceLookup.getColor(AppResources.ColorRes.order_entry_drop_down_md_delay);
				} else {
					markerTextColor = ViewUtils.getThemeColor(diamondTextView, AppResources.ColorIds.secondary_text);
				}
			}

			if (markerTextColor != defaultColor) {
				diamondTextView.setVisibility(View.VISIBLE);
				diamondTextView.setText("\u25C6");
				diamondTextView.setTextColor(markerTextColor);
			} else {
				// Clears the glyph but leaves visibility unchanged; refresh hides the view itself
				// when no label is shown.
				diamondTextView.setText("");
			}
		}
	}

	public TextView getPriceTextView() {
		return priceTextView;
	}
}
