/*
 * Runs the client side of a login handshake. It reads the server's start fields, then takes either
 * a challenge-response exchange or a session-based exchange. Outgoing packets go out through the
 * callback, and incoming packets are parsed and handed to the session, whose events come back
 * through sessionListener to the callback and its controller. One static reference holds the
 * current handler, and the static accessors read and write that handler's token and key.
 * processAuthStart must run before processMessage, because it sets the state that picks the parser
 * for every later packet.
 */
package com.connection.auth2;

import com.connection.connect.LoginSettings;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigBytes;
import com.connection.util.FieldTokenizer;
import com.connection.util.Mapper;
import com.connection.util.StatusCodeWithFlag;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AuthenticationHandler extends AuthHandler {

	/**
	 * Shared by all handlers; isEnabled and isDebugEnabled both return it, and it gates the demo
	 * and paper user log lines in processAuthStart.
	 */
	private static boolean enabled=false;
	/**
	 * Stands in currentHandler whenever no real handler is current, so the static accessors never
	 * dereference null. Most callback members log a stack trace and return null or false. It is
	 * built with reset false, so its constructor never reads currentHandler, which is still null
	 * at that point of static initialisation.
	 */
	private static final AuthenticationHandler NULL_HANDLER = new AuthenticationHandler(new AuthenticationCallback() {
		private void logNullCall() {
			AppLog.logError("AuthenticationHandler.NULL.IAuthenticationController", new Exception());
		}

		@Override
		public boolean isReady() {
			logNullCall();
			return false;
		}

		@Override
		public LoginSettings getUser() {
			logNullCall();
			return null;
		}

		@Override
		public String getPassword() {
			logNullCall();
			return null;
		}

		@Override
		public void onBytes(byte[] bdata) {
			logNullCall();
		}

		@Override
		public void onText(String error) {
			logNullCall();
		}

		@Override
		public MobileAuthParams getState() {
			logNullCall();
			return null;
		}

		@Override
		public AuthListener getController() {
			logNullCall();
			return null;
		}

		@Override
		public void onStart() {
			logNullCall();
		}

		@Override
		public void setMessageListener(BinaryToken token) {
			logNullCall();
		}

		@Override
		public void setTokenListener(AuthProcessor info, SwcrMessage.SwtkInfo secondFactor) {
			logNullCall();
		}

		@Override
		public void setResponseListener(TextToken card) {
			logNullCall();
		}

		@Override
		public void setPasswordExpiry(long blockTtype) {
			logNullCall();
		}

		@Override
		public void setTokenListener(AuthProcessor stTokenInfo) {
			logNullCall();
		}

		@Override
		public void setSecondFactorListener(SelectableAuthMethod secondFactor) {
			logNullCall();
		}

		@Override
		public void onStop() {
			logNullCall();
		}

		// Unlike the other members here, returns false without logging.
		@Override
		public boolean isAllowed() {
			return false;
		}

		@Override
		public void setProtocolListener(AuthHandler.AuthConfig config) {
			logNullCall();
		}

		@Override
		public void setTstListener(TokenSource tokenSource) {
			logNullCall();
		}

		@Override
		public LoadedTokenDataList getSession() {
			logNullCall();
			return null;
		}
	}, false) {

		private void logNullCall() {
			AppLog.logError("AuthenticationHandler.NULL.", new Exception());
		}

		// The two getters return null silently, because static readers such as getCurrentSecret
		// and isTokenAvailable call them routinely while no handler is current.
		@Override
		XyzSessionToken getCurrentToken() {
			return null;
		}

		@Override
		BigBytes getCurrentKey() {
			return null;
		}

		// The setters and newToken log and return null, so getCurrentKeyFor, applyKey and
		// sendTestKeys do nothing useful without a real handler.
		@Override
		public BigBytes setCurrentKey(BigBytes bigBytes) {
			logNullCall();
			return null;
		}

		@Override
		public XyzSessionToken setCurrentToken(XyzSessionToken token) {
			logNullCall();
			return null;
		}

		@Override
		public XyzSessionToken newToken(BigBytes bigBytes) {
			logNullCall();
			return null;
		}
	};

	/**
	 * Every outgoing packet, prompt and listener event of this handler ends in this callback; it
	 * also supplies the user, password and controller.
	 */
	private final AuthenticationCallback callback;

	/**
	 * 0 sends packets to the challenge-response parser and 1 to the session parser; processMessage
	 * ignores packets in any other state. Set from the first start field in processAuthStart.
	 */
	private int authState;
	private static AtomicReference<AuthenticationHandler> currentHandler = new AtomicReference<AuthenticationHandler>();
	private final AuthenticationMessageReceiver messageParser = new AuthenticationMessageReceiver();

	/**
	 * Replaced by each startXYZAuthentication and null until the first one, which is why cancel,
	 * clearSessionFlags and logState check it.
	 */
	private AuthSession session;

	static {
		// Static initialisers run in declaration order, so this runs after both the placeholder
		// and the reference exist.
		currentHandler.set(NULL_HANDLER);
	}

	/**
	 * With reset true, the new handler becomes current. If the previous handler was a real one,
	 * its token and key are copied over: if A holds token T and key K, new B(cb, true) leaves B
	 * current with T and K. With reset false nothing is installed.
	 */
	public AuthenticationHandler(AuthenticationCallback callback, boolean reset) {
		this.callback = callback;
		if (reset) {
			final AuthenticationHandler prev = currentHandler.getAndSet(this);
			if (prev != NULL_HANDLER) {
				setCurrentToken(prev.getCurrentToken());
				setCurrentKey(prev.getCurrentKey());
			}
		}
	}

	public AuthenticationHandler(AuthenticationCallback callback) {
		this(callback, false);
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isDebugEnabled() {
		return isEnabled();
	}

	/**
	 * A new authentication on this handler (made with reset): it is the current one again, as when
	 * it was made, unless another is (a connection's resetAuthentication left none).
	 */
	public void makeCurrent() {
		// Only replaces the placeholder; if another real handler became current in between, that
		// one stays.
		currentHandler.compareAndSet(NULL_HANDLER, this);
	}

	/**
	 * Logs the token of the current handler's session while a second factor is awaited.
	 */
	public static void logSecondFactorState() {
		// Silent when the current handler has no session, which includes the placeholder.
		currentHandler.get().logState("Second factor pending");
	}

	/** Authentication write log turn on or off */
	public static void setEnabled(boolean enabled) {
		AuthenticationHandler.enabled = enabled;
	}


	/**
	 * Bridges session events to the callback and controller; onMessage is where a completed login
	 * is recognised and its token and key are stored.
	 */
	private final AuthSession.Listener sessionListener = new AuthSession.Listener() {
		@Override
		public void onPrompt(BinaryToken bitmap) {
			callback.setMessageListener(bitmap);
		}

		@Override
		public void onMethodInfo(AuthProcessor method, SwcrMessage.SwtkInfo secondFactor) {
			callback.setTokenListener(method, secondFactor);
		}

		@Override
		public void onCard(TextToken response) {
			callback.setResponseListener(response);
		}

		@Override
		public void onMethod(AuthProcessor method) {
			callback.setTokenListener(method);
		}

		@Override
		public void onMessage(AuthenticationMessage response) {
			// Any reply is sent before progress is reported; a null response skips sending,
			// progress and success but still reaches the authenticated check.
			if(response != null) {
				sendXYZMessage(response);

				getController().onProgress(response.getVersion());
			}

			// Protocol type 772 is the only reply type that is sent without also reporting
			// success.
			if(response != null && response.getProtocolType() != 772)
				getController().onSuccess();
			
			if(session.isAuthenticated()) {
				AppLog.logWithFlag("Authentication completed.", AuthenticationMessage.isLoggingEnabled());
				// A finished session stores its token and seed key as this handler's current ones,
				// so static readers and later reset-built handlers see them. It then offers a
				// second-factor choice when several methods exist, otherwise it signals start.
				if(session.isFinished()) {
					setCurrentToken(session.getToken());
					setCurrentKey(session.getSeedKey());
					if (session.hasSelectableMethods())
						selectSecondFactor();
					else
						callback.onStart();
				} else {
					// Authenticated but not finished: old keys are dropped and both the callback
					// and the controller are told to start.
					resetKeys();
					callback.onStart();
					getController().onStart();
				}
			}
		}

		@Override
		public void onDone() {
			getController().onCancel();
		}

		@Override
		public void onClose() {
			getController().onComplete();
		}

		@Override
		public void onText(String message) {
			getController().onMessage(message);
		}

		@Override
		public void onError(AuthSession.ErrorCode errorCode) {
			getController().onAlert(errorCode);
		}

		@Override
		public void onDisconnect() {
			callback.onStop();
		}

		@Override
		public void onNotice(final String errorMessage) {
			if(AppLog.isInfoEnabled())
				AppLog.trace("authError: " + errorMessage);
			callback.onText(errorMessage);
		}
	};

	/**
	 * Lowered before redispatching a newly chosen stage, so onMessage waits for that stage's own
	 * result instead of acting on the previous stage's flags.
	 */
	private void clearSessionFlags() {
		// Reads the field once, so the null check and the calls act on the same session even if
		// the field is replaced meanwhile.
		AuthSession session = this.session;
		if(session != null) {
			session.setFinished(false);
			session.setAuthenticated(false);
		}
	}

	public void cancel() {
		final AuthSession session = this.session;
		if(session != null)
			session.disconnect();
	}

	private AuthListener getController() {
		return callback.getController();
	}

	private LoginSettings getUser() {
		return callback.getUser();
	}

	private String getCredential() {
		return callback.getPassword();
	}

	public static XyzSessionToken getCurrentSecret() {
		return currentHandler.get().getCurrentToken();
	}

	public static BigBytes getCurrentPublicKey() {
		return currentHandler.get().getCurrentKey();
	}

	/**
	 * Delegates to setCurrentKey on the current handler and returns whatever it returns; with the
	 * placeholder the result is null.
	 */
	public static BigBytes getCurrentKeyFor(BigBytes serverKey) {
		return currentHandler.get().setCurrentKey(serverKey);
	}

	public static XyzSessionToken applyKey(XyzSessionToken token) {
		return currentHandler.get().setCurrentToken(token);
	}


	/**
	 * Swaps in the placeholder atomically, then clears the keys of the handler it removed. That
	 * handler can later reclaim its place with makeCurrent. Nothing is logged when no real handler
	 * was current.
	 */
	public static void resetAuthentication() {
		final AuthenticationHandler prev = currentHandler.getAndSet(NULL_HANDLER);
		if (prev != NULL_HANDLER) {
			prev.resetKeys();
			AppLog.logWithFlag("Auth keys reset done", true);
		}
	}

	/** Installs fixed dummy keys on the current handler. */
	public static void sendTestKeys() {
		final AuthenticationHandler prev = currentHandler.get();
		if (prev != NULL_HANDLER) {
			// The token is built from these fixed bytes, and the key then goes through
			// getCurrentKeyFor like a server key would.
			prev.newToken(new BigBytes(1, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0 }));
			final BigBytes key = new BigBytes(1, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
			getCurrentKeyFor(key);
		}
	}

	public static void clearKey() {
		final AuthenticationHandler prev = currentHandler.get();
		if (prev != NULL_HANDLER) {
			prev.setCurrentToken((XyzSessionToken) null);
		}
	}

	/**
	 * pp is a ';'-separated field list read in this order: state, config fields consumed by
	 * parseAuthConfig, optional expiry in milliseconds, a settings bitmask (version 18+), a key
	 * (version 8+), features (extended protocol), demo user (19+) and paper user (22+). A
	 * non-numeric state or version field throws NumberFormatException.
	 */
	public void processAuthStart(String protocolVersion, String pp, Map<String, String> m) {
		if(!callback.isReady()) {
			AppLog.error("Interrupting authentication since reconnect is not allowed!");
			onFailure(AuthSession.ErrorCode.SILENT);
		}

		final FieldTokenizer tokens = new FieldTokenizer(pp, ";");
		// a remainder handed on with its leading separator starts with an empty field
		if(pp != null && pp.startsWith(";"))
			tokens.nextToken();
		// With no fields at all, the state stays 0 and the challenge-response request is sent.
		authState = 0;
		if(tokens.hasMoreTokens())
			authState = Integer.parseInt(tokens.nextToken());

		if (AuthenticationMessage.isLoggingEnabled())
			AppLog.logWithFlag("Received NS_AUTH_START: " + authState, true);

		if(authState == 0) {
			sendAuthenticationRequest();
		} else {
			final int version = Integer.parseInt(protocolVersion);

			final AuthConfig sp = parseAuthConfig(version, tokens, m);

			final MobileAuthParams state = callback.getState();
			if(state != null)
				state.setServerInfo(sp);

			if(tokens.hasMoreTokens()) {
				// Milliseconds become whole days plus one. For example, 259200000 ms (3 days)
				// gives 4 and is reported. Twenty days gives 21, which is above 14, so nothing is
				// reported. Zero or a negative value reports -1.
				final long mToExtExp = Long.parseLong(tokens.nextToken());
				long days = mToExtExp / (24 * 60 * 60 * 1000) + 1;
				if (mToExtExp <= 0) {
					callback.setPasswordExpiry(-1);
				} else if (days <= 14) {
					callback.setPasswordExpiry(days);
				}
			}

			long authSettings = 0;
			// A value that does not parse as a long is logged and leaves the mask 0, so long
			// passwords count as restricted.
			if(version >= 18) {
				String sAuthSettings = tokens.nextToken();
				try {
					authSettings = Long.parseLong(sAuthSettings);
				} catch(NumberFormatException e) {
					AppLog.error("Failed to parse auth bitmask : " + sAuthSettings);
				}
			}
			// Only bit 0 matters: "3" allows long passwords and "2" restricts them. The flag is
			// static, since isLongPwdAllowed reads it statically, so the latest start on any
			// handler decides.
			legacyMode = (authSettings & 0x01) > 0;
			AppLog.logWithFlag(String.format("Long pwd is %s", legacyMode ? "allowed" : "restricted"), true);

			BigBytes pk = null;
			// A key field that fails to decode is logged and pk stays null, which is passed on as
			// is.
			if(version >= 8 && tokens.hasMoreTokens()) {
				String sPK = tokens.nextToken();
				try {
					pk = new BigBytes(sPK);
				} catch(Exception e) {
					AppLog.error("Failed to decode pc:" + sPK);
				}
			}

			// Same tokenizer, not a copy, so reading continues from the field after the key; from
			// here empty fields are skipped.
			final FieldTokenizer simpleTokenizer = tokens;
			simpleTokenizer.setSkipEmpty(true);
			if(isExtendedProtocol(version)) {
				final List<String> featuresList = new LinkedList<String>();
				if(simpleTokenizer.hasMoreTokens()) {
					final String s = simpleTokenizer.nextToken();
					if (BaseUtils.isNotEmpty(s)) {
						// A field such as "a,b" yields the features [a, b]. An extended protocol
						// always gets a list, possibly empty.
						FieldTokenizer featureTokenizer = new FieldTokenizer(s, ",");
						while (featureTokenizer.hasMoreTokens()) {
							final String feature = featureTokenizer.nextToken();
							featuresList.add(feature);
						}
					}
				}
				sp.setExtraFeatures(featuresList);
			}

			if (version >= 19 && simpleTokenizer.hasMoreTokens()) {
				final String demoUserName = simpleTokenizer.nextToken();
				sp.setDemoUserName(demoUserName);
			}

			if (version >= 22 && simpleTokenizer.hasMoreTokens()) {
				final String paperUserName = simpleTokenizer.nextToken();
				sp.setPaperUserName(paperUserName);
			}

			// Reads the names back from sp, so a name already set on it applies even when the
			// fields above are absent.
			final String demoUserName = sp.getDemoUserName();
			final String paperUserName = sp.getPaperUserName();

			if (BaseUtils.isNotEmpty(demoUserName)) {
				final LoginSettings user = getUser();
				// A demo name replaces the login user's name before the exchange starts.
				user.setUsername(demoUserName);

				if (AuthenticationHandler.isEnabled()) {
					final String userBeforeChanges = user.getLogin();
					final String msg = String.format("modDemoUser: In AuthenticationHandler.processProtocolParams(): CCP sent demoUser %s for originalUser %s",
							demoUserName, userBeforeChanges);
					AppLog.logWithFlag(msg, true);
				}
			}

			if (BaseUtils.isNotEmpty(paperUserName)) {
				final LoginSettings user = getUser();
				user.setPaperUserName(paperUserName);

				if(AuthenticationHandler.isEnabled()) {
					final String userBeforeChanges = user.getLogin();
					final String msg = String.format("mapProdToPaper: In AuthenticationHandler.processProtocolParams(): CCP sent paperUser %s for prodUser %s",
							paperUserName, userBeforeChanges);
					AppLog.logWithFlag(msg, true);
				}
			}

			handleAuthStart(version, sp, pk, state, false, !callback.isAllowed());
		}
	}

	public static boolean isLongPwdAllowed() {
		return legacyMode;
	}

	/**
	 * bdata carries an 8-byte header before the payload, which both parsers skip.
	 */
	public void processMessage(byte[] bdata, int packetSize) throws UnsupportedEncodingException, DigestException, NoSuchAlgorithmException {
		if(authState == 0) {
			handleAuthMessage(bdata, packetSize);
		} else if(authState == 1) {
			handleXYZMessage(bdata, packetSize);
		}
	}

	@Override
	protected void startSession(int version, BigBytes c, AuthConfig sp) {
		startXYZAuthentication(version, c, sp, null);
	}

	/**
	 * Builds a fresh session from the user, password, current token and config, then chooses its
	 * starting stage. It attaches token data when one is needed, stores c as the current key, and
	 * dispatches the session. A CodingException reports status 100; any other failure goes to
	 * onError.
	 */
	protected void startXYZAuthentication(int version, BigBytes c, AuthConfig sp, LoadedTokenData data) {
		try {
			// new XYZ authentication session begin
			session = new AuthSession(getUser(), getCredential());
			session.setProtocolVersion(version);
			session.setToken(getCurrentToken());
			session.setOptionCount(sp.getPwdLevel());
			session.setRetryAllowed(sp.hasOtpWay());

			final List<AuthToken> methods = sp.getFeatures();
			session.setMethods(methods);
			AuthToken feature = null;
			// With several selectable methods, the user's last used method is reused if it is in
			// the list, otherwise EMPTY. With a single method, the config's selected feature is
			// used.
			if (session.hasSelectableMethods()) {
				final AuthToken last = getUser().getAuthContext();
				if (last != null) {
					// The match comes from indexOf, so the list's own element is stored as the
					// selection.
					final int i = methods.indexOf(last);
					if (i >= 0) {
						feature = methods.get(i);
						AppLog.info(String.format("AuthenticationHandler.startXYZAuthentication with last used '%s'", last));
					} else {
						AppLog.error(String.format("AuthenticationHandler.startXYZAuthentication: last used '%s' is missing in '%s'", last, methods));
						feature = AuthToken.EMPTY;
					}
					sp.setSelectedFeature(feature);
				} else {
					feature = AuthToken.EMPTY;
				}
			} else {
				feature = sp.getSelectedFeature();
			}
			session.setStage(feature.getToken());
			session.setSubTypeId(feature.getTokenSubtype());
			session.setSubTypeName(feature.getSuffix());

			final int softLevel = sp.getSoftLevel();

			session.setPendingError(softLevel);

			session.setSeedKey(c);

			if (data != null) {
				session.setTokenSource(data);
			} else if (softLevel != 0 && getCurrentToken() == null) {
				LoadedTokenData oldData = session.getTokenSource();
				final TokenType tt = TokenType.fromMaskId(softLevel);
				if (oldData == null || oldData.getTokenName().getMaskId() != tt.getMaskId()) {
					final LoadedTokenDataList all = getUser().getAuthenticator();
					// Looks in the user's authenticator list first, then in the callback's list;
					// this local session is that list and shadows the field.
					LoadedTokenData tst = BaseUtils.isEmptyMap(all) ? null : all.findByType(tt);
					if (tst == null) {
						final LoadedTokenDataList session = callback.getSession();
						tst = BaseUtils.isEmptyMap(session) ? null : session.findByType(tt);
					}
					// No match, or a TST entry, cannot serve here: keys are cleared, the start is
					// flagged, and the throw ends in status 100 below.
					if (tst == null || tst.getTokenName().isTst()) {
						resetKeys();
						setAuthStarted(true);
						throw new SessionCoding.CodingException(String.format("AuthenticationHandler.startXYZAuthentication for incoming \"%s\" FAILED \"%s\"", sp, tst));
					}

					session.setTokenSource(tst);
					AppLog.logWithFlag(String.format("AuthenticationHandler.startXYZAuthentication for incoming \"%s\" applied \"%s\"", sp, tst), true);
				}
			}

			setCurrentKey(c);

			session.dispatch(sessionListener);

			callback.setProtocolListener(sp);
		} catch (SessionCoding.CodingException e) {
			AppLog.error(e.getMessage());
			onResult(new StatusCodeWithFlag(100, "", false));
		} catch (Exception e) {
			onError("Failed to send AUTH_QUERY - " + e);
		}
	}

	private void sendAuthenticationRequest() {
		try {
			final PayloadRequest res = new PayloadRequest(getUser().getGatewayUrl());

			// The request carries the gateway address from the user settings, under class id 1690.
			final AuthMessage authMessage = new AuthMessage(1690, res.toBytes());
			final byte[] ba = authMessage.toByteArray();
			sendPacket(ba);
			if (AuthenticationMessage.isLoggingEnabled())
				AppLog.logWithFlag("authenticationRequest sent ", true);
		} catch (Exception e) {
			onError("Failed to send AuthenticationRequest - " + e);
		}
	}

	/**
	 * Hashes the US-ASCII bytes of id followed by the server key's bytes in one SHA-1 pass, each
	 * after AuthUtils.stripLeadingZeros, and wraps the 20-byte result. Any failure is logged and
	 * yields null.
	 */
	static BigBytes computeDigest(BigBytes serverKey, String id) {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-1");

			final byte[] prefixBytes = new BigBytes(1, id.getBytes("US-ASCII")).getBytes();
			md.update(AuthUtils.stripLeadingZeros(prefixBytes));

			final byte[] qBytes = serverKey.getBytes();
			md.update(AuthUtils.stripLeadingZeros(qBytes));

			return new BigBytes(1, md.digest());
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return null;
	}

	/**
	 * Throws unless the type is TST or permanent, a real handler is current, its token has a
	 * value, and that token is a soft token. The result digests the message with that value.
	 */
	public static BigBytes generateToken(String message, TokenType tokenType) {
		if (tokenType == null || !tokenType.isTstOrPermanent())
			throw new IllegalStateException("Unsupported token type!" + tokenType);

		final AuthenticationHandler handler = currentHandler.get();
		if (handler == NULL_HANDLER)
			throw new IllegalStateException("AuthenticationHandler is missing!");

		final XyzSessionToken token = handler.getCurrentToken();
		BigBytes k = token != null ? token.getTokenValue() : null;
		if(k == null)
			throw new IllegalStateException("Attempt to produce " + tokenType + " while k is empty!");

		if (token.getTokenType() != TokenType.SOFT_TOKEN)
			throw new IllegalStateException("Attempt to generated token on wrong basis:" + token.getTokenType() + " " + tokenType);

		return computeDigest(k, message);
	}

	private void handleAuthMessage(byte[] bdata, int packetSize) {
		// The class id is the four bytes after the 8-byte header, so bdata needs at least 12
		// bytes.
		byte[] intBytes = new byte[4];
		for(int i = 0; i < 4; i++)
			intBytes[i] = bdata[i + 8];
		int classId = AuthMessage.bytesToInt(intBytes);

		switch(classId) {
			case 1691:

				if (AuthenticationMessage.isLoggingEnabled())
					AppLog.logWithFlag("Received AUTH_CHALLENGE_PACKET", true);

				TokenResponse tr = new TokenResponse();
				// A challenge that parses is answered at once; one that fails to parse is reported
				// as an error.
				if(tr.parseToken(packetSize, bdata, 8))
					handleChallenge(tr);
				else
					onError("Parsit() failed");
				break;


			case 1693:

				if (AuthenticationMessage.isLoggingEnabled())
					AppLog.logWithFlag("Received AUTH_RES", true);

				AuthResultMessage res = new AuthResultMessage();
				res.parse(packetSize, bdata, 8);

				// A failed result cancels through the controller rather than reporting an error.
				if(res.isSuccess()) {
					callback.onStart();
				} else {
					getController().onCancel();
				}
				break;


			default:
				onError("Received unknown class id " + classId);
				break;
		}
	}

	/**
	 * Hashes the user's password bytes (platform default charset), XORs the first 16 bytes with
	 * the challenge, and hashes again. For example, challenge byte 0x0F and hash byte 0xF0 give
	 * 0xFF. The answer is sent with the challenge's token set under class id 1692. Short inputs or
	 * any failure go to onError.
	 */
	private void handleChallenge(TokenResponse challenge) {
		try {
			final byte[] bchallenge = challenge.getTokenBytes();
			final DigestProvider sha1 = DigestProvider.getInstance();
			final byte[] hashedPassword = sha1.digest(getUser().getPassword().getBytes());

			final byte[] xored = new byte[16];
			for(int i = 0; i < 16; i++) {
				xored[i] = (byte) (bchallenge[i] ^ hashedPassword[i]);
			}

			final byte[] final_hash = sha1.digest(xored);

			final ExtendedTokenRequest ext = new ExtendedTokenRequest(final_hash, challenge.getTokenSet());

			final AuthMessage authMessage = new AuthMessage(1692, ext.toBytes());
			final byte[] ba = authMessage.toByteArray();
			sendPacket(ba);
			if (AuthenticationMessage.isLoggingEnabled())
				AppLog.logWithFlag("challengeAnswer sent", true);

		} catch (Exception e) {
			onError("Failed to send challenge answer - " + e);
		}
	}

	private void handleXYZMessage(byte[] bdata, int packetSize) throws UnsupportedEncodingException, DigestException, NoSuchAlgorithmException {
		byte[] bpayload=stripHeader(bdata,packetSize);
		final AuthenticationMessage message = messageParser.parseMessage(bpayload);
		if (AuthenticationMessage.isLoggingEnabled())
			AppLog.logWithFlag("processXYZMessage-received: " + message.getProtocolType() + " protocol version: " + session.getProtocolVersion() + ", #" + message.getMessageId(), true);
		getController().onProgress(message.getVersion());
		// The message acts on the session and may call back into sessionListener, for example
		// onMessage, before the processed line is logged.
		message.handle(session, sessionListener);

		AppLog.logWithFlag("processXYZMessage-processed: #" + message.getMessageId(), AuthenticationMessage.isLoggingEnabled());
	}

	/**
	 * Copies bytes 8 to packetSize-1: a packetSize of 20 gives a 12-byte payload. packetSize must
	 * be at least 8.
	 */
	public static byte[] stripHeader(byte[] bdata, int packetSize) {
		byte[] bpayload=new byte[packetSize - 8];
		for(int i = 0, j = 8; i < bpayload.length; i++, j++)
			bpayload[i] = bdata[j];
		return bpayload;
	}


	private void sendXYZMessage(AuthenticationMessage message) {
		try {
			// The message's bytes go out as returned by toByteArray; wrapPacket is not applied
			// here.
			sendPacket(message.toByteArray());
			if (AuthenticationMessage.isLoggingEnabled())
				AppLog.logWithFlag("sendXYZMessage: " + message.getProtocolType() + " protocol version: " + session.getProtocolVersion() + ", #" + message.getMessageId(), true);
		} catch (Exception e) {
			onError("Failed to send XYZ message - " + e);
		}
	}

	private void sendPacket(byte[] ba) {
		callback.onBytes(ba);
	}

	/**
	 * Prefixes four marker bytes and the payload length from AuthMessage.intToBytes. A 5-byte
	 * payload becomes 13 bytes with 5 in bytes 4 to 7, the layout stripHeader skips.
	 */
	public static byte[] wrapPacket(byte[] ba) {
		final byte[] header = new byte[] { '#', '%', '#', '%' };
		final int payloadSize = ba.length;
		byte[] tmp = new byte[payloadSize + 8];
		System.arraycopy(header, 0, tmp, 0, header.length);
		System.arraycopy(AuthMessage.intToBytes(payloadSize), 0, tmp, 4, 4);
		System.arraycopy(ba, 0, tmp, 8, payloadSize);
		return tmp;
	}

	@Override
	protected void onException(String message, Exception e) {
		// The exception text is appended after " - " only when an exception is given.
		message += e == null ? "" : " - " + e;
		onResult(new StatusCodeWithFlag(message));
	}

	@Override
	protected void onResult(StatusCodeWithFlag statusCodeWithFlag) {
		getController().onError(statusCodeWithFlag);
	}

	@Override
	protected void onFailure(AuthSession.ErrorCode error) {
		getController().onAlert(error);
	}


	/**
	 * Offers the session's methods to the callback. A choice moves the session to that stage,
	 * lowers its flags and redispatches. begin reports progress 90 and creates a token through
	 * createToken. A password submit is only logged.
	 */
	public void selectSecondFactor() {
		callback.setSecondFactorListener(new SelectableAuthMethod(session.getMethods()) {


			@Override
			public void select(AuthToken selected) {
				AppLog.logWithFlag("AuthenticationHandler.selectSecondFactor onSelected:" + selected, true);
				session.setStage(selected.getToken());
				session.setSubTypeId(selected.getTokenSubtype());
				session.setSubTypeName(selected.getSuffix());

				clearSessionFlags();
				try {
					session.dispatchStage(sessionListener);
				} catch (Exception e) {
					onError(String.format("AuthenticationHandler.selectSecondFactor->startTokenAuthentication with %s failed.", selected));
				}
			}

			@Override
			public void submit(String password) {
				AppLog.error("AuthenticationHandler.onResponse unexpected password submit");
			}


			@Override
			public BigBytes begin() {
				getController().onProgress(90);
				return createToken(session, sessionListener);
			}
		});
	}

	@Override
	protected void migrateAuth(final int version, final AuthConfig sp, final BigBytes c) {
		callback.setTstListener(new TokenSource() {
			@Override
			public void setTokens(LoadedTokenDataList tokenDataList) {
				final MobileAuthParams state = callback.getState();
				if (state != null) {
					final String oldState = state.toString();
					state.markPublishSt();
					AppLog.logWithFlag(String.format("BaseAuthenticationHandler.processProtocolConfig: Client logged with %s but Backend requested to login with '%s', including ST to publish, new '%s'",
							oldState, sp, state), true);
				}

				LoadedTokenData tst = BaseUtils.isEmptyMap(tokenDataList) ? null : tokenDataList.getTstOrPin();

				resetKeys();
				setAuthStarted(true);
				if (tst == null) {
					AppLog.logWithFlag("TST authentication failed locally. No downgrade to PST is possible.", true);
					onResult(new StatusCodeWithFlag(100, "", false));
				} else {
					startXYZAuthentication(version, c, sp, tst);
				}
			}

			@Override
			public LoginSettings getConnection() {
				return callback.getUser();
			}
		});
	}

	@Override
	protected boolean canUseFingerprint(final int version, final AuthConfig sp, final BigBytes c) {
		final LoadedTokenData tstPin = selectAuthProcessor(new Mapper<LoadedTokenDataList, LoadedTokenData>() {
			@Override
			public LoadedTokenData apply(LoadedTokenDataList m) {
				return m.getTstOrPin();
			}
		});

		if (tstPin != null && tstPin.getTokenType().getEncType() != ByteData.ByteDataEncoding.PC_READY ) {
			migrateAuth(version, sp, c);
			return true;
		}
		return false;
	}

	@Override
	protected void downgradeAuth(final int version, final AuthConfig sp, final BigBytes c) {
		startAuthenticationWith(version, sp, c, new Mapper<LoadedTokenDataList, LoadedTokenData>() {
			@Override
			public LoadedTokenData apply(LoadedTokenDataList m) {
				return m.getPermToken();
			}
		}, "PST authentication failed locally. No downgrade to PST is possible.");
	}

	@Override
	protected void migrateToSoft(final int version, final AuthConfig sp, final BigBytes c) {
		startAuthenticationWith(version, sp, c, new Mapper<LoadedTokenDataList, LoadedTokenData>() {
			@Override
			public LoadedTokenData apply(LoadedTokenDataList m) {
				return m.getSoftToken();
			}
		}, "ST authentication failed locally. No ST auth is possible.");
	}

	/**
	 * Keys are cleared and the start flagged before the lookup, so a failed lookup still leaves no
	 * keys. It then logs msg and reports status 100.
	 */
	private void startAuthenticationWith(int version, AuthConfig sp, BigBytes c, Mapper<LoadedTokenDataList, LoadedTokenData> selector, final String msg) {
		resetKeys();
		setAuthStarted(true);
		LoadedTokenData pst = selectAuthProcessor(selector);
		if (pst != null) {
			startXYZAuthentication(version, c, sp, pst);
		} else {
			AppLog.logWithFlag(msg, true);
			onResult(new StatusCodeWithFlag(100, "", false));
		}
	}

	/**
	 * Prefers the user's authenticator list. It falls back to the callback's list when the user's
	 * is empty or the selector finds nothing there, and returns the fallback's result even if
	 * null. For example, a permanent token present only in the callback's list is returned from
	 * there.
	 */
	private LoadedTokenData selectAuthProcessor(Mapper<LoadedTokenDataList, LoadedTokenData> selector) {
		LoadedTokenDataList all = getUser().getAuthenticator();
		LoadedTokenData authenticator = BaseUtils.isEmptyMap(all) ? null : selector.apply(all);
		if (BaseUtils.isEmptyMap(all) || authenticator == null) {
			all = callback.getSession();
		}
		return BaseUtils.isEmptyMap(all) ? null : selector.apply(all);
	}
	public void logState(String m) {
		final AuthSession session = this.session;
		if (session != null) {
			final XyzSessionToken token = session.getToken();
			// The token value is masked before it is logged.
			String ts = token != null ? token.getTokenType() + " " + XyzSessionToken.maskToken(token.getTokenValue()) : "null";
			AppLog.logWithFlag(m + ": " + ts, true);
		}
	}

	/**
	 * True only when the current handler holds a TST-type token; the placeholder gives null and so
	 * false.
	 */
	public static boolean isTokenAvailable() {
		final XyzSessionToken token = currentHandler.get().getCurrentToken();
		return token != null && token.getTokenType().isTst();
	}

	public static boolean isSoftToken() {
		final XyzSessionToken token = currentHandler.get().getCurrentToken();
		return token != null && token.getTokenType() == TokenType.SOFT_TOKEN;
	}

	/**
	 * Implemented by the connection side. getController is called afresh for every event rather
	 * than cached here.
	 */
	public interface AuthenticationCallback {
		public boolean isReady();

		public LoginSettings getUser();

		public String getPassword();

		public MobileAuthParams getState();

		public AuthListener getController();

		public void onStart();

		public void onStop();

		public boolean isAllowed();

		public void setMessageListener(BinaryToken token);

		public void setTokenListener(AuthProcessor info, SwcrMessage.SwtkInfo secondFactor);

		public void setResponseListener(TextToken card);

		/**
		 * Receives each outgoing packet exactly as built, without wrapPacket.
		 */
		void onBytes(byte[] bdata);

		void onText(String message);

		/**
		 * Receives -1 for an expired password or 1 to 14 days left; longer periods are not
		 * reported.
		 */
		void setPasswordExpiry(long blockTtype);

		void setTokenListener(AuthProcessor stTokenInfo);

		void setSecondFactorListener(SelectableAuthMethod secondFactor);

		void setProtocolListener(AuthConfig config);

		void setTstListener(TokenSource tokenSource);

		public LoadedTokenDataList getSession();
	}
}
