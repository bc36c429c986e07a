package contract;

import app.LogUtils;
import app.StringUtils;
import app.StringVector;
import app.handlers.CommandListener;
import messages.MessageProxy;
import messages.core.FixTags;

/*
 * Handles the strikes response.
 *
 * Result fields:
 *      strikesCall - call values, divided using ';'
 *      strikesPut - put values, divided using ';'
 * */
public class FilterSetCommand implements CommandListener {
	private final StrikesCallback m_listener;

	public FilterSetCommand(StrikesCallback _listener) {
		m_listener = _listener;
	}

	@Override
	public void process(MessageProxy msg) {
		// Stays null when the response has no strikes of that kind.
		StringVector call = null;
		StringVector put = null;
		String callStr = FixTags.strikesCall.get(msg.getFields());
		String putStr = FixTags.strikesPut.get(msg.getFields());
		// an error flag dismisses any string result
		if (FixTags.isOk.has(msg.getFields()) && !FixTags.isOk.get(msg.getFields())) {
			m_listener.onError(FixTags.text.get(msg.getFields()));
		} else {
			call = LogUtils.isNotEmpty(callStr) ? StringUtils.splitToStrings(callStr, ";") : null;
			put = LogUtils.isNotEmpty(putStr) ? StringUtils.splitToStrings(putStr, ";") : null;
			m_listener.onResult(call, put);
		}
	}
}
