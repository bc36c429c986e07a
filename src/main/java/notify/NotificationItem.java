/*
 * Wraps one FyiNotification together with list view state (selection, expansion, pin, tag and a
 * summary detail), reading most data straight from the wrapped item; equality and hashing go by
 * the notification id.
 */
package notify;

import java.util.Date;
import java.util.regex.Pattern;

import app.BaseDataRecord;
import app.LogUtils;
import app.core.message.FyiNotification;
import app.core.message.InternedKey;

public class NotificationItem extends BaseDataRecord {
	/**
	 * Matches '<' followed by a letter or '/' up to the next '>': "<b>" and "</p>" match, while "a
	 * < b" does not, since a space follows the '<'.
	 */
	private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z/][^>]*>");

	
	private final FyiNotification item;
	private boolean selected;
	private boolean expanded = false;
	/**
	 * Starts empty, so getDescription falls back to the item's description until a non-empty value
	 * is set; setting null falls back too.
	 */
	private String summaryDetail = "";
	private String tag;
	private boolean pinned;
	

	public NotificationItem(FyiNotification item, boolean selected, boolean expanded, boolean pinned) {
		super(null);
		this.item = item;
		this.selected = selected;
		this.expanded = expanded;
		this.pinned = pinned;
	}
	
	public Date getPublishDate() {
		return item.getDate();
	}
	
	public String getSummary() {
		return item.getSummary();
	}
	
	public String getExpandTitle() {
		return item.getDescription();
	}
	
	public String getExpandDetails() {
		return item.getDescription();
	}
	
	public boolean isRead() {
		return item.isRead();
	}

	/** Read notifications are listed in the regular weight, unread ones in bold. */
	public boolean isRegularWeight() {
		return isRead();
	}

	/**
	 * The disclaimer text once loaded (it is kept as the summary detail), otherwise the
	 * notification's description.
	 */
	public String getDescription() {
		return summaryDetail != null && summaryDetail.length() > 0 ? summaryDetail : item.getDescription();
	}

	/**
	 * The type's disclaimer is accepted (the notification is expanded, as its configuration's MTA
	 * flag or the agree button set it): an opened row shows its details, not the agree prompt.
	 */
	public boolean hasDisclaimer() {
		return expanded;
	}

	/** A description that carries HTML markup is shown as extended HTML. */
	public boolean hasHtml() {
		String description = item.getDescription();
		// Uses find, so one tag anywhere in the text is enough.
		return description != null && HTML_TAG.matcher(description).find();
	}

	public String getExtendedHtml() {
		return hasHtml() ? item.getDescription() : null;
	}
	
	public String getId() {
		return item.getId();
	}
	
	public InternedKey getType() {
		return item.getKey();
	}
	
	public boolean isSticky() {
		return item.isSilent();
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public String getSummaryDetail() {
		return summaryDetail;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public String getTag() {
		return tag;
	}

	public FyiNotification getItem() {
		return item;
	}

	public boolean isPinned() {
		return pinned;
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	public void setSummaryDetail(String summaryDetail) {
		this.summaryDetail = summaryDetail;
	}

	@Override
	protected void mergeFrom(BaseDataRecord record) {
		// nothing to merge
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Leaves everything unchanged and returns false when there is no wrapped item or the ids
	 * differ; otherwise it merges into the wrapped item and stores sticky as the selection. A null
	 * item argument throws NullPointerException.
	 */
	public boolean update(FyiNotification item, boolean sticky) {
		if ((this.item == null) || (!LogUtils.areEqual(this.item.getId(), item.getId()))) {
			return false;
		}
		this.item.merge(item);
		this.selected = sticky;
		return true;
	}
	
	public void markRead() {
		item.setRead(true);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		NotificationItem other = (NotificationItem) obj;
		// Two distinct instances are equal only when the id is non-null and matches, so items with
		// null ids never equal each other.
		if (!(item.getId() != null && LogUtils.areEqual(item.getId(), other.item.getId()))) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException for a null id; for non-null ids it agrees with equals.
		return item.getId().hashCode();
	}
	

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("FYI[");
		sb.append("publish date=").append(getPublishDate()).append(", ");
		sb.append("summary=").append(getSummary()).append(", ");
		sb.append("expand title=").append(getExpandTitle()).append(", ");
		sb.append("expand details=").append(getExpandDetails()).append("]");
		return sb.toString();
	}
}
