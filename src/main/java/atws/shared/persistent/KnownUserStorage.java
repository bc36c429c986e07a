/*
 * Keeps a list of known users in encrypted persistent storage, each user being a list of login
 * names. Saving turns a user into its list of logins, and loading builds a user back from that
 * list. Adding a user merges it into the first stored user that shares any login, so one person
 * seen under several logins stays a single entry.
 */
package atws.shared.persistent;

import app.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Persistent storage of known users, each with all of its logins
 */
public class KnownUserStorage extends EncryptedPersistentStorage<KnownUserStorage.KnownUser> {

    @Override
    protected List<String> toFields(KnownUser object) {
        return toLoginList(object);
    }

    @Override
    protected KnownUser fromFields(List<String> splittedItem) {
        return createUser(splittedItem);
    }

    @Override
    protected String getStorageName() {
        return "Known Users";
    }

    public void add(KnownUser newUser) {
        // Example: with [a, b] stored, adding [b, c] finds the stored user through b and leaves it
        // as [a, b, c], while adding [d] appends a new entry. A new user that matches two stored
        // users is merged only into the first one found.
        KnownUser existentUser = findMatch(newUser);
        if (existentUser == null) {
            getItems().add(newUser);
        } else {
            existentUser.mergeFrom(newUser);
        }
    }

    public KnownUser findMatch(KnownUser otherUser) {
        List<KnownUser> users = getItems();
        // The outer loop runs over the new user's logins, so the match is for its earliest login
        // that any stored user holds.
        for (String otherLogin : otherUser.getLogins()) {
            for (KnownUser user : users) {
                if (user.containsLogin(otherLogin)) {
                    return user;
                }
            }
        }
        return null;
    }

    protected List<String> toLoginList(KnownUser knownUser) {
        // Copies, so the list written out is separate from the user's live list.
        return new ArrayList<String>(knownUser.getLogins());
    }

    protected KnownUser createUser(List<String> logins) {
        return new KnownUser(logins);
    }

    public static class KnownUser {
        private final List<String> logins = new ArrayList<String>();

        /**
         * Unlike the list constructor, this adds the name without the empty or duplicate check.
         */
        public KnownUser(String username) {
            logins.add(username);
        }

        public KnownUser(List<String> usernames) {
            for (String login : usernames) {
                addLogin(login);
            }
        }

        /**
         * Returns the live list, not a copy.
         */
        Collection<String> getLogins() {
            return logins;
        }

        boolean containsLogin(String login) {
            // Logins that fail isNotEmpty never match, so they cannot link two users.
            return LogUtils.isNotEmpty(login) && logins.contains(login);
        }

        public void addLogin(String login) {
            if (LogUtils.isNotEmpty(login) && !logins.contains(login)) {
                logins.add(login);
            }
        }

        private void mergeFrom(KnownUser tu2) {
            for (String login : tu2.getLogins()) {
                addLogin(login);
            }
        }

        @Override
        public String toString() {
            return logins.toString();
        }
    }
}
