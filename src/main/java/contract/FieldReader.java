package contract;

import messages.MessageProxy;
import messages.core.FixTags;

public class FieldReader {

	private String lineData;


	public String getLineData() {

		return lineData;
	}


	/**
	 * The research page arrives as the line data of the reply.
	 */
	public String getHtml() {

		return lineData;
	}


	public FieldReader(MessageProxy msg) {

		readFrom(msg);
	}


	/**
	 * Reads only the line data tag; other fields are ignored.
	 */
	protected void readFrom(MessageProxy msg) {

		this.lineData = msg.getValue(FixTags.lineData.getTag());
	}

}
