/*
 * Holds one intro's id, state and display time, plus the timing rules that decide when it is
 * shown. Descriptors built with only an id have zero delay and zero reshow interval, so they never
 * get a scheduled time and never expire. Timed descriptors get a display time from scheduleDisplay
 * and fall back to the expired state once the reshow interval has passed. State and display time
 * round-trip through JSON under short keys; the id is written but not read back.
 */
package atws.shared.intro;

import app.LogUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of an intro and converts it to and from JSON.
 */
public class IntroDescriptor {

    private final String introId;
    private final long reshowIntervalMs;
    private final long delayMs;
    /**
     * displayTime - time from which intro can be displayed
     */
    private long displayTime;

    /**
     * New descriptors start in the initial state, and managers turn that into done or showable in
     * resetStates.
     */
    private IntroState state = IntroState.STATE_INITIAL;

    public String getId() {
        return introId;
    }

    public IntroState getState() {
        return state;
    }

    public void setState(IntroState state) {
        this.state = state;
    }

    /**
     * The numeric values are what JSON stores. fromValue returns null for any value not listed,
     * such as 2.
     */
    public enum IntroState {
        STATE_INITIAL(0),
        STATE_CAN_BE_SHOWN(1),
        DONE(3);

        private int value;

        public int getValue() {
            return value;
        }

        IntroState(int value) {
            this.value = value;
        }

        public static IntroState fromValue(int value) {
            for (IntroState tl : IntroState.values()) {
                if (tl.value == value) return tl;
            }
            return null;
        }
    }

    /**
     * Intro which we don't need to repeat
     */
    IntroDescriptor(String introId) {
        this(introId, 0L, 0L);
    }

    /**
     * Intro to reshow with time interval to postpone
     *
     * @param delayMs          - after this interval we show intro again
     * @param reshowIntervalMs - if interval expired then reset time
     */
    IntroDescriptor(String introId, long delayMs, long reshowIntervalMs) {
        this.introId = introId;
        this.delayMs = delayMs;
        this.reshowIntervalMs = reshowIntervalMs;
    }

    protected void fromJson(JSONObject json) throws JSONException {
        // A missing ST or DTIME key makes getInt or getLong throw JSONException.
        state = IntroState.fromValue(json.getInt("ST"));
        displayTime = json.getLong("DTIME");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        writeJson(json);
        return json;
    }

    protected void writeJson(JSONObject obj) throws JSONException {
        obj.put("ID", introId);
        obj.put("ST", state.getValue());
        obj.put("DTIME", displayTime);
    }

    public void resetIfExpired() {
        long currentTime = System.currentTimeMillis();
        // Expires only when both the display time and the reshow interval are non-zero and their
        // sum is in the past. For example, display time 1000 with interval 500 expires once the
        // clock passes 1500.
        if (displayTime != 0L && reshowIntervalMs != 0L && displayTime+reshowIntervalMs < currentTime) {
            setState(getExpiredState());
        }
    }

    public void scheduleDisplay() {
        // Sets a time only while none is stored and the intro is timed. With a delay of 5000, the
        // time becomes now plus 5000 ms, hiding the intro until then.
        if (displayTime == 0L && reshowIntervalMs != 0L) {
            long currentTime = System.currentTimeMillis();
            setDisplayTime(currentTime + delayMs);
        }
    }

    final void setDisplayTime(long time) {
        this.displayTime = time;
    }

    void setSeen(boolean seen) {
        setState(seen ? IntroState.DONE : IntroState.STATE_CAN_BE_SHOWN);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("IntroDescriptor{");
        sb.append("id='").append(introId).append('\'');
        sb.append(", state=").append(state);
        sb.append(", INITIAL_DISPLAY_TIME_KEY=").append(displayTime);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The intro must not be done, and it must have either no display time or a time already
     * reached. If both hold, isAvailable has the last word.
     */
    protected boolean shouldShow() {
        boolean stateConfirmsShow = (state != IntroState.DONE) &&
                (displayTime==0L || displayTime<= System.currentTimeMillis());
        return stateConfirmsShow ? isAvailable() : false;
    }

    protected boolean isAvailable() {
        return true;
    }

    /**
     * Subclasses can override this to return another state on expiry; the default ends the intro.
     */
    protected IntroState getExpiredState() {
        return IntroState.DONE;
    }

    /**
     * Unlike scheduleDisplay, this overwrites any existing time and reopens even a done intro.
     */
    public void resetDisplayTime(long intervalTime) {
        setDisplayTime(intervalTime);
        state = IntroState.STATE_CAN_BE_SHOWN;
        LogUtils.logValue("FYI intro " + getId() + " has been reset to be shown after " + new Date(intervalTime), true);
    }
}
