/*
 * Keeps the video web app's session and window settings across screens. It subscribes once,
 * guarded by m_initialized, and skips unsubscribing while PipHelper reports PiP enabled, so the
 * stream outlives the transition. Toolbar visibility and full-screen mode are stored and applied
 * on the UI thread each time they are set and whenever an activity binds. A "toggle_webapp_size"
 * action or toggleWebAppSize stores the size and forwards it to the VideoFragment. The fragment
 * later writes the resulting full-screen flag and title back through setWebAppState.
 */
package atws.activity.video;

import app.LogUtils;

import app.net2.ClientRequest;
import app.net2.DownloadField;
import app.net2.DownloadPayload;
import app.net2.HandshakePayload;

import atws.activity.base.BaseActivity;
import atws.activity.webdrv.WebDrivenConsumer;
import atws.activity.webdrv.WebDrivenSubscription;
import android.app.Activity;
import android.view.WindowManager;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.PipHelper;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSubscription extends WebDrivenSubscription<VideoActivity> {

    /**
     * Starts as "regular"; toggleWebAppSize flips it between "regular" and "extended".
     */
    private String m_webAppSize = "regular";
    private boolean m_webAppFullScreen;
    private String m_webAppTitle;
    private boolean m_initialized;
    private boolean m_toolbarVisible;
    private boolean m_fullScreenMode;

    VideoSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        // The toolbar starts visible; VideoFragment.setFullScreen(true) hides it.
        setToolbarVisible(true);
    }

    public boolean isWebAppFullScreen() {
        return m_webAppFullScreen;
    }

    public String getWebAppTitle() {
        return m_webAppTitle;
    }

    @Override
    protected void unsubscribe() {
        // While PiP is enabled the subscription stays open and m_initialized stays true, so no
        // second subscribe follows.
        if (!PipHelper.isPipEnabled()) {
            super.unsubscribe();
            // Resetting lets the next subscribe call run again.
            m_initialized = false;
        }
    }

    /**
     * Shows or hides the toolbar of the hosting screen (the video screen, or the news screen whose
     * video tab this feeds); kept and applied again when a screen binds.
     */
    public void setToolbarVisible(boolean visible) {
        m_toolbarVisible = visible;
        applyWindowState();
    }

    /**
     * Switches the video screen's window to full screen (status bar hidden) or back.
     */
    public void setFullScreenMode(boolean fullScreen) {
        m_fullScreenMode = fullScreen;
        applyWindowState();
    }

    private void applyWindowState() {
        // With no bound activity nothing is applied now; the stored values are applied by bind2
        // later.
        final BaseActivity<?> activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setVisible(activity.getToolbar(), m_toolbarVisible);
                    if (m_fullScreenMode) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            });
        }
    }

    @Override
    protected void bind2(Activity activity) {
        applyWindowState();
    }

    @Override
    protected void subscribe() {
        // Makes repeated subscribe calls do nothing until unsubscribe resets the flag.
        if (!m_initialized) {
            super.subscribe();
            m_initialized = true;
        }
    }

    @Override
    protected String handleAction(JSONObject obj, String type) throws JSONException {
        final String result;
        if ("toggle_webapp_size".equals(type)) {
            // A missing "data" object throws JSONException to the caller; an empty size skips the
            // change, and errors while applying it are only logged. The action yields a null
            // result either way.
            final JSONObject cmdData = obj.getJSONObject("data");
            LogUtils.logMessage("preProcessCustomSentData FIELD_TOGGLE_WEBAPP_SIZE data=" + cmdData);
            final String size = cmdData.optString("size");
            final String title = cmdData.optString("title");
            LogUtils.logMessage(" size=" + size + "; title=" + title);
            if (LogUtils.isNotEmpty((CharSequence) size)) {
                try {
                    applyWebAppSize(size, title);
                } catch (Exception e) {
                    LogUtils.logError("onToggleWebappSize error: " + e, e);
                }
            }
            result = null;
        } else {
            result = super.handleAction(obj, type);
        }
        return result;
    }

    public void toggleWebAppSize() {
        // From "regular" the next size is "extended" with a fixed title; from any other size it is
        // "regular" with a null title, which VideoActivity replaces with the VIDEO string.
        final String newSize = LogUtils.areEqual(m_webAppSize, "regular")
                ? "extended"
                : "regular";
        final String title = LogUtils.areEqual(m_webAppSize, "regular")
                ? "Real Vision"
                : null;
        applyWebAppSize(newSize, title);
    }

    private void applyWebAppSize(String size, String title) {
        // Stored even with no fragment; a stored "condensed" means the next toggle returns to
        // "regular".
        m_webAppSize = size;
        final VideoFragment videoFragment = (VideoFragment) getFragment();
        if (videoFragment != null) {
            videoFragment.toggleWebappSize(size, title);
        }
    }

    public void setWebAppState(boolean fullScreen, String title) {
        m_webAppFullScreen = fullScreen;
        m_webAppTitle = title;
    }

    @Override
    protected String getSubscriptionKey() {
        return "video.html";
    }

    @Override
    protected ClientRequest.MessageType getRequestCallback() {
        return ClientRequest.MessageType.VIDEO;
    }

    @Override
    protected HandshakePayload createHandshaker() {
        return new HandshakePayload("1", null) {
            @Override
            protected void addFields(JSONObject base) {
                // The video handshake carries no fields of its own.
            }
        };
    }

    @Override
    protected DownloadPayload getSubscriptionInfo() {
        final ArrayList<DownloadField> fields = new ArrayList<>();
        fields.add(createRequest());
        // The download request carries one field plus the comma-joined feature list.
        return new DownloadPayload("1", fields, buildFeatureList());
    }

    @Override
    protected String processAction(JSONObject message) {
        String processed;
        try {
            // A missing "P" or "T" throws JSONException, and the result is null.
            JSONObject payload = message.getJSONObject("P");
            String type = message.getString("T");
            if (LogUtils.isRecording()) {
                LogUtils.logMessage("VideoSubscription.preProcessReceivedData: " + message);
            }
            // Types other than "BT" are checked: an "HS" handshake reply yields null, and any
            // other type is logged as unexpected, but its payload is still returned.
            if (!LogUtils.equalsIgnoreEmpty(type, "BT")) {
                if (LogUtils.areEqual(type, "HS")) {
                    payload = null;
                } else {
                    LogUtils.logFailure("VideoSubscription.preProcessReceivedData: unexpected message type=\"" + type + "\", " + message);
                }
            }
            processed = payload != null ? payload.toString() : null;
        } catch (JSONException e) {
            LogUtils.logValue(e.getMessage(), true);
            processed = null;
        }
        return processed;
    }

    @Override
    protected void buildUserInput(JSONObject data, JSONObject userInputs) throws JSONException {
        super.buildUserInput(data, userInputs);
        // Every user-input message carries "V" set to "1" after the superclass fields.
        data.put("V", "1");
    }

    @Override
    public void downloadFiles(JSONArray fileList, WebDrivenConsumer consumer) {
        LogUtils.logFailure("VideoSubscription.filesReceived: fileList=" + fileList + ", consumer=" + consumer);
    }

    @Override
    protected void sendMessage(JSONObject data) {
        LogUtils.logFailure("VideoSubscription.replyToPrompt: data=" + data);
    }

    @Override
    protected void requestActivityRefresh() {
        // Reaches the host only through a resumed fragment; with no fragment nothing happens.
        final VideoFragment videoFragment = (VideoFragment) getFragment();
        if (videoFragment != null) {
            videoFragment.resumeHost();
        }
    }

    /**
     * Joins features with commas: "PIC_IN_PIC" with PiP support, otherwise an empty string.
     */
    private String buildFeatureList() {
        final ArrayList<String> features = new ArrayList<>();
        if (PipHelper.isPipSupported()) {
            features.add("PIC_IN_PIC");
        }
        final StringBuilder result = new StringBuilder();
        for (int idx = 0; idx < features.size(); idx++) {
            result.append(features.get(idx));
            if (idx < features.size() - 1) {
                result.append(",");
            }
        }
        return result.toString();
    }
}
