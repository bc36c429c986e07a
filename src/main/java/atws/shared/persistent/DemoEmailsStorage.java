/*
 * Keeps demo login credentials in an EncryptedPersistentStorage, so each item is encrypted when
 * saved. A credential is written as login, password and paper flag, and is read back even if
 * fields are missing. setEmail keeps a single entry and drops the password unless the preference
 * to store it is on. findBodyByAddress returns the password for a given login.
 */
package atws.shared.persistent;

import app.login.LoginCredentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Storage for encrypted demo emails/passwords
 */
public class DemoEmailsStorage extends EncryptedPersistentStorage {
    @Override
    protected List toFields(Object item) {
        return emailToList((LoginCredentials) item);
    }

    @Override
    protected Object fromFields(List fields) {
        return listToEmail(fields);
    }

    @Override
    protected String getStorageName() {
        return "Demo Emails";
    }

    public List<LoginCredentials> getEmails() {
        return getItems();
    }

    public void setEmails(List<LoginCredentials> items) {
        setItems(items);
    }

    /**
     * Saves one email per device
     *
     * @return true if email was stored and false if credentials are null.
     */
    public boolean setEmail(LoginCredentials credentials) {
        // A null input leaves the list untouched.
        if (credentials == null) {
            return false;
        }
        // Cleared before adding, so this method leaves at most one credential in the list it got.
        List<LoginCredentials> items = getItems();
        items.clear();

        // When storing demo passwords is off, a copy with a null password is stored instead; the
        // login and paper flag are kept.
        credentials = !AppPreferences.instance.isStoreDemoPwd()
                ? new LoginCredentials(credentials.getLogin(), null, credentials.isPaper())
                : credentials;

        items.add(credentials);
        return true;
    }

    /**
     * Returns the password of the first credential whose login equals the address. A null address
     * or no match gives null.
     */
    public String findBodyByAddress(String address) {
        final List<LoginCredentials> crdList = getItems();
        for (final LoginCredentials cr : crdList) {
            if (address != null && address.equals(cr.getLogin())) {
                return cr.getPassword();
            }
        }
        return null;
    }

    protected List<String> emailToList(LoginCredentials email) {
        final List<String> l;
        l = new ArrayList<>(Arrays.asList(email.getLogin(), email.getPassword(), Boolean.toString(email.isPaper())));
        return l;
    }

    protected LoginCredentials listToEmail(List<String> values) {
        final String address, password, paper;
        final int size = values.size();
        address = size > 0 ? values.get(0) : null;
        password = size > 1 ? values.get(1) : null;
        paper = size > 2 ? values.get(2) : null;
        // A missing paper field means false. Boolean.parseBoolean accepts "true" in any case and
        // treats anything else as false.
        return new LoginCredentials(address, password, paper != null && Boolean.parseBoolean(paper));
    }
}
