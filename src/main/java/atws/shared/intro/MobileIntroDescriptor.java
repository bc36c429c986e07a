/*
 * Extends the intro descriptor with title and message resource ids, a view and a read flag, which
 * the mobile manager uses to build FYI notifications. The read flag is stored in JSON next to the
 * base fields, and resetting the display time also clears it.
 */
package atws.shared.intro;

import app.LogUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MobileIntroDescriptor extends IntroDescriptor {

    private static final String FYI_POSTFIX = "_andr_fi";
    private static final String READ_KEY = "_andr_fiREAD";

    private int titleResId;
    private int messageResId;
    private IntroView view;
    private boolean read;


    /**
     * @return the intro id with the Android FYI postfix appended, unless it already ends with it
     */
    public static String toStoredId(String introId) {
        // For example, "X" becomes "X_andr_fi" and "X_andr_fi" stays as it is, so applying this
        // twice does nothing more.
        return introId.endsWith(FYI_POSTFIX) ? introId : introId + FYI_POSTFIX;
    }

    protected MobileIntroDescriptor() {
        super(null);
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getMessageResId() {
        return messageResId;
    }

    public IntroView getView() {
        return view;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean isRead) {
        this.read = isRead;
    }

    @Override
    public void resetDisplayTime(long intervalTime) {
        super.resetDisplayTime(intervalTime);
        // Clears read after the base reset so the reopened intro counts as unread again.
        setRead(false);
        LogUtils.logValue("FYI intro " + getId() + " has been reset to be shown after " + new Date(intervalTime), true);
    }

    @Override
    protected void fromJson(JSONObject json) throws JSONException {
       super.fromJson(json);
       // If READ_KEY is missing, this throws after the base fields have already been set.
       read = json.getBoolean(READ_KEY);
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        json.put(READ_KEY, read);
    }
}
