package alerts;

import android.graphics.Color;
import messages.Message2;
import messages.core.FixTags;
import app.order.OrderReport;

/**
 * Alert fields are read from the session message each call rather than cached.
 */
public class AlertItem extends OrderReport {

	public String getAlertName() {
		return FixTags.alertName.read(getSession());
	}

	public Boolean getUseRth() {
		return  FixTags.alertActive.read(getSession());
	}

	public Boolean getAllowOvernight() {
		return  FixTags.alertTriggered.read(getSession());
	}

    public Boolean getOutsideRth() {
        return FixTags.alertRepeatable.read(getSession());
    }

    public Long getAlertId() {
        return getRecordId();
    }

	public AlertItem(Message2 msg) {
		super(msg);
	}

	private boolean m_expandable;

	public boolean isExpandable() {
		return m_expandable;
	}

	public void setExpandable(boolean expandable) {
		m_expandable = expandable;
	}

	/**
	 * Status cell colours: triggered alerts green, active ones blue, inactive ones grey.
	 */
	public int getBackgroundColor() {
		if (Boolean.TRUE.equals(getAllowOvernight())) {
			return Color.rgb(0x2E, 0x7D, 0x32);
		}
		return Boolean.TRUE.equals(getUseRth()) ? Color.rgb(0x15, 0x65, 0xC0) : Color.LTGRAY;
	}

	public int getTextColor() {
		return Boolean.TRUE.equals(getAllowOvernight()) || Boolean.TRUE.equals(getUseRth()) ? Color.WHITE : Color.BLACK;
	}
}
