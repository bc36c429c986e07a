/*
 * Drives the PDF feature. It sends requests through the shared TradingControl dispatcher with a
 * single adapter as the reply handler, and routes every reply or error back, by message type, to
 * the listener. The current symbol, expiry, accumulated strategy values and cached header rows are
 * shared between caller threads and reply threads and guarded by lock. Requests read what they
 * need under the lock and send outside it. An underlying request must come first: its reply fixes
 * the symbol that market and command requests need, and replies whose symbol or expiry differ are
 * dropped.
 */
package app.pdf;

import static app.LogUtils.equalsIgnoreEmpty;
import static app.LogUtils.equalsValue;
import static app.LogUtils.isNotEmpty;
import static app.LogUtils.logFailure;
import static app.LogUtils.logRecord;

import app.LogUtils;
import pricing.TradingControl;

import java.util.List;

import messages.MessageProxy;
import messages.core.FixTags;

public class PdfController {
	
	/**
	 * Volatile so that reply threads see a newly set listener. Each use copies it to a local
	 * first, so a concurrent change cannot null it between the check and the call.
	 */
	private volatile PdfListener listener;

	private String expiry;
	private String symbol;
	private PdfStrategyValues strategyValues;
	private PdfStrategyRow strategyHeader;
	private PdfStrategyRow detailsHeader;
	private final Object lock = new Object();
	/**
	 * One adapter serves every request, so all replies enter through handleReply or handleError.
	 */
	private final PdfListenerAdapter adapter = new PdfListenerAdapter(this);

	private static TradingControl dispatcher(){
		return TradingControl.getInstance();
	}

	public void setListener(final PdfListener listener) {
		this.listener = listener;
	}

	public void requestPdf(){
		// An empty symbol is sent as the underlying.
		requestPdfForSymbol("");
	}

	public void requestPdfForSymbol(String userSymbol) {
		synchronized (lock) {
			// A soft clear keeps the cached header rows. The symbol holds the user's entry until
			// the contract-change reply replaces it with the symbol the reply carries.
			clearState(false);
			symbol = userSymbol;
		}
		dispatcher().send(PdfUnderlyingRequest.create(userSymbol), adapter);
    }

	public void requestMarketPdf(String expiry, boolean reconnect) {
		String localSymbol;

		synchronized (lock) {
			this.expiry = expiry;
			localSymbol = symbol;
			// Clearing the optional fields here stops the previous strategy name and loss figures
			// from carrying over, unless the next reply sets them again.
			if(this.strategyValues != null)
				strategyValues.clearOptionalFields();

		}
		// The symbol is null before any contract-change reply and after an error reply to the
		// underlying request. In that case the listener gets a controller error instead.
		if(localSymbol == null){
			reportError("Unable to request market pdf due to missing underlying");
		}else{
			dispatcher().send(PdfMarketRequest.create(localSymbol, expiry, reconnect), adapter);
		}

	}
	
	public void requestPdfMod(PdfMod mod){
		String localSymbol;

		synchronized (lock) {
			localSymbol = symbol;
			// Only a reset modification clears the optional strategy fields.
			if (mod.isReset() && strategyValues != null)
				strategyValues.clearOptionalFields();
		}
		// The modification is sent only when a symbol is known and its value is non-empty.
		// Otherwise an error is reported.
		if (localSymbol != null && !LogUtils.isEmpty(mod.getValue())) {
			dispatcher().send(PdfCommandRequest.create(mod.getValue()), adapter);
		} else {
			reportError("Unable to request market pdf due to missing underlying");
		}
	}
	
	public void requestStrategyRows(boolean isBull, int page, ForecastType forecastType, boolean isPremium, ScannerType scannerType){
		PdfStrategiesRequest message = PdfStrategiesRequest.createRequest(isBull, page, forecastType, isPremium, scannerType);
		dispatcher().send(message, adapter);
	}

	public void requestStrategyDetails(List<String> ratios, ScannerType debitCredit, String positionId){
		PerformanceDetailsRequest message = PerformanceDetailsRequest.createRequest(ratios, debitCredit, positionId);
		dispatcher().send(message, adapter);
	}
	
	/**
	 * A hard clear also drops the cached header rows, which a soft clear keeps for the next
	 * symbol.
	 */
	private void clearState(boolean hard){
		synchronized (lock) {
			symbol = null;
			expiry = null;

			strategyValues = null;
			if(hard){
				strategyHeader = null;
				detailsHeader = null;
			}
		}
	}
	
	public void reset(){
		clearState(true);
	}
	
	void handleReply(MessageProxy message){
		// Tag 35 is the FIX message type and is used to route the reply. The null error text marks
		// it as a normal reply.
		dispatch(message, message.getValue(35), null);
		
	}
	
	void handleError(String errorText, String commandType, MessageProxy message){
		dispatch(message, commandType, errorText);		
	}

	public static boolean isPdfMessage(String type) {
		// True for any of the seven PDF reply types.
		return isUnderlyingType(type) || isMarketType(type) || isCommandType(type)
				|| isVolatilityType(type) || isProfitType(type) || isRiskType(type) || isPositionType(type);	}

	/**
	 * Mismatched replies are dropped first. Underlying, market and command types handle their own
	 * errors. For every other type, an error is reported and the reply is not parsed.
	 */
	private void dispatch(MessageProxy message, String type, String errorText) {
		if(!isMismatch(message, errorText, type)){
			if(isUnderlyingType(type)){
				handleContractChange(message, type, errorText);
			}else if(isMarketType(type) || isCommandType(type)){
				handlePriceSummary(message, type, errorText);
			}else if(!handleEmptyError(message, type, errorText)){
				if(isVolatilityType(type)){
					handleStrategyRows(message);
				}else if(isProfitType(type)){
					handleBoundsReply(message);
				}else if( isRiskType(type)){
					handleRiskReply(message);
				}else if( isPositionType(type)){
					handleStrategyDetailRows(message);
				}
			}

		}
	}

	private static boolean isUnderlyingType(String type) {
		return equalsValue("PU", type);
	}

	private static boolean isMarketType(String type) {
		return equalsValue("PM", type);
	}

	private static boolean isCommandType(String type) {
		return equalsValue(PdfCommandRequest.requestType, type);
	}

	private static boolean isProfitType(String type) {
		return equalsValue("PP",type);
	}


	private static boolean isVolatilityType(String type) {
		return equalsValue(PdfStrategiesRequest.strategiesCode,type);
	}
	private static boolean isRiskType(String type) {
		return equalsValue(PdfRiskMessage.typeCode,type);
	}
	private static boolean isPositionType(String type) {
		return equalsValue(PdfStrategyDetailsRequest.detailsCode,type);
	}

	private boolean isMismatch(MessageProxy message, String errorText, String type) {
		boolean mismatch = false;
		// Only normal replies are checked, so error replies always pass. A reply matches when its
		// symbol or its entered symbol equals the current symbol, as judged by equalsIgnoreEmpty.
		// Except for risk replies, its expiry must also equal the current expiry.
		if(!isNotEmpty(errorText)){
			PdfMessage info = new PdfMessage(message.getFields());
			String userSymbol = FixTags.symbolEntered.get(message.getFields());
			String currentSymbol;
			String currentExp;
			synchronized(lock){
				currentSymbol = symbol;
				currentExp = expiry;
			}

			mismatch = !(equalsIgnoreEmpty(currentSymbol, info.getSymbol()) || equalsIgnoreEmpty(currentSymbol, userSymbol)) || !(isRiskType(type) || equalsIgnoreEmpty(currentExp, info.getExpiry()));
			if(mismatch){
				logFailure("PDF incoming message will be ignored due to symbol/exp missmatch: symbol=" + currentSymbol + " expiry=" + currentExp + " msg:" + info.getSymbol() + " " + userSymbol);
			}
		}
		return mismatch;
	}

	private void handleContractChange(MessageProxy message, String type, String errorText) {
		// An error to the underlying request leaves no symbol, so market and command requests are
		// refused until a new underlying request succeeds.
		if(handleEmptyError(message, type, errorText)){
			synchronized(lock){
				symbol = null;								
			}
		}else{
			PdfContractChange reply = new PdfContractChange(message.getFields());
			synchronized(lock){
				// The reply's symbol replaces the user's entry, so later requests and mismatch
				// checks use it.
				symbol = reply.getSymbol();
			}
			PdfListener l = this.listener;
			if (l != null) {
				l.onContractChange(reply);
			}
		}
	}

	private void handlePriceSummary(MessageProxy message, String type, String errorText) {
		// An error is reported here, but that does not stop the handling below.
		handleEmptyError(message, type, errorText);
		PdfStrategyValues values;
		// only replies carrying a strategy update the accumulated values
		if(FixTags.pdfProbabilities.get(message.getFields())!=null) {
			values = new PdfStrategyValues(message.getFields());

			synchronized (lock) {
				// The first reply seeds the values, and later ones merge into them with their
				// non-null fields overwriting. The listener gets a copy taken under the lock, so
				// later merges do not change what it holds.
				boolean firstValues = strategyValues == null;
				if (firstValues) {
					strategyValues = values;
				} else {
					strategyValues.merge(values);
				}
				values = new PdfStrategyValues(strategyValues);
			}
			PdfListener l = this.listener;
			if (l != null)
				l.onStrategyValues(values);

		}
	}

	private void handleStrategyRows(MessageProxy message) {
		// The header row is found in the first reply and cached, and later replies are built with
		// it. Only a hard clear drops it.
		PdfStrategyRow localHeader = strategyHeader;
		final PdfStrategiesReply reply = new PdfStrategiesReply(message, localHeader);
		if(localHeader == null){
			synchronized (reply) {
				strategyHeader = reply.findHeaderRow();
				if (strategyHeader == null)
					logFailure("Failed to get PDF header row !!!");
			}
		}
		logRecord("PDF strategy rows received:" + reply);
		PdfListener l = this.listener;
		if (l != null) {
			l.onStrategyRows(reply);
		}
	}
	/**
	 * Caches the detail rows' own header in the same way as the strategy rows.
	 */
	private void handleStrategyDetailRows(MessageProxy message) {
		PdfStrategyRow localHeader = detailsHeader;
		final PdfStrategyDetailsReply reply = new PdfStrategyDetailsReply(message, localHeader);
		if(localHeader == null){
			synchronized (reply) {
				detailsHeader = reply.findHeaderRow();
				if (detailsHeader == null)
					logFailure("Failed to get PDF header row !!!");
			}
		}
		logRecord("PDF strategy details rows received:" + reply);
		PdfListener l = this.listener;
		if (l != null) {
			l.onStrategyDetails(reply);
		}
	}

	private void handleBoundsReply(MessageProxy message) {
		PdfPerformanceDetailsReply reply = new PdfPerformanceDetailsReply(message.getFields());
		dispatchBounds(reply);
	}

	private void dispatchBounds(PdfPerformanceDetailsReply reply){
		PdfListener l = this.listener;
		if (l != null) {
			l.onBounds(reply);
		}
	}

	private void handleRiskReply(MessageProxy message) {
		PdfRiskMessage reply = new PdfRiskMessage(message.getFields());
		PdfListener l = this.listener;
		if (l != null) {
			l.onRiskReply(reply);
		}
	}

	private boolean handleEmptyError(MessageProxy message, String type, String errorText) {
		boolean error = isNotEmpty(errorText);
		if(error){
			notifyError(message, type, errorText);
		}
		return error;
	}

	private void reportError(String errorText){
		logFailure(errorText);
		final PdfListener l = listener;
		if (l != null) {
			// Errors raised by the controller itself carry no type and no message, a code of -1,
			// and the fromController flag set.
			l.onError(null, errorText, -1, true, null);
		}
	}

	private void notifyError(MessageProxy message, String type, String errorText) {
		logFailure(errorText);
		PdfListener l = this.listener;
		if (l != null) {
			// The error code is read from the reply's fields when a reply exists, and is null
			// otherwise.
			l.onError(type, errorText, message == null ? null : FixTags.errorCode.getInt(message.getFields()), false, message);
		}
	}
}
