/*
 * Builds outgoing "S" messages that carry one customStringKey field per disclaimer account, and
 * turns a response's repeating groups back into DisclaimerAccount objects. Both buildMessage
 * overloads create the message, call assignId, then append keys in list order through addAccount.
 * parseAccounts splits the normalized response into groups on the isOk tag and builds one account
 * per group.
 */
package commands;

import app.ObjectVector;
import messages.FixFieldMap;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;

import java.util.List;

/**
 * 
 * "S" message carrying the disclaimer keys of accounts;
 * also parses the accounts of the response
 *
 */
public class DisclaimerMessage extends Message2 {
	public DisclaimerMessage() {
		super("S");
	}
	public static Message2 buildMessage(List<DisclaimerAccount> items) {
		final DisclaimerMessage msg = new DisclaimerMessage();
		msg.assignId();
		for (DisclaimerAccount user : items) {
			addAccount(msg, user);
		}
		return msg;
	}
	public static Message2 buildMessage(DisclaimerAccount disclaimer) {
		final DisclaimerMessage msg = new DisclaimerMessage();
		msg.assignId();
		addAccount(msg, disclaimer);
		return msg;
	}
	protected static void addAccount(DisclaimerMessage msg, DisclaimerAccount user) {
		msg.add(FixTags.customStringKey.toField(user.getKey()));
	}
	public static ObjectVector parseAccounts(MessageProxy proxy) {
		ObjectVector ret = new ObjectVector();
		ObjectVector accounts = MessageParser.parseGroups(FixTags.isOk.getId(), proxy.getNormalized());
		final int s = accounts.size();
		for (int i = 0; i < s; i++) {
			FixFieldMap one = (FixFieldMap) accounts.elementAt(i);
			String key = one.getString(FixTags.customStringKey.getId());
			final int retval = one.getInt(FixTags.isOk.getId());
			// An isOk of 1 yields a key-value account; any other value yields a key-only account
			// whose response text is stored through setText instead of a value.
			if (retval == 1) {
				final String value = one.getString(FixTags.customStringValue.getId());
				ret.add(new DisclaimerAccount(key, value));
			} else {
				final String relP = one.getString(FixTags.text.getId());
				final DisclaimerAccount user = new DisclaimerAccount(key);
				user.setText(relP);
				ret.add(user);
			}
		}
		return ret;
	}

}
