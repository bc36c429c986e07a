/*
 * Wraps one news headline message held in the inherited session. Each getter reads one FIX tag and
 * falls back to an empty string, or 0 for attributes, when there is no session; isMissing reports
 * that case. The record id is the news id. The stale flag is kept apart from the message and is
 * changed only through setStale.
 */
package news;

import app.BaseDataRecord;
import app.LogUtils;
import messages.Message2;
import messages.core.FixTags;

public class NewsDataRecord extends BaseDataRecord {

  private boolean stale;

  public String getNewsId() {
    return session != null ? FixTags.newsId.getValue(session) : "";
  }

  public String getHeadline() {
    return session != null ? FixTags.headline.getValue(session) : "";
  }

  public Long getAttributes() {
    return session != null ? FixTags.newsAttrib.getValue(session) : new Long(0L);
  }

  public String getDisplayTime() {
    return session != null ? FixTags.displayTime.getValue(session) : "";
  }

  public String getReceiptTime() {
    return session != null ? FixTags.receiptTime.getValue(session) : "";
  }

  public String getSource() {
    return session != null ? FixTags.newsSource.getValue(session) : "";
  }

  public String getProvider() {
    return session != null ? FixTags.newsProvider.getValue(session) : "";
  }

  public String getTickers() {
    return session != null ? FixTags.tickers.getValue(session) : "";
  }

  @Override
  public Object getRecordIdObject() {
    // Gives "" for a record without a message, so such records share that id.
    return getNewsId();
  }

  public boolean isMissing() {
    return session == null;
  }

  public boolean isStale() {
    return this.stale;
  }

  public boolean getStale() {
    return this.stale;
  }

  public void setStale(boolean stale) {
    this.stale = stale;
  }

  public NewsDataRecord(Message2 message) {
    super(message);
  }

  @Override
  protected void mergeFrom(BaseDataRecord m) {
  }

  @Override
  public String toString() {
    // Attributes appear unless null. Display time, receipt time, source and tickers appear only
    // when non-empty.
    return "NewsDataRecord [ newsId=" + getNewsId() + ",headline=" + getHeadline() + (getAttributes() != null ? ", attrib=" + getAttributes() : "") + (LogUtils.isNotEmpty(getDisplayTime()) ? ", displayTime=" + getDisplayTime() : "") + (LogUtils.isNotEmpty(getReceiptTime()) ? ", receiptTime=" + getReceiptTime() : "") + (LogUtils.isNotEmpty(getSource()) ? ", source=" + getSource() : "") + (LogUtils.isNotEmpty(getTickers()) ? ", tickers=" + getTickers() : "") + "]";
  }
}
