/*
 * Registers a device with a push endpoint service through two JSON POSTs and returns a
 * RegisterResult. On success it holds an endpoint, its URL, a server time and a derived key; on
 * failure it holds only an error text. The INIT_GEN request carries a hex SHA-256 of the user name
 * and gets hex p, g, B and c back. A random 1024-bit b then gives A = g^b mod p and K = B^b mod p,
 * in Diffie-Hellman style. COMPL_GEN sends A with a proof hash CR. postJson performs both POSTs,
 * follows 302 replies itself and passes the first reply's JSESSIONID and final URL on to the
 * second request.
 */
package com.raltara;

import com.connection.auth2.AuthUtils;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegister {

	public static RegisterResult register(
			final BasePersistentStorage storage,
			String username,
			String application,
			String deviceId) throws IOException {

		AppLog.info("PushRegister.register:IB Push Endpoint Register Start");

		// Only JSON, missing-algorithm and number-format failures become a "general error" result
		// below; an IOException from either POST reaches the caller.
		try {

			// The user name leaves this method only as this hash.
			final String huuid = sha256Hex(username);

			if (BaseUtils.isEmptyText(application))
				application = "IBKR";

			// INIT
			final JSONObject initRequest = new JSONObject();

			initRequest.put("action", "INIT_GEN");
			initRequest.put("huuid", huuid);
			initRequest.put("version", "1"); // INIT
			initRequest.put("app", application);
			initRequest.put("deviceId", deviceId);

			// No session id is passed, so postJson reads one from this reply's cookies; a reply
			// that isn't 200 comes back with a null body and error text such as "Response Code:
			// 500", which becomes the result's error.
			HttpResponse initResponse = postJson(
					storage.getRegisterUrl(),
					storage.getVerifyServer(),
					initRequest.toString(),
					null);

			String error = initResponse.getError();
			if (BaseUtils.isEmptyText(initResponse.getBody()) || BaseUtils.isNotEmpty(error)) {
				AppLog.error("PushRegister.register: Endpoint Register INIT failed");
				return new RegisterResult(error);
			}

			JSONObject initResponseJson = new JSONObject(initResponse.getBody());

			// A true RESULT and a missing ERROR are both needed; ERROR is checked first, so a
			// reply that has both is reported as the ERROR case.
			boolean registrationInitiated = initResponseJson.has("RESULT") &&
					initResponseJson.getBoolean("RESULT");

			error = initResponseJson.has("ERROR") ? initResponseJson.getString("ERROR") : null;
			if (error != null) {
				AppLog.error("PushRegister.register:INIT response contains ERROR: " + initResponse);
				return new RegisterResult("response contains ERROR");
			}

			if (!registrationInitiated) {
				AppLog.error("PushRegister.register:INIT failed: " + initResponse);
				return new RegisterResult("INIT failed");
			}

			String p = initResponseJson.has("p") ? initResponseJson.getString("p") : null;
			String g = initResponseJson.has("g") ? initResponseJson.getString("g") : null;
			String B = initResponseJson.has("B") ? initResponseJson.getString("B") : null;
			String c = initResponseJson.has("c") ? initResponseJson.getString("c") : null;

			// All four values are hex strings; any one missing ends registration before any key
			// math, and a non-hex value throws NumberFormatException, which gives "general error".
			if ((p == null) ||
					(g == null) ||
					(B == null) ||
					(c == null)) {

				AppLog.error("PushRegister.register:Incomplete INIT response");
				return new RegisterResult("Incomplete INIT response");
			}

			BigInteger BN = new BigInteger(p, 16);
			BigInteger gN = new BigInteger(g, 16);
			BigInteger BU = new BigInteger(B, 16);
			BigInteger cB = new BigInteger(c, 16);
			// b is a random non-negative value below 2^1024 and is never sent; A goes to the
			// server while K is only hashed.
			BigInteger bN = new BigInteger(1024, new SecureRandom());
			BigInteger AN = gN.modPow(bN, BN);
			BigInteger KN = BU.modPow(bN, BN);

			//
			// K is calculated as the SHA256 hash of one of the parts of the shared secret key, encoded as a Byte array
			//
			MessageDigest shaDigest224 = MessageDigest.getInstance("SHA-256");
			// toByteArray is two's complement, so a value whose top bit is set gains a leading
			// 0x00 byte (200 gives {0x00, 0xC8}); the bytes pass through
			// AuthUtils.stripLeadingZeros before hashing.
			byte[] key = KN.toByteArray();
			key = AuthUtils.stripLeadingZeros(key);
			shaDigest224.update(key);

			BigInteger k = new BigInteger(1, shaDigest224.digest()); // get digest directly into 1-dimension array and create BigInteger

			//
			// CR is calculated as the SHA256 hash of c followed by k, each encoded as a Byte array
			//
			MessageDigest shaDigest256 = MessageDigest.getInstance("SHA-256");
			// CR hashes c's bytes and then k's bytes in one digest, so swapping the two update
			// calls would give a different CR.
			byte[] cf = cB.toByteArray();
			cf = AuthUtils.stripLeadingZeros(cf);
			shaDigest256.update(cf);
			cf = AuthUtils.stripLeadingZeros(k.toByteArray());
			shaDigest256.update(cf);

			BigInteger cr2 = new BigInteger(1, shaDigest256.digest());

			JSONObject completionRequest = new JSONObject();

			completionRequest.put("action", "COMPL_GEN");
			// Both values go out as lowercase hex without padding, so CR can be shorter than 64
			// digits.
			completionRequest.put("A", AN.toString(16));
			completionRequest.put("CR", cr2.toString(16));
			completionRequest.put("deviceId", deviceId);

			// The completion goes to the URL that actually answered INIT, which after a 302 is the
			// redirect target, and reuses the INIT session id, which postJson appends as
			// ;jsessionid=.
			final HttpResponse completionResponse = postJson(
					initResponse.getUrl(),
					storage.getVerifyServer(),
					completionRequest.toString(),
					initResponse.getSessionId());

			// Here only the body is checked, not getError as in the INIT step.
			if (BaseUtils.isEmptyText(completionResponse.getBody())) {

				AppLog.error("PushRegister.register:Empty COMPLETE response");
				return new RegisterResult("Empty COMPLETE response");
			}

			JSONObject completeResponseJson = new JSONObject(completionResponse.getBody());

			boolean registrationCompleted = completeResponseJson.has("RESULT") &&
					completeResponseJson.getBoolean("RESULT");

			error = completeResponseJson.has("ERROR") ? completeResponseJson.getString("ERROR") : null;
			if (error != null) {
				AppLog.error("COMPLETE response contains ERROR: " + completionResponse);
				return new RegisterResult("COMPLETE response contains ERROR");
			}

			if (!registrationCompleted) {
				AppLog.error("PushRegister.register:COMPLETE failed: " + completionResponse);
				return new RegisterResult("COMPLETE failed");
			}

			// t, ENDPOINT and ENDPOINT_URL are all required, and the log line prints "null" for
			// each one that is missing.
			String t = completeResponseJson.has("t") ? completeResponseJson.getString("t") : null;
			String endpoint = completeResponseJson.has("ENDPOINT") ? completeResponseJson.getString("ENDPOINT") : null;
			String endpointUrl = null;

			if(completeResponseJson.has("ENDPOINT_URL")) {
				endpointUrl = completeResponseJson.getString("ENDPOINT_URL");
			}

			if ((t == null) ||
					(endpoint == null) ||
					(endpointUrl == null)) {

				AppLog.error(String.format("PushRegister.register:Incomplete COMPLETE response: time=\"%s\", endpoint=\"%s\", endpointURL=\"%s\"",
						t, endpoint, endpointUrl));
				return new RegisterResult("Incomplete COMPLETE response");
			}

			// A t that isn't a decimal long, for example "12ab", is logged and replaced by
			// Long.MAX_VALUE, which RegisterResult.toString shows as "--" instead of a date.
			long time;
			try {
				time = Long.parseLong(t);
			} catch (Exception e) {
				AppLog.logException(e);
				time = Long.MAX_VALUE;
			}

			// The hashed k, not the raw K, is what the result hands out as the shared secret.
			RegisterResult result = new RegisterResult(
					endpoint,
					endpointUrl,
					time,
					k);

			AppLog.info("PushRegister.register completed:" + result);

			return result;

		} catch (JSONException | NoSuchAlgorithmException | NumberFormatException e) {
			e.printStackTrace();
			AppLog.logException(e);
			return new RegisterResult("general error");
		}
	}

	/**
	 * Failure results set only error, leaving endpoint, URL and key null and the timestamp 0;
	 * success results leave error null.
	 */
	public static class RegisterResult {

		private final String endpoint;
		private final String endpointUrl;
		private final long timestamp;
		private final BigInteger sharedSecret;
		private final String error;

		public String getEndpointUrl() {
			return endpointUrl;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public BigInteger getSharedSecret() {
			return sharedSecret;
		}

		public String getError() {
			return error;
		}

		public RegisterResult(
				String endpoint,
				String endpointUrl,
				long timestamp,
				BigInteger sharedSecret) {
			this(endpoint,
					endpointUrl,
					timestamp,
					sharedSecret,
					null);
		}

		public RegisterResult(String error) {
			this(null,
					null,
					0,
					null,
					error);
		}

		private RegisterResult(
				String endpoint,
				String endpointUrl,
				long timestamp,
				BigInteger sharedSecret,
				String error) {

			this.endpoint = endpoint;
			this.endpointUrl = endpointUrl;
			this.timestamp = timestamp;
			this.sharedSecret = sharedSecret;
			this.error = error;
		}

		@Override
		public String toString() {
			// The timestamp is shown as a Date read as milliseconds since the epoch, and only the
			// first three hex digits of the key are printed.
			return "K: " + sharedSecret.toString(16).substring(0, 3) + "... ; " +
					"Endpoint: " + endpoint + " ; " +
					"Timestamp: " + (timestamp != Long.MAX_VALUE ? new Date(timestamp) : "--; error=" + error);
		}
	}

	/**
	 * The success form holds a body and session id, and the error form holds a message with a null
	 * body and session id; toString returns the body, which is what register's failure logs print.
	 */
	private static class HttpResponse {
		private final String url;
		private final int responseCode;
		private final String body;
		private final String sessionId;
		private final String error;

		public String getUrl() {
			return url;
		}

		public String getBody() {
			return body;
		}

		public String getSessionId() {
			return sessionId;
		}

		public String getError() {
			return error;
		}

		public HttpResponse(String url, int responseCode, String body, String sessionId) {
			this(url, responseCode, body, sessionId, null);
		}

		public HttpResponse(String url, int responseCode, String message) {
			this(url, responseCode, null, null, message);
		}

		private HttpResponse(String url, int responseCode, String body, String sessionId, String msg) {
			this.url = url;
			this.responseCode = responseCode;
			this.body = body;
			this.sessionId = sessionId;
			this.error = msg;
		}

		@Override
		public String toString() {
			return body;
		}
	}

	/**
	 * Sends data as a UTF-8 JSON POST and follows 302 replies by recursion; network failures
	 * surface as IOException.
	 */
	private static HttpResponse postJson(String url, final String verifyServer, String data, String sessionId) throws IOException {
		BufferedReader in = null;
		HttpURLConnection connection = null;
		java.io.InputStreamReader isr = null;
		java.io.DataOutputStream wr = null;

		URL url2 = new URL(url);

		AppLog.trace(String.format("PushRegister.restRequestJSON->Sending 'POST' request to URL \"%s\"", url));

		byte[] postData = data.getBytes(StandardCharsets.UTF_8);
		int postDataLength = postData.length;

		// With a session id the URL gets a path parameter, e.g. ".../reg" with id "abc" becomes
		// ".../reg;jsessionid=abc"; without one, url2 is used as is.
		connection = !BaseUtils.isEmptyText(sessionId) ? (HttpURLConnection) new URL(url + ";jsessionid=" + sessionId).openConnection() : (HttpURLConnection) url2.openConnection();

		// --- Start ssl solution --- //
		if (connection instanceof HttpsURLConnection && BaseUtils.isNotEmpty(verifyServer)) {
			final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			AppLog.warn(String.format("PushRegister.restRequestJSON->injected SSL HostnameVerifier to accept \"%s\"", verifyServer));
			final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			httpsConnection.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					if (defaultVerifier.verify(hostname, session)) {
						return true;
					}
					return hostname != null
							&& hostname.contains(verifyServer)
							&& defaultVerifier.verify(verifyServer, session);
				}
			});
		}
		// --- Ends ssl solution --- //

		try {

			connection.setDoInput(true);
			// Automatic redirects are off, so a 302 reaches the branch below, which POSTs the same
			// body and session id again to the Location URL.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("charset", "utf-8");
			connection.setRequestProperty("Accept-Language", "UTF-8");
			connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			connection.setUseCaches(false);
			wr = new java.io.DataOutputStream(connection.getOutputStream());
			wr.write(postData);
			wr.flush();
			int responseCode = connection.getResponseCode();
			AppLog.trace("PushRegister.restRequestJSON->Response Code: " + responseCode);

			if (responseCode == 302) { // HttpURLConnection.HTTP_MOVED_TEMP
				String newUrl = connection.getHeaderField("Location");
				AppLog.info("PushRegister.restRequestJSON->Redirection to " + newUrl);
				return postJson(newUrl, verifyServer, data, sessionId);

			} else if (responseCode != 200) {

				AppLog.error("PushRegister.restRequestJSON->Response Code: \"" + responseCode + "\". Expected: 200; responseMessage: \"" + connection.getResponseMessage() + "\"");

				// Any reply other than 200 or 302 becomes an error-form response with no body,
				// e.g. "Response Code: 404".
				return new HttpResponse(
						url,
						responseCode,
						"Response Code: " + responseCode);

			} else {
				// OK
				StringBuilder sb = new StringBuilder();

				isr = new java.io.InputStreamReader(connection.getInputStream());
				in = new BufferedReader(isr);
				String inputLine;
				// readLine drops line breaks, so a multi-line body is joined with no separators.
				while ((inputLine = in.readLine()) != null) {
					sb.append(inputLine);
				}
				AppLog.trace("PushRegister.restRequestJSON->response length: " + sb.length());

				// A session id is read from the cookies only when the caller passed none, so a
				// known id is returned unchanged.
				if (BaseUtils.isEmptyText(sessionId)) {
					sessionId = getSessionId(connection);
					AppLog.trace("PushRegister.restRequestJSON Get sessionId: " + (sessionId == null ? "none" : "received"));
				}

				return new HttpResponse(
						url,
						responseCode,
						sb.toString(),
						sessionId);
			}

		} finally {

			// Each stream is closed on its own, and close errors are only logged, so one failure
			// doesn't stop the rest or replace the method's result; the connection is disconnected
			// last.
			if (wr != null) {
				try {
					wr.close();
				} catch (Exception e) {
					AppLog.logException(e);
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					AppLog.logException(e);
				}
			}

			if (isr != null) {
				try {
					isr.close();
				} catch (Exception e) {
					AppLog.logException(e);
				}
			}
			connection.disconnect();
		}
	}

	/**
	 * Returns lowercase hex, but BigInteger drops leading zero digits, so a digest starting with
	 * byte 0x0a yields 63 digits starting with "a"; it returns "0" if SHA-256 is unavailable.
	 */
	private static String sha256Hex(String data) {

		MessageDigest shaDigest;
		try {
			shaDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "0";
		}

		shaDigest.update(AuthUtils.stripLeadingZeros(data.getBytes()));

		byte[] digest = shaDigest.digest();

		return digest == null ? "0" : (new BigInteger(1, digest)).toString(16);
	}

	/**
	 * Scans every Set-Cookie header for a name starting with JSESSIONID in any letter case and
	 * returns null if none matches; a later match replaces an earlier one.
	 */
	private static String getSessionId(HttpURLConnection connection) {

		String sessionId = null;

		List<String> cookies = connection.getHeaderFields().get("Set-Cookie");

		if (cookies != null) {

			for (String cookie : cookies) {

				if (cookie.toUpperCase().startsWith("JSESSIONID")) {

					// Skips the name and the '=' after it, then cuts at the first ';':
					// "JSESSIONID=abc123; Path=/" gives "abc123".
					String value = cookie.substring("JSESSIONID".length() + 1);

					int indexOf = value.indexOf(";");
					if (indexOf > -1) {
						value = value.substring(0, indexOf);
					}

					// an empty value keeps the session id found so far
					if (value.length() > 0) {
						sessionId = value;
					}
				}
			}
		}

		return sessionId;
	}
}
