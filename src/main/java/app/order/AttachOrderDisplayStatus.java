/*
 * Holds a display status for an attached order, optionally paired with an order type, and turns it
 * into and back from text of the form STATUS or STATUS@NAME. parse reads what toString writes,
 * looking the type up by its name. addFlag can only move a hidden status to displayed.
 */
package app.order;

import static app.LogUtils.logFailure;

public class AttachOrderDisplayStatus {
    private Status status;
    private OrderType orderType;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public AttachOrderDisplayStatus(Status status, OrderType orderType) {
        this.status = status;
        this.orderType = orderType;
    }

    public enum Status {
        HIDDEN_CONTROLS(false, false),
        DISPLAYED_CONTROLS(true, false),
        ATTACHED_ORDER(true, true);

        /**
         * True only for ATTACHED_ORDER; both other statuses were built with the flag false.
         */
        public boolean isAttached(){
            return this.attachedFlag;
        }

        private boolean showsControls;
        private boolean attachedFlag;

        Status(boolean showsControls,  boolean attachedFlag){
            this.showsControls = showsControls;
            this.attachedFlag = attachedFlag;
        }
    }

    /**
     * Marks that can be added to a status.
     */
    public enum Flag {
        DISPLAYED_CONTROLS
    }

    /**
     * DISPLAYED_CONTROLS makes hidden controls shown; an attached order stays attached.
     */
    public void addFlag(Flag flag) {
        if (flag == Flag.DISPLAYED_CONTROLS && status == Status.HIDDEN_CONTROLS) {
            status = Status.DISPLAYED_CONTROLS;
        }
    }

    public static AttachOrderDisplayStatus forOrderType(final OrderType orderType) {
        // A null type gives HIDDEN_CONTROLS with no type kept; any non-null type gives
        // ATTACHED_ORDER.
        return orderType == null ?
                new AttachOrderDisplayStatus(Status.HIDDEN_CONTROLS, orderType) :
                new AttachOrderDisplayStatus(Status.ATTACHED_ORDER, orderType);
    }

    public static AttachOrderDisplayStatus parse(final String source) {
        AttachOrderDisplayStatus target = null;
        try {
            // source must not be null, because contains would throw and only
            // IllegalArgumentException is caught. Example: "ATTACHED_ORDER@LIMIT" splits into two
            // parts and resolves to OrderType.LIMIT. "ATTACHED_ORDER@" splits into one part,
            // because split drops trailing empty strings, so it takes the EMPTY branch.
            if (source.contains("@")) {
                String[] statusAndOrderType = source.split("@");
                Status status = Status.valueOf(statusAndOrderType[0]);
                target = statusAndOrderType.length < 2 ?
                        new AttachOrderDisplayStatus(status, OrderType.EMPTY) :
                        new AttachOrderDisplayStatus(status, OrderType.fromToken(statusAndOrderType[1]));
            } else {
                // With no "@" the type stays null, so toString writes back only the status name.
                target = new AttachOrderDisplayStatus(Status.valueOf(source), null);
            }
        } catch (IllegalArgumentException e) {
            // An unknown status name makes valueOf throw; the failure is logged and null is
            // returned.
            logFailure("Could not restore AttachOrderDisplayStatus, invalid data: " + source);
        }
        return target;
    }

    @Override
    public String toString() {
        // Uses getName, the key fromToken matches on, so parse(toString()) restores the same
        // status and type.
        return orderType == null ? status.toString() : status + "@" + orderType.getName();
    }
}
