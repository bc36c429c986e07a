/*
 * Shows contract search results as cards with a company name and a symbol, colouring the first
 * match of a search pattern in each. The company name falls back to getCompanyNameFallback when it
 * is null. Tapping a card selects that item's contract id through the activity with the NAME
 * search pattern.
 */
package atws.activity.selectcontract;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.util.ViewUtils;

import contract.ComboInfo;
import contract.SymbolSearchRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An adapter to show companyName as a search result.
 */

public class CompanyAdapter extends ContractAdapter<ComboInfo> {

    /**
     * Applied to both the name and the symbol on each bind; it is read at bind time, so a new
     * pattern shows only on cards bound afterwards.
     */
    private Pattern highlightPattern;

    public void setHighlightPattern(Pattern pattern) {
        this.highlightPattern = pattern;
    }

    public CompanyAdapter(QueryContractActivity activity) {
        super(activity);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = getInflater().inflate(R.layout.query_contract_company_card, parent, false);
        return new CompanyHolder(view);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CompanyHolder) holder).bind(getItems().get(position), highlightPattern);
    }

    public class CompanyHolder extends RecyclerView.ViewHolder {

        private final TextView symbolView;
        private final TextView nameView;
        private final ForegroundColorSpan highlightSpan;
        /**
         * Set in bind so that the click listener, registered once per holder, selects whichever
         * item the recycled holder currently shows.
         */
        private ComboInfo company;

        public CompanyHolder(View view) {
            super(view);
            symbolView = (TextView) view.findViewById(R.id.symbol);
            nameView = (TextView) view.findViewById(R.id.company);

            // The highlight colour is the theme's primary text colour, resolved once per holder
            // and reused in each bind.
            int color = ViewUtils.getThemeColor(view, R.attr.primary_text);
            highlightSpan = new ForegroundColorSpan(color);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick();
                }
            });
        }

        public void bind(ComboInfo product, Pattern highlightPattern) {
            this.company = product;
            String text = product.getCompanyName();
            if (text == null) {
                text = product.getCompanyNameFallback();
            }
            ViewUtils.setLabel(nameView, text, "COMPANY");
            highlight(nameView, text, highlightPattern);

            String symbol = product.getSymbol();
            highlight(symbolView, symbol, highlightPattern);

            ViewUtils.setLabel(symbolView, symbol, "SYMBOL");
        }

        private void highlight(TextView textView, String text, Pattern highlightPattern) {
            int highlightStart = -1;
            int highlightEnd = -1;

            // Matching runs on the lowercased text, but the span indices go onto the original
            // text, and only the first match is marked. Example: for "Apple Inc" and a pattern
            // matching "app", start is 0 and end is 3, so "App" is coloured.
            Matcher highlightMatcher = highlightPattern.matcher(text.toLowerCase());
            if (highlightMatcher.find()) {
                highlightStart = highlightMatcher.start();
                highlightEnd = highlightMatcher.end();
            }

            if (highlightStart > -1) {
                Spannable description = new SpannableString(text);
                description.setSpan(highlightSpan, highlightStart, highlightEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(description);
            } else {
                textView.setText(text);
            }
        }

        private void onItemClick() {
            getActivity().getInflater().selectContract(company.getConId(), SymbolSearchRequest.SearchPattern.NAME, null);
        }
    }
}
