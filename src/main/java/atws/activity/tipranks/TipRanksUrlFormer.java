/*
 * Keeps the four links needed to build page URLs, plus an access token that counts as valid for 30
 * minutes after setToken. setLinks creates the process-wide instance only when a list holds all of
 * api, support, coverage and analyst. requestLinks subscribes for that list and installs it, while
 * clearCache and reset drop the instance so getInstance returns null. buildUrl throws
 * TokenNotValidException once the token is stale; the caller then fetches a new token through
 * startRequest with a LinkRequest, stores it with setToken, and builds again.
 */
package atws.activity.tipranks;

import android.os.Handler;

import app.LogUtils;
import app.StringUtils;

import app.net2.HttpFetchTask;

import java.util.List;
import java.util.Map;

import pricing.OcraHandler;

import org.json.JSONException;
import org.json.JSONObject;

import app.subscription.ContactLink;
import app.subscription.SubscriptionListener;

import atws.app.SessionClient;
import atws.shared.util.ViewUtils;

public class TipRanksUrlFormer {
    /**
     * Zero until setToken runs, so a new instance always treats its token as expired and its first
     * buildUrl throws.
     */
    private long tokenTime = 0L;
    private String token;
    private String supportUrl;
    private String coverageUrl;
    private String analystUrl;
    private String apiUrl;
    private Handler handler;
    private HttpFetchTask request;
    /**
     * Shared by every caller in the process; replaced by setLinks and nulled by clearCache.
     */
    private static TipRanksUrlFormer instance;

    public enum LinkType {
        SUPPORT,
        COVERAGE,
        ANALYSIS
    }

    private TipRanksUrlFormer(String api, String support, String coverage, String analyst) {
        apiUrl = api;
        supportUrl = support;
        coverageUrl = coverage;
        analystUrl = analyst;
    }

    public String getApiUrl(){
        return apiUrl;
    }

    public void setToken(String token) {
        this.token = token;
        tokenTime = System.currentTimeMillis();
    }

    public static TipRanksUrlFormer getInstance() {
        return instance;
    }

    public static void setLinks(List<ContactLink> tipRanksLinks) {
        String api = null, support = null, coverage = null, analyst = null;
        // Names other than the four are ignored, and a later link with the same name overwrites an
        // earlier one.
        for (ContactLink link : tipRanksLinks) {
            String name = link.getName();
            switch (name) {
                case "api":
                    api = link.getTarget();
                    break;
                case "support":
                    support = link.getTarget();
                    break;
                case "coverage":
                    coverage = link.getTarget();
                    break;
                case "analyst":
                    analyst = link.getTarget();
                    break;
            }
        }
        // If any of the four is missing, the previous instance, or null, is kept; a replacement
        // starts with no token.
        if (api != null && support != null && coverage != null && analyst != null) {
            instance = new TipRanksUrlFormer(api, support, coverage, analyst);
        }
    }

    public static void clearCache() {
        instance = null;
    }

    /**
     * Drops the links of the previous session; they are requested again for the new one.
     */
    public static void reset() {
        clearCache();
    }

    public static void requestLinks(final Runnable callback) {
        SubscriptionListener l = new SubscriptionListener() {
            @Override
            public void onUpdate(Map<String, List<ContactLink>> response) {
                String str = null;
                if (!LogUtils.isEmptyMap(response)) {
                    str = response.toString();
                }
                // The link map is logged only in masked form.
                LogUtils.logMessage(StringUtils.concat("requestTipRanksLinks.OK: ", LogUtils.isNotEmpty(str) ? ViewUtils.maskSensitive(str) : str));
                // The callback runs after setLinks whether or not a new instance was created.
                TipRanksUrlFormer.setLinks(response.get("tipranks"));
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onError(String errorMessage) {
                // On failure the callback is not run.
                LogUtils.logVerbose("requestTipRanksLinks.failed: " + errorMessage);
            }
        };

        OcraHandler.getInstance().subscribe("tipranks", l);
    }


    public String buildUrl(LinkType type, String ticker) throws TokenNotValidException {
        if (isTokenExpired()) {
            throw new TokenNotValidException();
        }
        String url = "";
        String theme = ViewUtils.isLightTheme() ? "white" : "dark";
        String lang = SessionClient.getInstance().getLocaleLanguage().toLowerCase();
        switch (type) {
            case SUPPORT:
                // SUPPORT only appends the ticker and carries no token, yet a stale token still
                // makes the call throw first.
                url = supportUrl + ticker;
                break;
            case COVERAGE:
                url = coverageUrl + "?ticker=" + ticker + "&token=" + token + "&color=" + theme + "&client=android&lang=" + lang;
                break;
            case ANALYSIS:
                url = analystUrl + "?ticker=" + ticker + "&token=" + token + "&color=" + theme + "&client=android&lang=" + lang;
                break;
        }
        return url;
    }

    private boolean isTokenExpired() {
        // 30 * 60000 is 1,800,000 ms; a token set at time t is valid through t + 1,800,000 and
        // expired from the next millisecond.
        return System.currentTimeMillis() > tokenTime + 30 * 60000;
    }


    public static class Availability{
        public boolean supported;
        public boolean summary;
        public boolean detailed;

        Availability(boolean supported, boolean summary, boolean detailed){
            this.supported = supported;
            this.summary = summary;
            this.detailed = detailed;
        }
    }

    public abstract static class LinkRequest implements HttpFetchTask.HttpFetchListener {
        private String url;

        public LinkRequest(String api){
            this.url = api;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getMode() {
            return "GET";
        }

        @Override
        public String getUserAgent() {
            // the default user agent
            return null;
        }

        @Override
        public String getTag() {
            return "tipranks";
        }

        @Override
        public String getReferer() {
            return null;
        }

        @Override
        public int getTimeout() {
            // startRequest uses this 5000 ms as the delay before it cancels the task.
            return 5000;
        }

        @Override
        public void onComplete(int code, String response, String url) {
            // Any other code is logged, and onSuccess is not called.
            if (code == 200) {
                onSuccess(response);
            } else {
                LogUtils.logFailure("TipRanks request error: " + this.url + " code: " + code);
            }
        }

        public abstract void onSuccess(String response);
    }

    public void startRequest(final HttpFetchTask.HttpFetchListener listener) {

        if (handler == null) {
            // Created on the first call, a Handler built without arguments binds to the calling
            // thread's Looper, so that thread must have one.
            handler = new Handler();
        }

        // Each call replaces the stored request; a pending timeout from an earlier call leaves the
        // newer request alone.
        final HttpFetchTask task = new HttpFetchTask();
        request = task;
        // cancel the request if it is still running after the listener's timeout
        handler.postDelayed(new Runnable() {
            public void run() {
                if (request == task && !task.isCancelled()) {
                    task.cancel(true);
                    request = null;
                }
            }
        }, listener.getTimeout());

        // The task is started only after its timeout is posted.
        request.execute(listener);

        if (LogUtils.isRecording()) {
            LogUtils.logMessage("TipRanks request with URL:" + listener.getUrl());
        }
    }

    public Availability parseAvailability(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        // getBoolean throws JSONException when a key is missing or its value is not a boolean.
        return new Availability(json.getBoolean("isSupported"), json.getBoolean("hasSummary"), json.getBoolean("hasDetailed"));
    }

    public void resetUrls(){
        apiUrl = "http://";
        supportUrl = "http://";
        analystUrl = "http://";
        coverageUrl = "http://";
    }

    /**
     * An inner class, so each exception is tied to the TipRanksUrlFormer instance whose buildUrl
     * threw it.
     */
    public class TokenNotValidException extends Exception{
    }
}
