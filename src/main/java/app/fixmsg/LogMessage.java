/*
 * Builds outgoing "LM" log messages. createLogMessage assigns an id, then adds severity, text,
 * component and payload fields, skipping severity, component and payload when they are null.
 */
package app.fixmsg;

import messages.Message2;
import messages.core.FixTags;

public class LogMessage extends Message2 {

    public LogMessage() {
        super("LM");
    }

    public static LogMessage createLogMessage(final String text, final String component, final String payload,
            final Severity severity) {
        final LogMessage lmsg = new LogMessage();
        lmsg.assignId();
        if (severity != null) {
            final String code = severity.getCode();
            lmsg.addField(FixTags.logSeverity.parseBoolean(code));
        }
        lmsg.addField(FixTags.text.parseBoolean(text));
        if (component != null) {
            lmsg.addField(FixTags.logComponent.parseBoolean(component));
        }
        if (payload != null) {
            lmsg.addField(FixTags.jsonPayload.parseBoolean(payload));
        }
        return lmsg;
    }

    /**
     * Each severity is sent as its one-letter code, so ERROR goes out as "E".
     */
    public enum Severity {

        WARNING("W"), ERROR("E"), CRITICAL("C"), INFO("I");

        private final String code;

        public String getCode() {
            return this.code;
        }

        private Severity(final String code) {
            this.code = code;
        }
    }
}
