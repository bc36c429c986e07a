/*
 * Holds one line of a study as a list of long points with a running min/max range, plus display
 * attributes parsed from a '|'-separated string. Points come from the parser constructor, a copy
 * or a backward cut. They then change through updateTick, which replaces the last point,
 * appendPoint, which adds one and may drop the first, and prependSeries, which puts older points
 * in front. Long.MAX_VALUE marks an empty point throughout and is kept out of the range, so min
 * and max stay at their sentinels until a real value arrives.
 */
package timeseries;

import app.Factory;
import app.LogUtils;
import app.StringUtils;
import app.StringVector;
import app.ThrottledLogger;

import com.connection.util.FieldTokenizer;

import chart.LongBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * data listeket tartalmazó osztály
 */
public final class StudyLineData implements Factory {

	/**
     * Chart types enumerator.
     */
	public static enum ChartType {
		MAIN(0), VOLUME(1), SEPARATE_CHART(2), MAIN_SEPARATE(3), SEPARATE_LINES(4), VOLUME_HISTOGRAM(5);
		
		ChartType(int i) {
			m_value = i;
		}
		private int m_value;
		
		public int getValue() {
			return m_value;
		}
		
		/**
		 * Chart type getter from code.
		 * @param code chart type code.
		 * @return Returns requested chart type, or MAIN if the code is unknown.
		 */
		public static ChartType fromCode(String code) {
			// Codes are compared with equals, so a null code throws NullPointerException; any
			// other unmatched code gives MAIN.
			return code.equals("O") ? MAIN : code.equals("1") ? VOLUME : code.equals("2") ? SEPARATE_CHART : code.equals("3") ? MAIN_SEPARATE : code.equals("4") ? SEPARATE_LINES : code.equals("5") ? VOLUME_HISTOGRAM : MAIN;
		}
	}
	
	/**
     * Line format enumerator.
     */
	public static enum LineFormat {
		/**
		 * DOT and ZERO_BAR override isBar to report true; LINE and SEGMENT keep the false default.
		 */
		LINE, DOT {  @Override public boolean isBar() { return true; } }, ZERO_BAR {  @Override public boolean isBar() { return true; }  }, SEGMENT;
		
		public boolean isBar() {
			return false;
		}
		
		/**
		 * Line format getter from code.
		 * @param code line format code.
		 * @return Returns requested line format, or LINE if the code is unknown.
		 */
		public static LineFormat fromCode(String code) {
			// An unknown code such as "X" falls back to LINE; a null code throws
			// NullPointerException.
			return code.equals("L") ? LINE : code.equals("D") ? DOT : code.equals("B") ? ZERO_BAR : code.equals("S") ? SEGMENT : LINE;
		}
	}
	
    /**
     * These are the fallback format and brush for lines whose attributes give no FORMAT or no
     * nonzero BRUSH. Both fields are static and mutable, so changing them affects every line
     * parsed afterwards.
     */
    public static LineFormat m_defaultFormat = LineFormat.LINE;
	public static int m_defaultBrush = 1;
    private final ThrottledLogger log = new ThrottledLogger("35=w StudyLineData "+hashCode()+" : ");
    private final List<StudyPoint> m_points = new ArrayList<StudyPoint>();
    /**
     * MAX_VALUE and MIN_VALUE are sentinels meaning no real value has arrived yet; normalizeRange
     * turns them into a usable range.
     */
    private long m_min = Long.MAX_VALUE;
    private long m_max = Long.MIN_VALUE;
    private final String m_name;
    private final Integer m_lineScale;
    private String m_lineAttributes;

	private ChartType m_type;
    private LineFormat m_format;
    private String m_color;
	private int m_brush;

    
    public Object create() {
		return copy();
	}
    
    /**
     * constuctor used by the parser 
     * 
	 * @param lineName line name
	 * @param data 	   data entries
	 * @param lineScale scale type
	 * @param lineAttributes line attributes
	 */
	StudyLineData(String lineName, String data, Integer lineScale, String lineAttributes) {
		this.m_name = lineName;
        m_lineScale = lineScale;
		m_lineAttributes = lineAttributes;
		
        FieldTokenizer t = new FieldTokenizer(data, ";", true);
		String value;
        long longValue;
        while (t.hasMoreTokens()) {
            // Each token starts as the empty sentinel. Only a parsable value replaces it and
            // widens the range, while a non-numeric token keeps the sentinel and records its text
            // as the point's error. For example, "5;-;x;7" gives 5, an empty point, an empty point
            // with error "x", and 7, with a range of 5..7.
            longValue = Long.MAX_VALUE;
            value = t.nextToken();
            String error = null;
            if (!TimeSeriesData.isEmptyValue(value)) {
                try {
                    longValue = Long.parseLong(value);
                    updateRange(longValue);
                } catch (NumberFormatException e) {
                    error = value;
                }
            }
            StudyPoint point = new StudyPoint(longValue, error);
            m_points.add(point);
        }
        // Runs once after all points are read; if no real value was found, both bounds are still
        // sentinels and become 0..0.
        normalizeRange();

        // Attributes are parsed after the points; a BRUSH value that is not an integer throws
        // NumberFormatException out of this constructor.
        parseAttributes(lineAttributes);
		
		// The guard avoids building the debug string when debug logging is off.
		if (ThrottledLogger.isDebugEnabled())
			log.logDebug("["+m_name+"] minValue="+m_min+", maxValue="+m_max+", lineScale="+m_lineScale+", lineAttributes="+m_lineAttributes);
	}

	/**
     * just copies the fields. the data series will be set later in, based on the 
     * actual timerange.
     *  
	 * @param orig
	 * @param v
	 */
    private StudyLineData(StudyLineData orig, Void v) {
        // name
        m_name = orig.getName();
        // scale
        m_lineScale = orig.getScale();
        // attribs
        m_lineAttributes = orig.getAttributes();
        // copy parsed attribs
        this.m_color = orig.m_color;
        // Parsed attributes are copied as they are, so copies skip parseAttributes and its
        // defaults.
        this.m_type = orig.m_type;
        this.m_format = orig.m_format;
        this.m_brush =  orig.m_brush;
    }

    /**
     * real cut implementation
     *  
     * @param orig
     * @param myPointCount
     * @param type 
     */
    StudyLineData(StudyLineData orig, int myPointCount, PanDirection type) {
        // The Void argument only selects the attribute-copying overload, which leaves this line
        // with an empty point list and an unset range.
        this(orig, (Void)null);
        
        // Only backward cuts are handled; for any other direction the line keeps no points and its
        // range stays at the sentinels.
        if (!type.isBackward()) {
            log.logSevere("StudyLineData data only backward cut is supported!");
            return;
        }
        
        // data (backward)
        m_points.addAll(orig.m_points.subList(0, myPointCount));

        for (StudyPoint point : orig.m_points)
            updateRange(point.getValue());
    }

    /**
     * copy constructor
     */
    private StudyLineData(StudyLineData orig) {
        // The range is copied directly rather than recomputed, since the points copied below are
        // the same values.
        this(orig, (Void)null);
        
        // copy range
        m_min = orig.getMinValue();
        m_max = orig.getMaxValue();
        // copy elements
        for (StudyPoint point : orig.m_points) {
            // Each point is copied with StudyPoint.copy into this line's own list, so later list
            // changes on either line do not reach the other.
            m_points.add(point.copy());
        }
    }

    /**
     * copy method
     */
    public StudyLineData copy() {
        return new StudyLineData(this);
    }
    
	/**
	 * Turns leftover sentinels into a usable range. With no values the range becomes 0..0, and
	 * when only one bound is unset it takes the other bound's value.
	 */
	private void normalizeRange() {
		if (m_min == Long.MAX_VALUE && m_max == Long.MIN_VALUE) {
			m_max = m_min = 0;
		} else if (m_min == Long.MAX_VALUE)
			m_min = m_max;
		else if (m_max == Long.MIN_VALUE)
			m_max = m_min;
	}

	private void updateRange(long value) {
		// Empty points never widen the range. For example, with a range of 3..9, a value of 12
		// gives 3..12. The range only grows here, so shrinking it needs a full rescan, as
		// appendPoint does.
		if (value == Long.MAX_VALUE) return;
		if (value < m_min)
			m_min = value;
		if (value > m_max)
			m_max = value;
	}
	
	public long getMinValue() {
		return m_min;
	}

	public long getMaxValue() {
		return m_max;
	}

	public int getPointCount() {
		return m_points.size();
	}
	
	public String getName() {
		return m_name;
	}

	public Integer getScale() {
		return m_lineScale;
	}

	private String getAttributes() {
		return m_lineAttributes;
	}
    
	@Override
	public String toString() {
		return "StudyLineData[lineName=" + m_name +"]";
	}

    /**
     * update the last entry
     * 
     * @param mate
     * @param tick
     */
    public void updateTick(StudyLineData mate, int tick) {
        // Lines must match by name; a mismatch is logged and leaves this line unchanged.
        if (!LogUtils.equalsIgnoreEmpty(mate.m_name, m_name)) { //Validation
            log.logSevere("Invalid study line tick mine" + m_lineAttributes + " incoming:" + mate.m_lineAttributes);
            return;
        }
        
        StudyPoint tickPoint = null;
        // The incoming point is read at index tick of the other line. A missing index or an empty
        // point skips the update, so an empty tick never overwrites existing data.
        if (mate.m_points != null && mate.m_points.size() > tick) {
            tickPoint = mate.m_points.get(tick);
        }
        
        if (tickPoint == null || tickPoint.getValue() == Long.MAX_VALUE) {
            if (ThrottledLogger.isDebugEnabled()) log.logDebug("Update skipped incoming point can not be located:" + m_lineAttributes + " incoming data:" 
                + mate + " i:" + tick);
            return;
        }
        
        // The last own point is replaced rather than appended. With no own points, sizeM1 is -1
        // and set throws IndexOutOfBoundsException.
        int sizeM1 = m_points.size()-1;
        m_points.set(sizeM1, tickPoint);
        updateRange(tickPoint.getValue());
        if (ThrottledLogger.isDebugEnabled()) log.logDebug("updated:" + tickPoint);
    }

    /**
     * Add new data point.
     * 
     * @param mate
     * @param tick
     * @param removeFirst
     */
    public void appendPoint(StudyLineData mate, int tick, boolean removeFirst) {
        StudyPoint tickPoint;
        // A null mate or a list too short for tick yields an empty point, so each call adds
        // exactly one point.
        if (mate != null && mate.m_points != null && mate.m_points.size() > tick) {
            tickPoint = mate.m_points.get(tick);
        } else {
            // missing data
            tickPoint = new StudyPoint(Long.MAX_VALUE, null);
        }
        
        if (tickPoint.getValue() == Long.MAX_VALUE)
            log.logTrace("Empty point added:" + m_lineAttributes);
        else 
            if (ThrottledLogger.isDebugEnabled()) log.logDebug("added:" + tickPoint);
        m_points.add(tickPoint);
        updateRange(tickPoint.getValue());
        // With removeFirst the point count stays the same, so the list works as a sliding window.
        if (removeFirst) {
            StudyPoint firstPointRemoved = m_points.remove(0);
            // The range is rebuilt from the remaining points only when the dropped value was the
            // current min or max. For example, points 9,3,5 (range 3..9) plus 4 with 9 dropped
            // rescan 3,5,4 and give 3..5. Points 5,3,9 plus 4 with 5 dropped keep 3..9.
            if (m_max == firstPointRemoved.getValue() || m_min == firstPointRemoved.getValue()) {
                m_min = Long.MAX_VALUE;
                m_max = Long.MIN_VALUE;
                for (StudyPoint iPoint : m_points) {
                updateRange(iPoint.getValue());
                }
                // Normalizing covers the case where only empty points remain, which gives 0..0.
                normalizeRange();
            }
        }
    }
    
	/**
     * Prepends series to existing data. 
     * 
     * @param mate the other line to be prepended.
	 * @param panDirection Type of cut.
     */
	public void prependSeries(StudyLineData mate, PanDirection panDirection) {
        // Lines must match by name; a mismatch is logged and nothing is prepended.
        if (!LogUtils.equalsIgnoreEmpty(mate.m_name, m_name)) { //Validation
            log.logSevere("Invalid study line pan mine" + m_lineAttributes + " incoming:" + mate.m_lineAttributes);
            return;
        }
        // A null or non-backward direction is logged and ignored, leaving both the points and the
        // range unchanged.
        if (panDirection == null || !panDirection.isBackward()) {
            log.logSevere("Unable to process study line pan! Not supported type:" + panDirection);
            return;
        }

        // Both bounds are merged with the other line's bounds through the LongBounds helpers
        // before its points are added.
        m_min = LongBounds.minIgnoringUnset(m_min, mate.getMinValue());
        m_max = LongBounds.maxIgnoringUnset(m_max, mate.getMaxValue());
        
        // The other line's point objects are inserted at the front without copying, so the two
        // lines share them afterwards.
        m_points.addAll(0, mate.m_points);
	}
	
	/**
	 * reads a point from the given tick
	 * 
	 * @param tick
	 * @return
	 */
	public long getPointValue(int tick) {
        // Returns the Long.MAX_VALUE sentinel for an empty point; an index outside the list throws
        // IndexOutOfBoundsException.
        return m_points.get(tick).getValue();
	}

	public String getColor() {
		return m_color;
	}

	public LineFormat getFormat() {
		return m_format;
	}

	public ChartType getType() {
		return m_type;
	}
	
	public int getBrush() {
		return m_brush;
	}

	private void parseAttributes(String lineAttributes) {
		// With null attributes nothing is set: type and format stay null and brush stays 0,
		// because the defaults below are applied only inside this branch.
		if (lineAttributes != null) {
			StringVector attrs = StringUtils.splitToStrings(lineAttributes, "|");
			
			// Entries split on '|' are matched by prefix; unknown entries are ignored and a
			// repeated key keeps its last value. For example, "COLOR=#ff0000|INCHART=2|FORMAT=D"
			// gives color #ff0000, SEPARATE_CHART, DOT and the default brush.
			for (int i = 0; i < attrs.size(); i++) {
				String attr = attrs.getString(i);

				if (attr.startsWith("COLOR=")) {
					m_color = attr.substring("COLOR=".length());
				} else if (attr.startsWith("INCHART=")) {
					m_type = ChartType.fromCode(attr.substring("INCHART=".length()));
				} else if (attr.startsWith("FORMAT=")) {
					m_format = LineFormat.fromCode(attr.substring("FORMAT=".length()));
				} else if (attr.startsWith("BRUSH=")) {
					m_brush = Integer.parseInt(attr.substring("BRUSH=".length()));
				}
			}
			if (m_type == null)	m_type = ChartType.MAIN;
			if (m_format == null) m_format = m_defaultFormat;
			// A BRUSH of 0, whether given or absent, counts as unset and takes the default brush.
			if (m_brush == 0) m_brush = m_defaultBrush;
		}
	}
}
