package timeseries;

import app.Factory;
import app.LogUtils;

import chart.StudyManager;

import java.util.ArrayList;
import java.util.List;

public class StudyData implements Factory {
    private final String m_studyConfig;
    private String m_studyError;
    private final List<StudyLineData> m_lines = new ArrayList<StudyLineData>();
    
	/**
	 * create factory method
	 */
	public Object create() {
		return copy();
	}

    public StudyData(String studyConfig) {
        m_studyConfig = studyConfig;
    }

    /**
     * copy constructor
     */
    public StudyData(StudyData other) {
        m_studyConfig = other.m_studyConfig;
        m_studyError = other.m_studyError;
        
        for (StudyLineData line : other.m_lines) {
            addLine(line.copy());
        }
    }
    
    /**
     * copy constructor keeping only the first points of each line.
     */
    public StudyData(StudyData other, int bar, PanDirection type) {
        m_studyConfig = other.m_studyConfig;
        m_studyError = other.m_studyError;
        
        for (StudyLineData line : other.m_lines) {
            addLine(new StudyLineData(line, bar, type));
        }
    }
    
	public String getStudyConfig() {
		return m_studyConfig;
	}

    public void setStudyError(String studyError) {
        m_studyError = studyError;
    }

    public StudyData copy() {
    	return new StudyData(this);
    }
    
    /**
     * add a line to the study data
     * 
     * @param line
     */
    public void addLine(StudyLineData line) {
    	m_lines.add(line);
    }

    /**
     * update the last point of each line from the given studies
     * 
     * @param ticks
     * @param tick
     */
	public void updateTicks(List<StudyData> ticks, int tick) {
        for (StudyData otherStudy : ticks) {
            // Only the first study with a matching config is used; the break below skips later
            // matches.
            if (!LogUtils.equalsIgnoreEmpty(m_studyConfig, otherStudy.m_studyConfig)) continue;
            for (StudyLineData mineLine : m_lines) {
                for (StudyLineData otherLine : otherStudy.m_lines) {
                    // Lines are paired by name, and every matching incoming line updates the last
                    // point.
                    if (!LogUtils.equalsIgnoreEmpty(otherLine.getName(), mineLine.getName())) continue;
                    mineLine.updateTick(otherLine, tick);
                }
            }
            break;
        }
	}

	/**
     * merge tick data from the given studies
     * 
	 * @param appends
	 * @param tick
	 * @param removeFirst
	 */
	public void mergeLines(List<StudyData> appends, int tick, boolean removeFirst) {
		// Lines still in this list after the matching pass receive an empty point, so every line
		// grows by one point per tick.
		List<StudyLineData> pending = new ArrayList<StudyLineData>(m_lines);
		if (appends != null) {
            for (StudyData otherStudy : appends) {
                if (!LogUtils.equalsIgnoreEmpty(m_studyConfig, otherStudy.m_studyConfig)) continue;
				// Walks backwards so that removing a matched line does not shift the lines still
				// to be visited.
				for (int j = pending.size() - 1; j >= 0; j--) {
					StudyLineData mineLine = pending.get(j);
					for (StudyLineData otherLine : otherStudy.m_lines) {
                        if (!LogUtils.equalsIgnoreEmpty(otherLine.getName(), mineLine.getName())) continue;
                        mineLine.appendPoint(otherLine, tick, removeFirst);
                        pending.remove(mineLine);
                    }
                }
                // Stops after the first study with a matching config.
                break;
			}
		}
        //Lines without a matching incoming line get an empty point
        for (StudyLineData mineLine : pending) {
            // A null mate makes appendPoint add an unset point, so all lines keep the same length.
            mineLine.appendPoint(null, tick, removeFirst);
        }
	}

	/**
	 * add more data to the beginning of the given study datas
	 * 
	 * @param loads
	 * @param type 
	 */
	public void prependLines (List<StudyData> loads, PanDirection type) {
		// Prepends from the first study with a matching config only, pairing lines by name.
		for (StudyData otherStudy : loads) {
            if (!LogUtils.equalsIgnoreEmpty(m_studyConfig, otherStudy.m_studyConfig)) continue;
			for (StudyLineData mineLine : m_lines)
				for (StudyLineData otherLine : otherStudy.m_lines) {
                    if (!LogUtils.equalsIgnoreEmpty(otherLine.getName(), mineLine.getName())) continue;
                    mineLine.prependSeries(otherLine, type);
                }
            break;
		}
	}

	/**
     * Returns line at specified position.
     * 
	 * @param i line index.
	 * @return Returns line at specified position.
	 */
    public StudyLineData getLine(int i) {
        return m_lines.get(i);
    }

	/**
     * Returns count of lines in this study data.
     * 
	 * @return Returns count of lines in this study data.
	 */
    public int getLineCount() {
        return m_lines.size();
    }

    /**
     * Method returns the color of the main line 
     * 
     * @return Returns black, or null if the study is unknown
     */
	public String getColor() {
		// The study info is only tested for null, and any known study reports black.
		Object studyInfo = StudyManager.findStudy(getStudyName());
		if (studyInfo == null) return null;
		return "#000000";
	}
	
	public String getStudyName() {
		// The study name is the text before the first '|', or the whole config when there is no
		// '|'.
		int i = m_studyConfig.indexOf('|');
        return 	i == -1 ? m_studyConfig : m_studyConfig.substring(0, i);
	}

	@Override
    public String toString() {
        return "StudyData [m_studyConfig=" + m_studyConfig + ", m_studyError=" + m_studyError + ", m_lines=" + m_lines + "]";
    }

}
