/*
 * Builds the outgoing alert requests, all with message type "t" and a subtype tag naming what is
 * asked. The form with an AlertInfo writes subtype "s" followed by the alert's own fields. Each
 * static factory instead returns an anonymous subclass whose appendBody writes only its subtype
 * and keys, without calling the base body, and every factory calls assignId before returning. When
 * an eMail address is present, encrypt passes the body text through StringUtils.replaceEncrypted
 * with that address.
 */
package alerts;

import app.LogUtils;
import app.StringUtils;
import messages.Message2;
import messages.core.FixTags;

public class AlertMessage extends Message2 {
    private final AlertInfo m_alert;

    /**
     * The address from the tag wins. The alert's time in force field, which holds its eMail
     * address, is used only when the tag is empty. Without a body the text is returned as given.
     */
    public String encrypt(String bodyText) {
        if (hasBody()) {
            String email = FixTags.alertEmail.read(this);
            if (LogUtils.isEmpty(email) && m_alert != null) {
                email = m_alert.getTimeInForce();
            }
            bodyText = StringUtils.replaceEncrypted(bodyText, email);
        }
        return bodyText;
    }

    /**
     * A present tag counts even when empty, while the alert's address must be non-empty.
     */
    public boolean hasBody() {
        return FixTags.alertEmail.read(this) != null ||
                m_alert != null && LogUtils.isNotEmpty(m_alert.getTimeInForce());
    }

    public AlertMessage() {
        this(null);
    }

    public AlertMessage(final AlertInfo alert) {
        super("t");
        m_alert = alert;
    }

    protected void appendBody(StringBuffer b) {
        super.appendBody(b);
        FixTags.subType.write(b, "s");
        if (m_alert != null) {
            // The id tag is written unless the alert asks for it to be excluded.
            m_alert.writeTo(b, !m_alert.isExcludeId());
        }
    }

    /**
     * Writes subtype "l" and this value under the account tag; AlertManager passes an account
     * alias, or an empty one to end a subscription.
     */
    public static AlertMessage forSymbol(final String account) {
        AlertMessage alertMessage = new AlertMessage() {
            public void appendBody(StringBuffer b) {
                FixTags.subType.write(b, "l");
                FixTags.account.write(b, account);
            }
        };
        alertMessage.assignId();
        return alertMessage;
    }

    public static AlertMessage byAlertId(Long alertId, final boolean sell) {
        return byPair(null, sell, alertId);
    }

    public static AlertMessage byConid(Long conId, final boolean sell) {
        return byPair(conId, sell, null);
    }

    /**
     * The query type is 'S' when sell is true and 'Q' otherwise. The conid goes under the order id
     * tag and the alert id under the tool id tag, each only when non-null, so byConid and
     * byAlertId each send just one of them.
     */
    public static AlertMessage byPair(Long conId, final boolean sell, Long serverAlert) {
        final Long conIdFinal = conId;
        final Long alertIdFinal = serverAlert;
        AlertMessage alertMessage = new AlertMessage() {
            public void appendBody(StringBuffer b) {
                FixTags.subType.write(b, "d");
                FixTags.queryType.write(b, sell ? 'S' : 'Q');
                if (conIdFinal != null) {
                    FixTags.orderId.write(b, conIdFinal);
                }
                if (alertIdFinal != null) {
                    FixTags.toolId.write(b, alertIdFinal.toString());
                }
            }
        };
        alertMessage.assignId();
        return alertMessage;
    }

    /**
     * @param alertId existing alertId (ignored if isNew is true)
     * @param isNew   if true set alertId to -1
     */
    public static AlertMessage byIdOrNew(Long alertId, boolean isNew) {
        final boolean isNewAlertFinal = isNew;
        final Long alertIdFinal = alertId;
        AlertMessage alertMessage = new AlertMessage() {
            public void appendBody(StringBuffer b) {
                FixTags.subType.write(b, "c");
                FixTags.orderId.write(b, isNewAlertFinal ? new Long(-1) : alertIdFinal);
            }
        };
        alertMessage.assignId();
        return alertMessage;
    }

    /**
     * alertIdFinal is ignored when queryAllOrders is true.
     */
    public static AlertMessage byStatus(final Long alertIdFinal, final boolean activeAlertsFinal, final boolean queryAllOrders) {
        AlertMessage alertMessage = new AlertMessage() {
            public void appendBody(StringBuffer b) {
                FixTags.subType.write(b, "a");
                FixTags.alertActive.write(b, activeAlertsFinal);
                FixTags.orderId.write(b, queryAllOrders ? new Long(-1) : alertIdFinal); // -1 for all records
            }
        };
        alertMessage.assignId();
        return alertMessage;
    }

    public static AlertMessage forAlert(AlertInfo alert) {
        AlertMessage am = new AlertMessage(alert);
        am.assignId();
        return am;
    }

    /**
     * Only the subtype "T" is written; no account or id narrows the request.
     */
    public static AlertMessage allAlerts() {
        AlertMessage alertMessage = new AlertMessage() {
            public void appendBody(StringBuffer b) {
                FixTags.subType.write(b, "T");
            }
        };
        alertMessage.assignId();
        return alertMessage;
    }
}
