/*
 * Holds one login session: the credentials, last activity time, connection product type, farm name
 * and the connected, compete and simulated flags. The copy constructor and copyWithTokens produce
 * independent session objects, so changing one session's flags leaves its copy unchanged. connect,
 * disconnect and touch change state in place, and toString builds a one-line log description.
 */
package app.session2;

import app.LogUtils;
import app.StringUtils;
import app.login.UserCredentials;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.ProductType;

public class UserSession {
    private UserCredentials user;
    private long lastActivity;
    private boolean compete;
    private ProductType connection;
    private boolean connected = false;
    private String farm;
    private boolean simulated;

    /**
     * Copies every field, including farm and connected, which the other constructors do not set
     * from their arguments.
     */
    public UserSession (UserSession session) {
        this.user = session.user;
        this.lastActivity = session.lastActivity;
        this.compete = session.compete;
        this.connection = session.connection;
        this.farm = session.farm;
        this.connected = session.connected;
        this.simulated = session.simulated;
    }

    /**
     * connected starts true only when the credentials are the UserCredentials.EMPTY instance,
     * compared by identity, and withStatus is set; farm starts null.
     */
    public UserSession(UserCredentials user, long lastActivity, boolean compete, ProductType connection, boolean withStatus, boolean simulated) {
        this.user = user;
        this.lastActivity = lastActivity;
        this.compete = compete;
        this.connection = connection;
        this.connected = user == UserCredentials.EMPTY && withStatus;
        this.simulated = simulated;
    }

    /**
     * Uses the current time as the last activity time.
     */
    public UserSession (UserCredentials credentials, boolean compete, ProductType connection, boolean withStatus, boolean simulated) {
        this(credentials, System.currentTimeMillis(), compete, connection, withStatus, simulated);
    }

    public UserCredentials getUser() {
            return user;
        }

    public long getLastActivity() {
            return lastActivity;
        }

    public boolean isCompete() {
            return compete;
        }

    public boolean isConnected() {
            return connected;
        }

    public ProductType getConnection() {
            return connection;
        }

    public String getFarm() {
            return farm;
        }

    public boolean isSimulated () {
            return simulated;
        }

    public void setFarm(String farm) {
        this.farm = farm;
    }

    public void setCompete(boolean compete) {
        this.compete = compete;
    }

    /**
     * The copy keeps every session field but gets new credentials with the same login and
     * logged-in flag, the given token list and null in the second credential argument. The
     * original session's credentials are not changed.
     */
    public UserSession copyWithTokens(LoadedTokenDataList tokenDataList){
        UserSession newSession = new UserSession(this);
        newSession.user =  new UserCredentials(this.user.getLogin(), null, tokenDataList, user.isLoggedIn());
        LogUtils.logValue("localSwitchToTokens:" + newSession , true);
        return newSession;
    }


    /**
     * Connecting always clears the compete flag; disconnect leaves compete as it is.
     */
    public void connect() {
            this.connected = true;
            this.compete = false;
        }

    public void disconnect() {
            this.connected = false;
        }

    public void touch() {
            this.lastActivity = System.currentTimeMillis();
        }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder(LogUtils.isNotEmpty(farm) ? "farm=" + farm + ";" : "");
        sb.append("user[trading mode=").append(user.isLoggedIn() ? "PAPER;" : "LIVE;")
                .append(StringUtils.obfuscate(user.getLogin()));
        sb.append(user.isConnected() ? " paperUser=" + StringUtils.obfuscate(user.getLogin()) + "(simulated trading)" : "");
        sb.append(LogUtils.isNotEmpty(user.getUserNameFromAlias()) ? " user name from alias=" + StringUtils.obfuscate(user.getUserNameFromAlias()) : "");
        sb.append(" id=").append(lastActivity).append(" type=").append(connection).append(" token=").append(user.getAuthenticator());
        sb.append(connected ? " connected" : "");
        sb.append(compete ? " compete" : "").append("]");
        return sb.toString();
    }
}
