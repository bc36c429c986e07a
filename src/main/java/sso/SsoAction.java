package sso;

import app.LogUtils;
import app.StringUtils;
import app.StringVector;
import app.subscription.ContactLink;

import atws.shared.activity.login.LocaleManager;
import atws.shared.util.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressWarnings({"ConstantConditions"})
public class SsoAction implements Serializable {
    // This must be declared before the static instances below, because their constructors add to
    // it during class initialization; only the two- and three-argument constructors register, plus
    // the two instances added in the static block.
    private final static List<SsoAction> registry = new ArrayList<>();
    // This is the fixed name that contact links are matched on in applyLink; action may be
    // remapped, but this stays.
    private final String actionName;
    private final String service;
    private static final String URL_HTTP_REGEXP = "^(http|https)://.*$";
    private final boolean webAccess;

    private String action;
    private String url;
    private Map<String, String> extraParams;
    private boolean forceUrl;

    public static SsoAction accountManagement = new SsoAction("ACCT_MGMT_MAIN", "AM.LOGIN");
    public static SsoAction taMobileReadonly = new SsoAction("TA_MOBILE_READONLY", null);
    public static SsoAction taMarketData = new SsoAction("TA_MARKET_DATA", "AM.LOGIN");
    // Its action is ACCT_MGMT_MAIN under its own name, with web access on and no service.
    public static SsoAction pendingAccountComplete = new SsoAction("PEND_ACC_COMPLETE_IB_APP", "ACCT_MGMT_MAIN", null, true, null, false);
    public static SsoAction appComplete = new SsoAction("APP_COMPLETE", null, null, true, null, false);
    public static SsoAction ibKeyHelp = new SsoAction("IBKEY_HELP_TOOL", "IBKEY.UTL");
    public static SsoAction feedback = new SsoAction("FEEDBACK", null);

    static {
        // These two use the six-argument constructor, which does not register, so they are added
        // here to be covered by remapAll.
        registry.add(pendingAccountComplete);
        registry.add(appComplete);
    }

    public String getAction() {
        return action;
    }

    public String getService() {
        return service;
    }

    public boolean getWebAccess() {
        return webAccess;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public String getUrl() {
        return url;
    }

    protected boolean getForceUrl() {
        return forceUrl;
    }

    public SsoAction(String actionName, String service) {
        this(actionName, service, false);
    }

    public SsoAction(String actionName, String service, boolean forceUrl) {
        // The action starts equal to the name, with web access on and no extra parameters.
        this(actionName, actionName, service, true, null, forceUrl);
        registry.add(this);
    }

    // Instances made here, including every parsed action, are not registered, so remapAll leaves
    // them untouched.
    public SsoAction(String actionName, String service, boolean webAccess, Map<String, String> extraParams) {
        this(actionName, actionName, service, webAccess, extraParams, false);
    }

    public SsoAction(String actionName, String action, String service, boolean webAccess, Map<String, String> extraParams, boolean forceUrl) {
        this.actionName = actionName;
        this.action = action;
        this.service = service;
        this.webAccess = webAccess;
        this.extraParams = extraParams;
        this.forceUrl = forceUrl;
    }

    @SuppressWarnings({"ReuseOfLocalVariable"})
    public static SsoAction parse(String text) {
        Map<String, String> params = toParamMap(text);
        if (params == null) {
            return null;

        }

        String action = params.get("action");
        String service = params.get("service");
        if (service == null || action == null) {
            if (action == null) {
                LogUtils.logFailure("SSO parameter 'action' is missing in '" + text + "'");
            } else {
                LogUtils.logFailure("SSO parameter 'service' is missing in '" + text + "'");
            }
            return null;
        }

        // An absent or empty value means true; any other value is true only when it is exactly
        // "true", so "TRUE" or "yes" give false.
        String webAccessString = params.get("webaccess");

        params.remove("action");
        params.remove("service");
        params.remove("webaccess");

        return new SsoAction(action, service, LogUtils.isNotEmpty(webAccessString) ? Boolean.TRUE.toString().equals(webAccessString) : true, params);

    }

    private static Map<String, String> toParamMap(String text) {
        Map<String, String> params = new HashMap<>();
        if (isSsoUrl(text)) {
            // The prefix check ignores case, and every casing of the prefix has the same length,
            // so substring strips it either way.
            parseParams(text, params, text.substring("sso://".length()));
        }

        return params;
    }

    private static void parseParams(String source, Map<String, String> params, String query) {
        // "action=IBKEY_HELP_TOOL&service=IBKEY.UTL"
        String str = String.valueOf(query.replace('?', '&'));
        StringVector sv = StringUtils.splitToStrings(str, "&");
        for (int i = 0; i < sv.size(); i++) {
            StringVector str2 = StringUtils.splitToStrings(sv.getString(i), "=");
            // A piece that does not split into exactly two parts, such as a bare flag, is logged
            // and skipped; a repeated key keeps its last value.
            if (str2.size() == 2) {
                params.put((String) str2.get(0), (String) str2.get(1));
            } else {
                LogUtils.logFailure("Encountered problem parsing SSO URL: " + ViewUtils.toLogText(source));
            }
        }
    }

    /** A link the SSO authenticator takes over instead of the web view. */
    public static boolean isSsoLink(String url) {
        // isSsoUrl dereferences its argument, so this is the form that accepts null.
        return url != null && isSsoUrl(url);
    }

    public static boolean isSsoUrl(String url) {
        return url.toLowerCase().startsWith("sso://");
    }

    private static boolean isHttpUrl(String url) {
        return LogUtils.isNotEmpty(url) && url.matches(URL_HTTP_REGEXP);
    }

    public boolean hasActionOrUrl() {
        return LogUtils.isNotEmpty(action) || LogUtils.isNotEmpty(url);
    }

    public boolean isIbKeyHelp() {
        // This compares against ibKeyHelp's current action, which remapAll may have changed; a
        // null action gives false.
        return ibKeyHelp.getAction().equals(action);
    }

    @Override
    public String toString() {
        return "SsoAction:" + actionName + ":"
                + (LogUtils.isNotEmpty(action) ? (action + ";") : "NO action;")
                + (LogUtils.isNotEmpty(service) ? (service + ";") : "")
                + (LogUtils.isNotEmpty(url) ? ("URL=" + url + ";") : "")
                ;
    }

    // Only the first link whose name equals actionName is applied; the loop breaks after it.
    private void applyLink(List<ContactLink> contactLinks) {
        for (int i = 0; i < contactLinks.size(); i++) {
            ContactLink link = contactLinks.get(i);
            String name = link.getName();
            if (!actionName.equals(name)) {
                continue;
            }

            String target = link.getTarget();
            Map<String, String> newParams = new HashMap<>();
            if (target.startsWith("sso://")) {
                newParams = toParamMap(target);
            } else {
                parseParams(target, newParams, target);
            }

            String newAction = newParams.get("action");
            if (newAction != null) {
                action = newAction;
                newParams.remove("action");
                LogUtils.logMessage(ViewUtils.toLogText(String.format("sso link '%s' action remapped to '%s'", actionName, newAction)));
            }

            if (!newParams.isEmpty()) {
                if (extraParams == null) {
                    extraParams = new HashMap<>();
                }

                // New values overwrite existing extraParams with the same key, and other keys are
                // kept.
                for (Iterator<String> iter = newParams.keySet().iterator(); iter.hasNext(); ) {
                    String key = iter.next();
                    String value = newParams.get(key);
                    extraParams.put(key, value);
                }
                LogUtils.logMessage(ViewUtils.toLogText(String.format("sso link '%s' extraParams added: '%s'", actionName, newParams)));
            }

            if (getForceUrl()) {
                this.url = target;
                if (LogUtils.isRecording()) {
                    LogUtils.logMessage(ViewUtils.toLogText(String.format("sso link: action '%s' was updated to use url=%s.", actionName, this.url)));
                }
            } else {
                if (isHttpUrl(target)) {
                    this.url = target;
                    if (LogUtils.isRecording()) {
                        LogUtils.logMessage(ViewUtils.toLogText(String.format("sso link: action '%s' was updated to use (http|https) url=%s.", actionName, this.url)));
                    }
                }
            }
            break;
        }
    }

    // Each entry becomes &key=value with a leading '&', in HashMap iteration order and with values
    // appended as stored; e.g. {x=1} gives "&x=1", and a null or empty map gives an empty string.
    public String buildExtraQuery() {
        String ret = "";
        if (extraParams != null && !extraParams.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            for (Iterator<String> iter = extraParams.keySet().iterator(); iter.hasNext(); ) {
                String key = iter.next();
                sb.append("&").append(key).append("=").append(extraParams.get(key));
            }
            ret = sb.toString();
        }
        return ret;
    }

    public String buildUrl(String extraParams) {
        final StringBuilder sb = new StringBuilder();
        sb.append("sso://");
        sb.append("action").append("=").append(action).append("&");
        sb.append("service").append("=").append(service).append("&");
        sb.append("webaccess").append("=").append(webAccess);
        if (LogUtils.isNotEmpty(extraParams)) {
            sb.append("&").append(extraParams);
        }
        return sb.toString();
    }

    public static void remapAll(List<ContactLink> links) {
        // The links are applied to each registered instance in registration order, changing the
        // shared static actions in place.
        for (Iterator<SsoAction> iterator = registry.iterator(); iterator.hasNext(); ) {
            iterator.next().applyLink(links);
        }
    }

    /**
     * Parses the semicolon delimited list of serviceIDs given as input and returns a map, mapping "serviceID[n]" to the service ID.
     *
     * @param serviceIDs a semicolon delimited list of serviceIDs as a single string.
     * @return map
     */
    public static Map<String, String> parseServiceIds(String serviceIDs) {
        Map<String, String> params = new HashMap<>();
        int n = 0;
        // Numbering starts at 1 and StringTokenizer skips empty tokens, so a;;b gives serviceID1=a
        // and serviceID2=b.
        for (StringTokenizer st = new StringTokenizer(serviceIDs, ";"); st.hasMoreTokens(); ) {
            String token = st.nextToken();
            ++n;
            params.put("serviceID" + n, token);
        }
        return params;
    }

    /**
     * Adds client parameters to the parameters to be sent to the SSO Server.
     */
    public void addClientParams() {
        if (extraParams == null) {
            extraParams = new HashMap<>();
        }

        final String IB_THM_DARK = "dark";
        final String IB_THM_LIGHT = "light";
        final String theme = ViewUtils.isLightTheme() ? IB_THM_LIGHT : IB_THM_DARK;

        // These puts overwrite any earlier values for the same keys, so repeated calls leave a
        // single set of client parameters.
        extraParams.put("lang", LocaleManager.getLanguageCode());

        extraParams.put("IB_THEME", theme);
        extraParams.put("IB_PLATFORM", "android");

        extraParams.put("referrer", "tws-android");
    }

    public static boolean isValidAction(SsoAction action) {
        // A null action, or one whose action string LogUtils.isSame matches with feedback's, is
        // not valid.
        return action != null && !LogUtils.isSame(feedback.getAction(), action.getAction());
    }
}
