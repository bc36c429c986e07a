/*
 * Holds strategy figures read from a reply's fields and lets replies be accumulated. merge
 * overwrites each field with the other object's value only when that value is non-null. The
 * controller seeds one instance from the first reply, merges later replies into it and hands out
 * copies. clearOptionalFields drops the strategy name and the two loss figures, so a later reply
 * must supply them again.
 */
package app.pdf;

import messages.FixFieldMap;
import messages.core.FixTags;

public class PdfStrategyValues extends PdfMessage{

	private Double expectedProfit;
	private Double sharpeRatio;
	private Double price;
	private Double probProfit;
	
	private Double maximumReturn;
	
	private String strategy;
	
	
	private Integer size;
	private Double probMaxProfit;
	private Double maximumLoss;
	private Double probMaxLoss;
	
	
	/**
	 * @return the expectedProfit
	 */
	public Double getExpectedProfit() {
		return expectedProfit;
	}

	/**
	 * @return the sharpeRatio
	 */
	public Double getSharpeRatio() {
		return sharpeRatio;
	}

	/**
	 * @return the price
	 */
	public Double getPrice() {
		return price;
	}

	/**
	 * @return the probProfit
	 */
	public Double getProbProfit() {
		return probProfit;
	}

	/**
	 * @return the maximumReturn
	 */
	public Double getMaximumReturn() {
		return maximumReturn;
	}

	/**
	 * @return the strategy
	 */
	public String getStrategy() {
		return strategy;
	}

	/**
	 * @return the size
	 */
	public Integer getSize() {
		return size;
	}

	/**
	 * @return the probMaxProfit
	 */
	public Double getProbMaxProfit() {
		return probMaxProfit;
	}

	/**
	 * @return the maximumLoss
	 */
	public Double getMaximumLoss() {
		return maximumLoss;
	}

	/**
	 * @return the probMaxLoss
	 */
	public Double getProbMaxLoss() {
		return probMaxLoss;
	}
	
	/**
	 * The fields of the reply this instance was first built from. The copy constructor reparses
	 * them.
	 */
	private final FixFieldMap source;

	public PdfStrategyValues(FixFieldMap dictionary) {
		super(dictionary);
		source = dictionary;
		
		// Each field is read from the tag on its line. An absent tag leaves the field null.
		expectedProfit = FixTags.pdfStrikeWidth.get(dictionary);
		sharpeRatio = FixTags.pdfForwardPrice.get(dictionary);
		price = FixTags.pdfVolatility.get(dictionary);
		probProfit = FixTags.pdfVolIncrement.get(dictionary);
		maximumReturn = FixTags.pdfForwardPriceIncrement.get(dictionary);
		strategy = FixTags.pdfProbabilities.get(dictionary);
		size = FixTags.pdfMultiplier.get(dictionary);
		probMaxProfit = FixTags.pdfCumulativeProbabilityStart.get(dictionary);
		maximumLoss = FixTags.pdfCustomVolatility.get(dictionary);
		probMaxLoss = FixTags.pdfCustomForwardPrice.get(dictionary);
	}
	
	public PdfStrategyValues(PdfStrategyValues other){
		// Reparses the original fields, then overlays the other object's non-null values. The
		// three optional fields are then copied outright, nulls included, because merge would
		// otherwise keep the reparsed value where the other object has cleared it.
		this(other.source);
		merge(other);
		maximumLoss = other.maximumLoss;
		probMaxLoss = other.probMaxLoss;
		strategy = other.strategy;
	}
	
	public void merge(PdfStrategyValues that){
		 // A null in that keeps the current value. For example, with a current price of 5.0, an
		 // incoming null keeps 5.0, while an incoming 6.0 replaces it.
		 expectedProfit = that.getExpectedProfit() == null ? expectedProfit : that.getExpectedProfit();
		 sharpeRatio = that.getSharpeRatio() == null ? sharpeRatio : that.getSharpeRatio();
		 price = that.getPrice() == null ? price : that.getPrice();
		 probProfit = that.getProbProfit() == null ? probProfit : that.getProbProfit();
		 maximumReturn = that.getMaximumReturn() == null ? maximumReturn : that.getMaximumReturn();
		 strategy = that.getStrategy() == null ? strategy : that.getStrategy();
		 size = that.getSize() == null ? size : that.getSize();
		 probMaxProfit = that.getProbMaxProfit() == null ? probMaxProfit : that.getProbMaxProfit();
		 maximumLoss = that.getMaximumLoss() == null ? maximumLoss : that.getMaximumLoss();
		 probMaxLoss = that.getProbMaxLoss() == null ? probMaxLoss : that.getProbMaxLoss();
		 
	}

	/**
	 * Clears only these three fields; the rest keep their merged values.
	 */
	public void clearOptionalFields() {
		maximumLoss = null;
		probMaxLoss = null;
		strategy = null;
	}
	
	
}
