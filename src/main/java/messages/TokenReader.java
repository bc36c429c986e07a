/*
 * Iterates over the separator-delimited tokens of a message through FieldTokenizer, converting
 * each into a FixToken.
 */
package messages;

import app.LogUtils;
import app.StringUtils;

import com.connection.util.FieldTokenizer;

public class TokenReader {
	private final FieldTokenizer tokenizer;
	private final String message;
	private static final FixToken emptyToken = FixToken.empty();

	public TokenReader(String message) {
		this.message = message;
		tokenizer = new FieldTokenizer(message, Message2.separator);
	}

	public boolean hasNext() {
		return tokenizer.hasMoreTokens();
	}

	/**
	 * A token without '=' is logged and replaced by the shared empty token with tag 0, so parsing
	 * continues and callers see tag 0 instead of an exception.
	 */
	public FixToken next() {
		FixToken token = emptyToken;
		try {
			String tokenValue = tokenizer.nextToken();
			token = new FixToken(tokenValue);
		} catch (InvalidDataException e) {
			if (LogUtils.isRecording()) {
				LogUtils.logMessage(StringUtils.concat("Failed to parse message:[", message, "]"));
			}
			LogUtils.logException(e);
		}
		return token;
	}
}
