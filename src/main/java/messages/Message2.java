/*
 * Models an outgoing message as a type plus an ordered list of FixTag fields that may repeat a
 * tag. Lookups scan that list in order. The Strings base class serialises the message through the
 * appendFields and appendTrailer hooks. Static state holds the request-id counter, the lazily
 * loaded registered-tag set and the logging switch.
 */
package messages;

import app.DeviceIdentity;
import app.LogUtils;
import app.ObjectVector;

import com.connection.fix.FixUtils;

import messages.core.FixTag;
import messages.core.FixTags;

import java.util.Vector;

public class Message2 extends Strings implements com.connection.connect.Message2 {
	private static Vector knownTags;
	private static int idCounter = 1;
	/**
	 * Set once when the class loads, from DeviceIdentity.isRooted(). When false, buildSummary
	 * returns its input unchanged.
	 */
	public static boolean logEnabled = !DeviceIdentity.getInstance().isRooted();

	private boolean checked;
	private long sequenceNumber = -1;	
	private final ObjectVector fields = new ObjectVector();
	private final String msgType;

	public Message2(String msgType) {
		this.msgType = msgType;
	}

	/**
	 * Creates a new field list, but the FixTag objects are shared with the source. The encrypted
	 * flag is not carried over.
	 */
	public Message2(Message2 other) {
		this.msgType = other.getMsgType2();
		this.sequenceNumber = other.sequenceNumber;
		for (FixTag field : (Iterable<FixTag>) other.fields) {
			addField(field);
		}
	}

	public String getMsgType2() {
		return msgType;
	}

	public ObjectVector getFields() {
		return this.fields;
	}

	/**
	 * Reports the sequence number as the timestamp, so it is -1 until setSequenceNumber runs.
	 */
	@Override
	public long getTimestamp() {
		return sequenceNumber;
	}

	@Override
	public boolean isEncrypted() {
		return true;
	}

	@Override
	public String encrypt(String value) {
		return value;
	}

	@Override
	public boolean isCompressed() {
		return false;
	}

	@Override
	public boolean isLogged() {
		return false;
	}

	@Override
	public boolean hasBody() {
		return false;
	}

	/**
	 * Returns the requestId field value, not the type given to the constructor; that type is
	 * available from getMsgType2.
	 */
	@Override
	public String getMsgType() {
		return FixTags.requestId.extractValue(this);
	}

	@Override
	public void setEncrypted(boolean aChecked) {
		this.checked = aChecked;
	}

	protected void setSequenceNumber(long seqNumber) {
		this.sequenceNumber = seqNumber;
	}

	/**
	 * Summary form: "35=<type>" followed by subType and requestId when present, each separated by
	 * SOH, ending in "...". The result never includes other fields.
	 */
	protected String buildSummary(String content) {
		if (!logEnabled) {
			return content;
		}
		StringBuilder aux = new StringBuilder();
		aux.append(35)
				.append("=").append(getMsgType2()).append(FixUtils.SOH_STRING);
		String fieldValue = getFieldValue(FixTags.subType.getTag());
		if (LogUtils.isNotEmpty(fieldValue)) {
			aux.append(FixTags.subType.getTag())
					.append("=").append(fieldValue).append(FixUtils.SOH_STRING);
		}
		fieldValue = getFieldValue(FixTags.requestId.getTag());
		if (LogUtils.isNotEmpty(fieldValue)) {
			aux.append(FixTags.requestId.getTag())
					.append("=").append(fieldValue);
		}
		aux.append("...");
		return aux.toString();
	}

	/**
	 * Increments before reading, so the first id handed out is "2". Synchronization keeps
	 * concurrent callers from getting the same id.
	 */
	public static synchronized String nextId() {
		idCounter++;
		return String.valueOf(idCounter);
	}

	public void addField(FixTag fixTag) {
		this.fields.addElement(fixTag);
	}

	public void add(FixTag fixTag) {
		addField(fixTag);
	}

	public void addToken(FixTag fixTag) {
		addField(fixTag);
	}

	/**
	 * Removes only the first field with a matching tag number and returns its former index, or -1
	 * if none matched. Any later duplicates stay in place.
	 */
	public int getFieldsByTag(FixTag fixTag) {
		int i = -1;
		boolean foundAt = false;
		FixTag element;
		int tagNumber = fixTag.getTagNumber();
		int len = this.fields.size();
		for (i = 0; i < len; i++) {
			element = (FixTag) this.fields.elementAt(i);
			if (element != null && element.getTagNumber() == tagNumber) {
				foundAt = true;
				break;
			}
		}
		if (!foundAt) {
			i = -1;
		} else {
			this.fields.removeElementAt(i);
		}
		return i;
	}

	public void mergeFiltered(Message2 other) {
		mergeFiltered(other, null);
	}

	/**
	 * A null required merges every field of other. Otherwise only fields whose definition's
	 * isRequired equals it are merged. Returns true if at least one field was replaced.
	 */
	public boolean mergeFiltered(Message2 other, Boolean required) {
		ObjectVector messageFields = other.fields;
		int num = messageFields.size();
		boolean dirty = false;
		for (int i = 0; i < num; i++) {
			FixTag field = (FixTag) messageFields.get(i);
			if (required != null 
					&& field.getDefinition().isRequired() != required.booleanValue()) {
				continue;
			}
			replaceField(field);
			dirty = true;
		}
		return dirty;
	}
	
	/**
	 * Removes any first existing field with the same tag, then appends the new one, so the
	 * replaced field moves to the end of the serialised order.
	 */
	public void replaceField(FixTag fixTag) {
		getFieldsByTag(fixTag);
		addField(fixTag);
	}

	@Override
	public String getText() {
		return formatHeader(msgType);
	}

	@Override
	protected final void appendFields(StringBuffer aux) {
		int i = 0;
		int len = this.fields.size();
		FixTag aField;
		for (i = 0; i < len; ++i) {
			aField = (FixTag)this.fields.elementAt(i);
			try {
				aField.appendTo(aux);
			} catch (Exception ignore) {
				LogUtils.logError("err: tag [" + aField + "] ", ignore);
			}
		}
		appendBody(aux);
	}

	@Override
	protected void appendTrailer(StringBuffer aux) {
		// Needs both setEncrypted(true) and hasBody(); this class's hasBody always returns false,
		// so only subclasses that override it write the flag.
		if (this.checked && hasBody()) {
			FixTags.encryptionDataFlag.appendValue(aux, false);
		}
	}

	protected void appendBody(StringBuffer aux) {
	}

	/**
	 * knownTags is filled on first use with the ids of every registered tag, so a repeated known
	 * tag keeps all its values.
	 */
	public static boolean isKnownTag(int tag) {
		if (knownTags == null) {
			knownTags = FixTags.registeredTagIds();
		}
		return knownTags.contains(Integer.valueOf(tag));
	}

	public FixTag getField(FixTags.FixTag fieldTag) {
		return findField(fieldTag.getTag());
	}

	public FixTag getTagValue(FixTags.FixTag fieldTag) {
		return getField(fieldTag);
	}

	public FixTag getValue(FixTags.FixTag fieldTag) {
		return getField(fieldTag);
	}

	/**
	 * Returns the first field with the tag number, or null. Null entries in the list are skipped.
	 */
	private FixTag findField(int tagNumber) {
		FixTag fixTag = null;
		int i = 0;
		int len = this.fields.size();
		FixTag aField;
		for (i = 0; i < len; ++i) {
			aField = (FixTag)this.fields.elementAt(i);
			if (aField != null && aField.getTagNumber() == tagNumber) {
				fixTag = aField;
				break;
			}
		}
		return fixTag;
	}

	public String getFieldValue(int tag) {
		FixTag field = findField(tag);
		return field != null ? field.getValueString() : null;
	}

	/**
	 * Collects every field with the tag number in list order, unlike findField, which stops at the
	 * first.
	 */
	public ObjectVector collectFieldsByTag(FixTags.FixTag localTag) {
		ObjectVector newVector = new ObjectVector();
		int tagNumber = localTag.getTag();
		int i = 0;
		int len = this.fields.size();
		FixTag fixTag;
		for (i = 0; i < len; ++i) {
			fixTag = (FixTag)this.fields.elementAt(i);
			if (fixTag.getTagNumber() == tagNumber) {
				newVector.add(fixTag);
			}
		}
		return newVector;
	}

	public void assignId() {
		addField(FixTags.requestId.createTag(nextId()));
	}

	@Override
	public String toString() {
		StringBuffer aux = new StringBuffer();
		aux.append(prefix);
		aux.append(getClass().getName());
		aux.append(": ");
		appendFields(aux);
		return aux.toString();
	}
}
