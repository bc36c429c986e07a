/*
 * Passes each JSON or text response that JsonMessageHandler hands to handleJson or handleText
 * straight to the ResponseListener given at construction, and keeps the session id and token for
 * callers. isKnownType checks a code against the fixed MessageType list.
 */
package app.net2;

import app.LogUtils;

import app.handlers.JsonMessageHandler;
import app.handlers.JsonResponseHandler;
import app.handlers.StatusHandler;

import messages.MessageProxy;

import org.json.JSONObject;

/**
 * forwards json and text responses handled by {@link JsonMessageHandler} to the given
 * listener.
 */
public class ClientRequest
    extends JsonMessageHandler
    implements JsonResponseHandler, StatusHandler
{
    /**
     * message type codes recognized by {@link #isKnownType(String)}.
     */
    public static enum MessageType
    {
        BOT("BOT"),
        SWIFT("SWIFT"),
        /**
         * Matched by its code "EXERCISE", not by the constant name.
         */
        OPTION_EXERCISE("EXERCISE"),
        COLUMN("COLUMN"),
        COMBO("COMBO"),
        PERF("PERF"),
        MFUNDS("MFUNDS"),
        PRESETS("PRESETS"),
        VIDEO("VIDEO"),
        CALENDAR("CALENDAR"),
        WATCHLIST("WATCHLIST");

        private String code;

        public String getCode()
        {
            return code;
        }

        MessageType(String code)
        {
            this.code = code;
        }
    }

    /**
     * Both handlers call this without a check, so a null listener throws NullPointerException on
     * the first response.
     */
    private ResponseListener listener;
    private String token;
    private String sessionId;

    public String getToken()
    {
        return token;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    /**
     * The argument order is session id before token.
     */
    public ClientRequest(ResponseListener listener, String sessionId, String token)
    {
        this.listener = listener;
        this.token = token;
        this.sessionId = sessionId;
    }

    @Override
    protected void handleJson(JSONObject fields, MessageProxy message)
    {
        listener.onResponse(fields, message);
    }

    @Override
    protected void handleText(String plain)
    {
        listener.onText(plain);
    }

    /**
     * returns true if the given code matches one of the known message types.
     */
    public static boolean isKnownType(String type)
    {
        boolean found = false;
        // Stops at the first code for which LogUtils.matches is true; e.g. a code matching only
        // "COMBO" stops at the fifth constant, while a code matching none scans all eleven and
        // returns false.
        for(MessageType mt : MessageType.values())
        {
            if(LogUtils.matches(type, mt.getCode()))
            {
                found = true;
                break;
            }
        }
        return found;
    }
}
