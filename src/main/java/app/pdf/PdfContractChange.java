/*
 * Parses a contract-change reply into the symbol the user entered, whether stock is supported, and
 * the list of expiries.
 */
package app.pdf;

import static app.LogUtils.logFailure;

import app.LogUtils;

import java.util.Arrays;

import messages.FixFieldMap;
import messages.core.FixTags;

public class PdfContractChange extends PdfMessage{

	private final String userSymbol;
	private final boolean stock;
	private final PdfExpiry[] expiries;
	
	public PdfExpiry[] getExpiries() {
		return expiries;
	}

	public String getUserSymbol() {
		return userSymbol;
	}

	public boolean isStock() {
		return stock;
	}

	PdfContractChange(FixFieldMap fields) {
		super(fields);
		userSymbol = FixTags.symbolEntered.get(fields);
		
		String uiCaps = FixTags.pdfUiCapabilities.get(fields);
		// Stock is assumed unless the capability string contains "stock=false". A missing string
		// also gives true.
		stock = uiCaps == null || !uiCaps.contains("stock=false");
		
		String exp = FixTags.pdfExpiries.get(fields);
		if(LogUtils.isEmpty(exp)){
			logFailure("PDF expiry string empty !");
			expiries = new PdfExpiry[0];
		}else{
			// Expiries are comma-separated and each one is parsed by PdfExpiry, so "A#d,B#r" gives
			// two expiries: the first is the default, the second is regular. An empty or missing
			// string is logged and gives an empty array, never null.
			String[] tokens = exp.split(",");
			expiries = new PdfExpiry[tokens.length];
			for (int i = 0; i < tokens.length; i++) {
				expiries[i] = new PdfExpiry(tokens[i]);
			}
		}
	}

	@Override
	public String toString() {
		return "PdfContractChangeReplyMessage [m_expryList="
				+ (expiries != null ? Arrays.asList(expiries) : null)
				+ ", m_symbol=" + getSymbol() + ", m_userSymbol=" + userSymbol
				+ "]";
	}
}
