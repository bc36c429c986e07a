package timeseries;

import app.LogUtils;
import app.StringUtils;
import app.StringVector;
import app.ThrottledLogger;

import chart.ChartData;
import chart.FixDate;
import chart.Tick;
import chart.TimeSeriesKey;

import com.connection.util.FieldTokenizer;

import contract.ComboContract;
import pricing.MarketDataAvailability;
import pricing.MarketRecord;
import pricing.TradingControl;

import timeseries.TimeSeriesManager.UpdateType;

import java.util.Arrays;

public class TimeSeriesData extends ChartData {

	private final ThrottledLogger log = new ThrottledLogger("35=w TimeSeriesData "+hashCode()+" : ");

    /** Panning back for more history is offered on the charts. */
    public static boolean panBackEnabled = true;

    /** The extended-hours session is charted, which doubles the bars a chart may show. */
    public static boolean isExtended = false;

    /** Keeps at least 1500 bars per series, so longer pans stay in memory. */
    public static boolean useExtendedLimit = false;

    /** The summary of the time series */
    private String m_timePeriod;

    /** Types of data in the data array */
    private String[] m_dataTypes;

    /** The type of the price history */
    private final UpdateType m_priceType;

    /** the key of the time series */
    private final TimeSeriesKey m_key;

    /** the source field of the study info */
    private String m_extended;

    /**
     * copy constructor
	 * @param otherData 
	 * @param newUpdateType update type
	 */
	public TimeSeriesData(TimeSeriesData otherData, UpdateType newUpdateType) {
        super(otherData);
        // A null update type keeps the type of the source data.
        m_priceType = newUpdateType == null ? otherData.getPriceType() : newUpdateType;
		m_key = otherData.getKey();
		m_timePeriod = otherData.m_timePeriod;
		m_dataTypes = otherData.m_dataTypes;
		m_extended = otherData.m_extended;
	}

	/**
	 * create a new Timeseries
	 * 
	 * @param studyInfo
	 * @param key
	 * @param currentBar
	 * @param updateType
	 */
	public TimeSeriesData(StudyInfo studyInfo, TimeSeriesKey key, FixDate currentBar, UpdateType updateType) {
		m_key = key;
		m_priceType = updateType;
		applyMessage(studyInfo, currentBar);
	}

	/**
	 * create a new Timeseries without a current bar
	 * 
	 * @param studyInfo
	 * @param key
	 * @param updateType
	 */
	public TimeSeriesData(StudyInfo studyInfo, TimeSeriesKey key, UpdateType updateType) {
		this(studyInfo, key, null, updateType);
	}

	/**
	 * parse a studyinfo object
	 * 
	 * @param studyInfo
	 * @param currentBar
	 */
	public void applyMessage(StudyInfo studyInfo, FixDate currentBar) {
		// The tick count is the number of ';'-separated entries in the notes; a single entry with
		// no ';' counts as 1.
		int tickCount = countSeparators(studyInfo.getNotes());
		Integer ord = studyInfo.getPosition();
		super.initialize(
				tickCount, 
				countSeparators(studyInfo.getDescription()), 
				studyInfo.getOrderId().longValue(), 
				ord == null ? 100 : ord.intValue(), 
				currentBar == null 
				    ? new FixDate(studyInfo.getUnit()) 
				    : currentBar, 
				studyInfo.getTimestamp() == null ? 0 : studyInfo.getTimestamp().longValue(), 
				computeBarFraction(studyInfo, m_key, tickCount),
				m_key.getTitle(),
				studyInfo.getRange(),
				studyInfo.getItems());
		// The data types must be parsed before parseTimes, which maps each value by its type
		// index.
		parseDataTypes(getKey().getRawSymbol());
		parseTimes(studyInfo.getNotes());
		parseSuffixes(studyInfo.getDescription());
		m_timePeriod = studyInfo.getSummary();
		m_extended = studyInfo.getSource();
		
		//Messages below version 2 do not support panning
        if (studyInfo.getVersion() != null && studyInfo.getVersion().intValue() < 2) {
            log.logInfoFlag("Pan disabled due msg version " + studyInfo.getVersion(), true);
            disablePan();
        }
	}

	/**
	 * the data types are in the form:
	 * VOD:LN/N][%h/%l/%c/%t/%v][#N#][#S#]
	 * this method extracts the part between the % and #
	 * 
	 * @param rawSymbol
	 */
	protected void parseDataTypes(String rawSymbol) {
		int offset = 0;
		// If the symbol has no '%', start is -1 and substring throws.
		int start = rawSymbol.indexOf("%");
		int end = rawSymbol.indexOf("#", start);
		if (end == -1)
			end = rawSymbol.length();
		StringVector types = StringUtils.splitToStrings(rawSymbol.substring(start, end), "/");
		// "%b" expands into four types (%o %c %h %l), so it needs three extra slots. For example,
		// "%b/%v" gives [%o,%c,%h,%l,%v].
		m_dataTypes = new String[types.contains("%b") ? types.size() + 3 : types.size()];
		for (int i = 0; i < types.size(); i++) {
			String code = types.getString(i);
			if ("%b".equals(code)) {
				m_dataTypes[i] = "%o";
				m_dataTypes[i + 1] = "%c";
				m_dataTypes[i + 2] = "%h";
				m_dataTypes[i + 3] = "%l";
				offset += 3;
			} else {
				m_dataTypes[i + offset] = code;
			}
		}
	}

	/**
	 * parses the time series data: ticks separated by ';', values by '/'
	 * 
	 * @param time
	 */
	protected void parseTimes(String time) {
		if (time == null) return;
		FieldTokenizer t = new FieldTokenizer(time, ";");
		StringVector values;

		while (t.hasMoreTokens()) {
			values = StringUtils.splitToStrings(t.nextToken(), "/");

			int valuesSize = values.size();
			int typeSize = m_dataTypes.length;
			// Values beyond the known types are dropped; missing trailing values leave those
			// fields unset.
			int size = Math.min(typeSize, valuesSize);
		
			Tick tickMap = new Tick();
			for (int j = 0; j < size; j++) {
				long value;
				if (isEmptyValue(values.getString(j))) {
					value = Long.MAX_VALUE;
				} else {
					// A value that is not numeric and not an empty marker throws
					// NumberFormatException.
					value = Long.parseLong(values.getString(j));
				}
				if (LogUtils.equalsIgnoreEmpty(m_dataTypes[j], "%t")) {
					// Time values are stored as minute offsets and are turned into absolute
					// milliseconds here.
					value = toExchangeTime(value);
				} 
				tickMap.setField(m_dataTypes[j], value);
			}
			
			addTick(tickMap);
		}
		fixRange();
	}

	public static boolean isEmptyValue(String singleValue) {
		// An empty string, "-" and "n" all mean no value.
		return LogUtils.isEmpty(singleValue) || singleValue.equals("-") || singleValue.equals("n");
	}

	/**
	 * parses the annotations of the series data: entries separated by ';',
	 * each in the form title/content/time
	 * @param suffix
	 */
	protected void parseSuffixes(String suffix) {
		if (suffix == null) return;
		FieldTokenizer tokenizer = new FieldTokenizer(suffix, ";");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int first = token.indexOf('/');
            // Each entry needs two '/' characters; otherwise substring throws.
            int second = token.indexOf('/', first + 1);
            String title = token.substring(0, first);
            String content = token.substring(first + 1, second);

            String timeMillis = token.substring(second + 1);
            long time = toExchangeTime(Long.parseLong(timeMillis));
			addAnnotation(title, content, time);
		}
	}
	
	/**Converts a minute offset from the start time to milliseconds; unset values are kept
	 * @param millisAtMidnight
	 * @return
	 */
	private long toExchangeTime(long millisAtMidnight) {
		// The sentinels MAX_VALUE and -1 pass through unchanged. For example, 90 becomes the start
		// time plus 5,400,000 ms.
		return Long.MAX_VALUE == millisAtMidnight || -1 == millisAtMidnight 
		    ? millisAtMidnight
			: ( millisAtMidnight * 60000 ) + getStartTime().getTimeMillis();
	}

	/**
     * count the separators in a give appended data string
     * 
	 * @param data
	 * @return
	 */
	protected static int countSeparators(String data) {
        int last = 0;
		int count = 0;
		if (data != null)
			while ((last = data.indexOf(";", last)) != -1) {
				count++;
				last++;
			}
		// Non-empty text with no ';' counts as one entry.
		if (count == 0 && LogUtils.isNotEmpty(data)) {
			count++;
		}
		return count;
	}

	/**
	 * fraction of the trading day covered by the data points of a daily series
	 * 
	 * @param studyInfo
	 * @param key
	 * @param tickCount
	 * @return
	 */
	private static double computeBarFraction(StudyInfo studyInfo, TimeSeriesKey key, int tickCount) {
		double barFraction = 1;
		if ("1d".equals(key.getName())) {
			Integer tradingDayDuration = studyInfo.getRank();
			Long barLength = studyInfo.getTimestamp();
			if (tradingDayDuration != null && barLength != null) {
				long tradingDayDurationSec = tradingDayDuration.intValue() * 60L;
				long dataPointsLenghtSec = barLength.longValue() * tickCount;
				LogUtils.logRecord("barLength="+barLength+ ", dataPointsCount=" + tickCount + ", dataPointsLengthSec=" + dataPointsLenghtSec + 
							", tradingDayDuration="+tradingDayDuration+ ", tradingDayDurationSec=" + tradingDayDurationSec +", key="+key.getFullKey());
				// The fraction is below 1 only when the points cover less than the trading day.
				// For example, 390 min is 23400 s and 78 bars of 60 s is 4680 s, which gives 0.2.
				if (tradingDayDurationSec > dataPointsLenghtSec) {
					barFraction = dataPointsLenghtSec / (double)tradingDayDurationSec;
				}
			}
		}
		return barFraction;
	}

	@Override
	public String toString() {
		return "TimeSeriesData [m_timePeriod=" + m_timePeriod
				+ ", m_dataTypes=" + Arrays.toString(m_dataTypes) + ", m_key="
				+ m_key + "]" + super.toString();
	}

	/**
	 * @return
	 */
	public TimeSeriesKey getKey() {
		return m_key;
	}

	/**
	 * The market record of the charted contract; null when the data has no key or contract.
	 */
	public MarketRecord getContract() {
		ComboContract contract = m_key != null ? m_key.getSource() : null;
		return contract != null ? TradingControl.getInstance().getOrCreateRecord(contract) : null;
	}

	/**
	 * Timeserie period length.
	 */
	public String getTimePeriod() {
		return m_timePeriod;
	}

	/**
	 * fw/rvs types
	 */
	public UpdateType getPriceType() {
		return m_priceType;
	}
	
	/**
	 * Time span of the data: from the initial start (the first snapshot, before any pan) to the
	 * last tick.
	 */
	public static final class TimeRange {
		private final long startTime;
		private final long endTime;

		TimeRange(long startTime, long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}
	}

	public TimeRange getTimeRange() {
		long start = getInitialStartTime().getTimeMillis();
		int count = getTickCount();
		long end = count > 0 ? getTicks().get(count - 1).getTime() : start;
		return new TimeRange(start, end);
	}

	/**
	 * Snapshots bring a whole new data set, pans the older bars they found; ticks only update it. A pan that found
	 * nothing older (empty or the same bars) turns panning off and brings nothing new, which ends the chart's loading.
	 */
	public boolean isNewData() {
		return m_priceType == UpdateType.SNAPSHOT || m_priceType == UpdateType.PAN_BACK && canPanBack();
	}

	public int getSize() {
		return getTickCount();
	}

	public int getBarCount() {
		return getTickCount();
	}

	public int getDataCount() {
		return getTickCount();
	}

	public int getStartIndex() {
		return getChartStartIndex();
	}

	public ChartData getData() {
		return this;
	}

	/** The price series, drawn as the main chart. */
	public chart.ChartSeries getChartData() {
		return getPriceData();
	}

	/** The volume series, drawn in the band under the main chart. */
	public chart.ChartSeries getExtraChartData() {
		return getVolumeData();
	}

	/** Start of the series the tick offsets of later updates are counted from. */
	public FixDate getFixDate() {
		return getInitialStartTime();
	}

	/** A failed request for this data (a pan) turns panning off. */
	public void applyKey(String message) {
		onPanError(message);
	}

	/** Drops the oldest bars beyond the tick limit. */
	public void applyLimit() {
		int maxTicks = getMaxTicks();
		while (maxTicks > 0 && getTickCount() > maxTicks) {
			removeFirstTick();
		}
	}

	/**
	 * Marks where the shown bars begin: the last maxTicks bars, with the given time as the initial
	 * start.
	 */
	public void applyRange(int maxTicks, FixDate start) {
		setChartStartIndex(Math.max(0, getTickCount() - maxTicks), start);
	}

	public void applyTick(TimeSeriesTickData tick) {
		mergeTicks(tick);
	}

	/** Brings the price range back to a usable one before painting. */
	public void normalize() {
		fixRange();
	}

	public boolean isExtended() {
		return MarketDataAvailability.snapshotCode.matchesCode(m_extended);
	}
}
