/*
 * Runs a single sign-on exchange on a background thread and then opens the returned web page or
 * shows an error dialog. runSsoAction rejects read-only logins and otherwise hands the action to
 * one shared SsoTask. When the base progress state calls onFinish2, the task posts a message to a
 * lazily created HandlerThread, whose handler calls authenticateAccountManagement. That method
 * checks connectivity, login and the selected account, then sendSsoRequest posts form parameters,
 * parses the XML reply with SsoResponseHandler and, if a Challenge arrives, answers it in a second
 * POST with a SHA-1 hash of challenge and session token. showResult reports on the UI thread only
 * while the binder's current state is still that unfinished task for the same action.
 */
package atws.shared.sso;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import app.DeviceIdentity;
import app.LogUtils;
import app.NamedValue;

import atws.shared.AppResources;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app2.AppHost;
import atws.shared.app2.ComponentLocator;
import atws.shared.dialog.DetailedErrorDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import com.connection.auth2.AuthUtils;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.XyzSessionToken;
import com.connection.util.BigBytes;

import app.allocation.Account;
import app.login.UserCredentials;
import app.session2.UserSession;
import pricing.TradingControl;
import sso.SsoAction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * The client-side part of Single Sign-On feature. Provides access to account management via secured web pages
 */
public class SsoAuthenticator {

    /**
     * The same id is passed to showDialog in showResult and to createErrorDialog, so the
     * activity's dialog creation matches the request to show it.
     */
    private static final int DIALOG_ID_ACCOUNT_MANAGEMENT_ERROR = 48;

    /**
     * Kept static so the UI runnable in showResult can cancel the toast that the worker posted
     * before sending the request.
     */
    private static Toast toast;
    /**
     * Written on the UI thread by showResult just before the error dialog is requested, and read
     * by createErrorDialog when the dialog is built.
     */
    private static NamedValue lastError;

    /**
     * Either schedules <code>action</code> to execute within the SsoTask worker
     * or skips it when the login is read-only.
     */
    public static boolean runSsoAction(final SsoAction action, final boolean reportErrors) {
        final boolean retVal;
        // Read-only logins never start the task, and false tells the caller that nothing was
        // scheduled.
        if (TradingControl.getInstance().getReadOnlyState().isReadOnly()) {
            LogUtils.logValue("SSO action omitted due to read-only login! " + action, true);
            retVal = false;
        } else {
            // obtain reuses one shared instance, so a new action overwrites the action and
            // reportErrors of any earlier one.
            SsoTask.obtain(action, reportErrors).start();
            retVal = true;
        }
        return retVal;
    }

    /**
     * The state of the activity that communicates with the server for SSO auth
     */
    public static class SsoTask extends StatefulActivityBinder.ProgressState {

        /**
         * required Action
         */
        private SsoAction action;

        /**
         * to report errors
         */
        private boolean reportErrors;

        /**
         * is done state
         */
        private boolean done;

        /**
         * one instance of the state
         */
        private static SsoTask instance;

        /**
         * isPendingResumable reads this flag to drop results that arrive after the task was
         * cancelled.
         */
        boolean isDone() {
            return done;
        }

        /**
         * Constructor
         */
        public SsoTask(final StatefulActivityBinder binder, final SsoAction action, final boolean reportErrors) {
            // The qualified superclass call is required because ProgressState is an inner class of
            // StatefulActivityBinder and needs an enclosing binder.
            binder.super(true);
            setCancelAction(new Runnable() {
                @Override
                public void run() {
                    // Marking the task done on cancel makes isPendingResumable reject the worker's
                    // later result, so no page or dialog appears after cancelling.
                    done = true;
                    binder.setRow(SsoTask.this);
                }
            });
            this.action = action;
            this.reportErrors = reportErrors;
        }

        /**
         * Initialize
         */
        private void reset(final StatefulActivityBinder binder, final SsoAction action, final boolean reportErrors) {
            this.action = action;
            this.reportErrors = reportErrors;
            // Clears a done flag left over from an earlier cancel, so the reused instance can
            // deliver results again.
            done = false;
            binder.setRow(SsoTask.this);
        }

        /**
         * Handles logic for executing single sign-on process
         */
        private Handler handler;

        /**
         * The worker handler is created on the first finish and then kept, so a single background
         * thread serves every later action of this instance.
         */
        @Override
        protected void onFinish2() {
            if (handler == null) {
                createWorkerHandler();
            }

            // Any message still queued is removed first, leaving at most one pending
            // authentication. The message carries no data: the worker reads the action and
            // reportErrors fields when it runs, so a reset before then changes what is sent.
            handler.removeCallbacksAndMessages(null);
            handler.sendMessage(Message.obtain());
        }

        /**
         * Returns the single task instance, re-initialized with the given action
         */
        static SsoTask obtain(final SsoAction action, final boolean reportErrors) {
            // The binder is fetched on every call, so a reused instance is re-registered with
            // whichever binder the host currently returns.
            final StatefulActivityBinder binder = (StatefulActivityBinder) ComponentLocator.getAppHost().getActivityBinder();
            if (instance == null) {
                instance = new SsoTask(binder, action, reportErrors);
            } else {
                instance.reset(binder, action, reportErrors);
            }
            return instance;
        }

        /**
         * Create background thread for handling SSO logic
         */
        private void createWorkerHandler() {
            final HandlerThread ssoThread = new HandlerThread("AssoAuthenticatorWorker");
            ssoThread.start();

            handler = new Handler(ssoThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Runs on the worker thread, so the network calls below stay off the UI
                    // thread.
                    authenticateAccountManagement(action, reportErrors);
                }
            };
        }
    }

    /**
     * Performs Single Sign-on protocol
     */
    private static void authenticateAccountManagement(final SsoAction ssoAction, final boolean reportErrors) {

        final AppHost appHost = ComponentLocator.getAppHost();
        final TradingControl tc = TradingControl.getInstance();
        final boolean haveCoverage = DeviceIdentity.getInstance().isNetworkConnected();
        final boolean isLoggedIn = tc.isLoggedIn();
        final Account baseSsoAccount = tc.getSelectedAccount();

        // A missing precondition skips the network call and passes an ERROR entry to showResult,
        // so the user still sees the failure dialog.
        if (!haveCoverage || !isLoggedIn || baseSsoAccount == null) {
            LogUtils.logValue("AssoAuthenticator error: haveCoverage=" + haveCoverage + ", isLoggedIn=" + isLoggedIn + ", baseSsoAccount=" + baseSsoAccount, true);
            final Properties res = new Properties();
            res.put("ERROR", ResourceLookup.getString(AppResources.StringRes.ACCOUNT_MANAGEMENT_ACCESS_FAILED));
            showResult(res, ssoAction, reportErrors);
        } else {
            final String baseUrl = appHost.getSsoBaseUrl();
            // A null or empty base URL means account management is not offered, which is reported
            // with its own message.
            if (!LogUtils.isNotEmpty(baseUrl)) {
                LogUtils.logValue("AssoAuthenticator error: ssoBaseUrl is null", true);
                final Properties res = new Properties();
                res.put("ERROR", ResourceLookup.getString(AppResources.StringRes.ACCOUNT_MANAGEMENT_NOT_AVAILABLE));
                showResult(res, ssoAction, reportErrors);
            } else {
                if (SsoAction.isValidAction(ssoAction)) {
                    // The toast is created on the main thread through BaseTwsPlatform.post because
                    // this method runs on the worker thread.
                    BaseTwsPlatform.post(new Runnable() {
                        @Override
                        public void run() {
                            final Context ctx = ComponentLocator.getAppSettings().getContext();
                            toast = Toast.makeText(ctx, AppResources.StringRes.LAUNCHING_ACCOUNT_MANAGEMENT, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }

                final String hardwareInfo = DeviceIdentity.getInstance().getCompositeId();
                final UserSession userSession = ComponentLocator.getAppHost().getUserSession();
                final UserCredentials user = userSession != null ? userSession.getUser() : null;
                final XyzSessionToken secret = AuthenticationHandler.getCurrentSecret();
                // Both the user and the current session secret are needed, since the secret feeds
                // the challenge hash; the login is normalized and lower-cased before it is sent as
                // user_name.
                if (user != null && secret != null) {
                    String login = LogUtils.normalize(user.getActiveLogin()).toLowerCase();
                    showResult(sendSsoRequest(login, secret, baseSsoAccount.getAlias(), ssoAction, hardwareInfo), ssoAction, reportErrors);
                } else {
                    LogUtils.logValue("AssoAuthenticator error: " + (user == null ? "UserCredentials is undefined" : "Session-token is undefined"), true);
                    final Properties res = new Properties();
                    res.put("ERROR", res);
                    showResult(res, ssoAction, reportErrors);
                }
            }
        }
    }

    /**
     * Sends a request to SSO web-service and returns received result as <code>Properties</code>.
     * In case if an error occurred during SSO execution, the <code>Properties</code> object will
     * contain "ERROR" key.
     */
    private static Properties sendSsoRequest(final String userName, final XyzSessionToken sToken,
                                             final String acctId, final SsoAction ssoAction, final String hInfo) {
        Properties response;

        try {
            final URL url = new URL(ComponentLocator.getAppHost().getSsoBaseUrl());
            final BigBytes st = sToken.getTokenValue();

            final StringBuilder urlMsg = new StringBuilder();
            urlMsg.append("SSO at ");
            urlMsg.append(url.toString());
            // Hardware info appears in the log line only when it is non-empty.
            urlMsg.append(LogUtils.isNotEmpty(hInfo) ? " hardware_info=" + hInfo : "");

            LogUtils.logValue(urlMsg.toString(), true);

            final Map<String, String> q = buildSsoParams(userName, acctId, ssoAction, hInfo);

            // A read-only token is accepted only for the IbKeyHelp action and is then marked with
            // stoken_type; any other action throws, and the general catch below turns that into an
            // ERROR entry.
            if (sToken.getTokenType().isReadOnly()) {
                if (!ssoAction.isIbKeyHelp()) {
                    throw new Exception("Attempt to use SSO action in Read-Only mode! TokenType=" + sToken.getTokenType() + " Action:" + ssoAction);
                }
                q.put("stoken_type", "PST");
            }

            // Add response param for the second step below if needed

            final String reqStr = toQueryString(q);
            LogUtils.logValue("SSO Params: " + ViewUtils.sanitizeForLog(reqStr), TradingControl.isLoginPending());
            HttpURLConnection conn = createConnection(url);
            // First POST; if no challenge comes back, its parsed reply, holding URL or ERROR, is
            // the final result.
            String respStr = postRequest(conn, reqStr);

            // A non-200 status becomes an ERROR of message and code, such as "Not Found 404".
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                response = parseSsoResponse(respStr);
                final String challenge = response.getProperty("Challenge");

                if (challenge != null) {
                    // The challenge attribute is read as a base-16 number.
                    final BigBytes challengeBi = new BigBytes(challenge, 16);
                    final String response3 = computeHash(challengeBi, st);
                    // The response is added to the same map, so the second POST repeats every
                    // first-step parameter plus response.
                    q.put("response", response3);
                    final String reqStr3 = toQueryString(q);
                    // A fresh connection is needed because postRequest disconnects the one it
                    // used.
                    conn = createConnection(url);
                    final String respStr3 = postRequest(conn, reqStr3);

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        response = parseSsoResponse(respStr3);
                        // A reply without a URL is only logged here; showResult then shows either
                        // its ERROR text or the missing-URL message.
                        if (response.getProperty("URL") == null) {
                            LogUtils.logFailure("Auth Error! Ch,Resp: " + challenge + "," + respStr3);
                        }
                    } else {
                        response = new Properties();
                        response.setProperty("ERROR", conn.getResponseMessage() + " " + conn.getResponseCode());
                    }
                }
            } else {
                response = new Properties();
                response.setProperty("ERROR", conn.getResponseMessage() + " " + conn.getResponseCode());
            }
        } catch (final SAXParseException e) {
            response = new Properties();
            response.put("ERROR", "invalid SSO response: " + e.getMessage());
        } catch (final Exception e) {
            LogUtils.logError("getSsoResult error: " + e, e);
            response = new Properties();
            response.put("ERROR", e.toString());
        }

        // All failure paths above converge here, so each ERROR is logged once.
        if (response.containsKey("ERROR")) {
            LogUtils.logFailure("URL connection Error: " + response.getProperty("ERROR"));
        }

        return response;
    }

    /**
     * Create http connection
     */
    private static HttpURLConnection createConnection(final URL url) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Enabling output makes HttpURLConnection send the query string as a POST body.
        conn.setDoOutput(true);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.5) Gecko/20091102 Firefox/3.5.5");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        return conn;
    }

    /**
     * Performs web-request
     */
    private static String postRequest(final HttpURLConnection conn, final String reqStr) throws IOException {
        String respStr;
        BufferedWriter wr = null;
        BufferedReader rd = null;
        final StringBuilder builder = new StringBuilder();

        try {
            // The body is written and flushed before getInputStream is called; HttpURLConnection
            // throws IOException there for HTTP error statuses, and the caller's catch turns that
            // into ERROR.
            wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            wr.write(reqStr);
            wr.flush();

            rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            while (true) {
                String line = rd.readLine();
                if (line == null) {
                    break;
                }
                // readLine drops the line breaks, so the reply is joined into a single line before
                // it is parsed.
                builder.append(line);
            }
            respStr = builder.toString();
        } finally {
            // The finally block closes both streams and disconnects even when writing or reading
            // fails, so no connection outlives the call.
            if (wr != null) {
                wr.close();
            }

            if (rd != null) {
                rd.close();
            }
            conn.disconnect();
        }

        return respStr;
    }

    /**
     * Build SSO parameters
     */
    private static Map<String, String> buildSsoParams(final String userName, final String acctId,
                                                      final SsoAction ssoAction, final String hInfo) {
        // A HashMap is used, so the order of parameters in the query string is not fixed.
        final Map<String, String> q = new HashMap<String, String>();
        q.put("user_name", userName);

        if (LogUtils.isNotEmpty(hInfo)) {
            q.put("hardware_info", hInfo);
        }

        // prod_user is sent only when LogUtils.equalsIgnoreEmpty does not find it equal to the
        // login name.
        if (!LogUtils.equalsIgnoreEmpty(userName, ComponentLocator.getAppHost().getProdUser())) {
            q.put("prod_user", ComponentLocator.getAppHost().getProdUser());
        }

        q.put("ACCESS_TYPE", "WEB");
        q.put("acct_id", acctId);
        if (LogUtils.isNotEmpty(ssoAction.getService())) {
            q.put("service", ssoAction.getService());
        }
        q.put("action", ssoAction.getAction());
        q.put("client_app", "EXAMPLEMOBILE_840.a-54");

        // Extra parameters are applied last, so a key such as action supplied here overrides the
        // value set above.
        final Map<String, String> extraParams = ssoAction.getExtraParams();
        if (extraParams != null && !extraParams.isEmpty()) {
            for (String s : extraParams.keySet()) {
                q.put(s, extraParams.get(s));
            }
        }

        return q;
    }

    /**
     * Generates the URL-encoded query string, parameters separated by '&'.
     */
    private static String toQueryString(final Map<String, String> params) throws UnsupportedEncodingException {
        final StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (final String key : params.keySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append("&");
            }
            // Keys and values are UTF-8 URL-encoded, so a space becomes "+" and "&" becomes "%26":
            // {a="1 b", c="x&y"} gives "a=1+b&c=x%26y", with the pairs in map order.
            sb.append(URLEncoder.encode(key, "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(params.get(key), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Parses the server response and extracts information from it.
     */
    private static Properties parseSsoResponse(final String strResponse) throws IOException,
            ParserConfigurationException, SAXException {

        // A new factory and reader are created on every call, so parsing keeps no state between
        // the two steps of the exchange.
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        // the handler matches the elements' local names, which a parser gives only when namespace-aware
        factory.setNamespaceAware(true);
        final XMLReader reader = factory.newSAXParser().getXMLReader();
        final SsoResponseHandler handler = new SsoResponseHandler();
        reader.setContentHandler(handler);
        // external entities referenced by the response are never loaded
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(final String publicId, final String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        StringReader stringReader = null;

        try {
            stringReader = new StringReader(strResponse);
            reader.parse(new InputSource(stringReader));
        } finally {
            if (stringReader != null) {
                stringReader.close();
            }
        }

        // The result holds whatever the handler collected from every element it saw, including any
        // ERROR.
        return handler.getResult();
    }

    /**
     * Computes the SHA-1 digest for the response part of the challenge-response protocol.
     */
    private static String computeHash(final BigBytes challengeBi, final BigBytes sToken) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
            // The challenge is hashed first and the token second, each passed through
            // AuthUtils.stripLeadingZeros; swapping them would produce a different digest.
            digest.update(AuthUtils.stripLeadingZeros(challengeBi.toByteArray()));
            digest.update(AuthUtils.stripLeadingZeros(sToken.toByteArray()));
            // The 20-byte digest is returned as a base-16 string built through BigBytes.
            return new BigBytes(1, digest.digest()).toString(16);
        } catch (final NoSuchAlgorithmException e) {
            LogUtils.logException(e);
            // Returns null when the platform has no SHA-1 implementation.
            return null;
        }
    }

    /**
     * Reports warning/error or displays the url in a separate activity.
     */
    private static void showResult(final Properties result, final SsoAction action, final boolean reportErrors) {
        // Results for a cancelled task or for a different action than the current state's are
        // dropped without any message.
        if (isPendingResumable(action)) {
            final Activity containerActivity = ComponentLocator.getCurrentActivityInstance();
            if (containerActivity != null) {
                final String error = result.getProperty("ERROR");
                final String url = result.getProperty("URL");
                // With no ERROR entry, for example a reply lacking both URL and ERROR, the
                // missing-URL text is used instead.
                final String errorStr = LogUtils.isNotEmpty(error) ? error : ResourceLookup.getString(AppResources.StringRes.MISSING_URL);
                containerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (toast != null) {
                            toast.cancel();
                        }

                        // Success requires no ERROR entry and a URL; otherwise the failure branch
                        // runs.
                        if (error == null && url != null) {
                            final String query = (action != null) ? action.buildExtraQuery() : "";
                            // The action's extra query is appended with "&", so URL U with query
                            // "a=b" opens as "U&a=b", and an empty query leaves U unchanged.
                            final String openUrl = (LogUtils.isNotEmpty(query)) ? url + "&" + query : url;
                            LogUtils.logValue("Account management auth done. openUrl: " + openUrl, true);
                            ComponentLocator.getAppHost().openUrl(openUrl, reportErrors, action);
                        } else {
                            LogUtils.logFailure("Failed to access to account management:" + errorStr);
                            // lastError is set before showDialog so that createErrorDialog finds
                            // this message when the dialog is built.
                            lastError = new NamedValue(ResourceLookup.getString(AppResources.StringRes.ACCOUNT_MANAGEMENT_ACCESS_FAILED), errorStr);
                            // An IbKeyHelp failure resets the binder's dialog helper instead of
                            // showing the error dialog.
                            if (SsoAction.ibKeyHelp == action) {
                                ((StatefulActivityBinder) ComponentLocator.getAppHost().getActivityBinder()).resetDialogHelper();
                            } else {
                                containerActivity.showDialog(DIALOG_ID_ACCOUNT_MANAGEMENT_ERROR);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Check is current pending operation same as action
     */
    private static boolean isPendingResumable(final SsoAction action) {
        final StatefulActivityBinder activityBinder = (StatefulActivityBinder) ComponentLocator.getAppHost().getActivityBinder();
        final StatefulActivityBinder.BaseState stateRow = activityBinder.getCurrentState();
        if (stateRow instanceof SsoTask) {
            SsoTask ssoTask = (SsoTask) stateRow;
            // The action is compared by reference, and a match re-registers the task with the
            // binder so it stays the current state.
            if (!ssoTask.isDone() && ssoTask.action == action) {
                activityBinder.setRow(ssoTask);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates dialog for SSO failure
     */
    public static DetailedErrorDialog createErrorDialog(final Activity activity) {
        return ViewUtils.createDetailedErrorDialog(activity, DIALOG_ID_ACCOUNT_MANAGEMENT_ERROR, lastError);
    }

    /**
     * Handle Link event from the bulletin screen
     */
    public static void handleSsoLink(final Context cx, final String url) {

        final AppHost appHost = ComponentLocator.getAppHost();
        // A URL that SsoAction.parse does not recognise is opened as a plain link, and failures to
        // open it show a short toast.
        final SsoAction action = SsoAction.parse(url);
        if (action != null) {
            LogUtils.logMessage("handled SSO Link '" + url + "'");
            runSsoAction(action, true);
        } else {
            try {
                appHost.openUrl(url, true);
            } catch (Exception e) {
                Toast.makeText(cx, AppResources.StringRes.LOADING_FAILED, Toast.LENGTH_SHORT).show();
                LogUtils.logFailure("Bulletins: failed to open Link'" + url + "'");
            }
        }
    }

    /**
     * Suites to handle normal business as well as SSO procedure
     */
    public static void completeApplication() {
        // appComplete is preferred when it has an action or a URL; a URL is opened directly
        // without any SSO request, and otherwise its action is run.
        if (SsoAction.appComplete.hasActionOrUrl()) {

            if (LogUtils.isRecording()) {
                LogUtils.logMessage(String.format("AssoAuthenticator: using %s to 'Complete Application'", SsoAction.appComplete));
            }

            if (LogUtils.isNotEmpty(SsoAction.appComplete.getUrl())) {
                ComponentLocator.getAppHost().openUrl(SsoAction.appComplete.getUrl(), false);
            } else {
                SsoAuthenticator.runSsoAction(SsoAction.appComplete, true);
            }
        } else {
            if (LogUtils.isRecording()) {
                LogUtils.logMessage(String.format("AssoAuthenticator: using %s to 'Complete Application'", SsoAction.pendingAccountComplete));
            }
            // Without appComplete data, the pending-account completion action is run instead.
            SsoAuthenticator.runSsoAction(SsoAction.pendingAccountComplete, true);
        }

    }
}
