/*
 * A restricted table row for one scan result. It copies an order detail's contract and text into a
 * QuotePersistentItem, then reports that item's contract as the row value. It shows the contract's
 * full name as the caption, or nothing while the item lacks a security type.
 */
package app.scanner;

import app.quote.QuotePersistentItem;
import app.rows.ContractRow;
import app.store.OrderDetail;

import contract.ComboContract;
import contract.ContractDetails;

public class ScannerRow extends ContractRow {
	@Override
	public boolean isRestricted() {
		return true;
	}

	ScannerRow(OrderDetail contract) {
		super(toQuoteItem(contract));
		setContract(contract);
	}

	/**
	 * Argument mapping matters. The company name fills the local-symbol slot, the underlying fills
	 * both the underlying and trading-class slots, the listing exchange becomes the display text
	 * (and so the exchange-name fallback), and the order reference becomes the extra text.
	 */
	private static QuotePersistentItem toQuoteItem(OrderDetail cs) {
		ContractDetails dets = cs.getContractDetails();
		return new QuotePersistentItem(cs.getConIdEx(), dets.getUnderlying(), dets.getCompanyName(), cs.getSecType(), cs.getCurrency(), dets.getUnderlying(), cs.getDescription1(), cs.getDescription2(), cs.getDescription3(), cs.getDescription4(),
				dets.getListingExchange(), cs.getOrderRef());
	}

	public ComboContract getConIdEx() {
		QuotePersistentItem item = getSource();
		// A null result makes getValue return null and getCaption return "".
		return item != null && item.hasSecType() ? item.getConIdEx() : null;
	}

	@Override
	public Object getValue() {
		return getConIdEx();
	}

	@Override
	public String getCaption() {
		ComboContract conIdEx = getConIdEx();
		return conIdEx != null ? conIdEx.getFullName() : "";
	}
}
