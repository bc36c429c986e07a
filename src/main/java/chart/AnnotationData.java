/*
 * Holds one chart annotation made of a flag, a text and a time, and offers no setters. create(),
 * required by Factory, returns copy(), which goes through the copy constructor, so each call gives
 * a new object carrying the same three values.
 */
package chart;

import app.Factory;

public class AnnotationData implements Factory {

    /**
	 * FIELDS
	 */
    private String m_flag;
    private String m_text;
    private long   m_time;

	@Override
	public Object create() {
		return copy();
	}

	public String getFlag() {
		return m_flag;
	}

	public String getText() {
		return m_text;
	}

	public long getTime() {
		return m_time;
	}

	public AnnotationData(String flag, String text, long time){

		this.m_flag = flag;
		this.m_text = text;
		this.m_time = time;
	}

	public AnnotationData (AnnotationData annotationData) {

		this.m_flag = annotationData.getFlag();
		this.m_text = annotationData.getText();
		this.m_time = annotationData.getTime();
	}

	public AnnotationData copy(){

		return new AnnotationData(this);
	}

	@Override
	public String toString() {
		return "AnnotationData [m_flag=" + m_flag + ", m_text=" + m_text + ", m_time=" + m_time + "]";
	}
}
