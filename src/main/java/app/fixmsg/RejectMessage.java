/*
 * Extracts from a reject message the sequence number it refers to, read from the listSize tag with
 * -1 as the default.
 */
package app.fixmsg;

import app.LogUtils;
import messages.MessageProxy;
import messages.core.FixTags;

public class RejectMessage {

    private int refSeqNum;

    public int getRefSeqNum() {
        return refSeqNum;
    }

    public RejectMessage(final MessageProxy message) {
        this.refSeqNum = LogUtils.orDefault(FixTags.listSize.extract(message.getFields()), -1);
    }
}
