package timeseries;

import app.Factory;

/**
 * Time series data point
 */
public class StudyPoint implements Factory {
	private final long value;
	private String error;
	
	/**
     * create factory method
     */
    public Object create() {
		return copy();
	}

    public long getValue() {
        return value;
    }

	/**
	 * create a new instance
	 * 
	 * @param value
	 * @param error
	 */
	public StudyPoint(long value, String error) {
		this.value = value;
		this.error = error;
	}
	
	/**
	 * copy method
	 * 
	 * @return
	 */
	public StudyPoint copy() {
		return new StudyPoint(value, error);
	}

	@Override
	public String toString() {
		return "StudyPoint [v=" + value + ", err=" + error + "]";
	}
}
