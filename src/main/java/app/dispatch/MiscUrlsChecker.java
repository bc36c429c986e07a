/*
 * Asks a server over a separate connection for newline-separated settings and hands the parsed map
 * to a callback. A singleton tracks one current check thread, and starting a new check aborts a
 * running one and calls its callback's onFailure. The thread writes a fixed command, reads until
 * the server closes the stream, then delivers the trimmed properties. A ten-second timer aborts a
 * still-running check with a failure. A running check answers an exception with an empty map.
 */
package app.dispatch;

import app.LogUtils;
import app.TimerThread;
import com.connection.connect.ConnectionParams;
import com.connection.connect.MessageBuffer;
import com.connection.thread.DumpableThread;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import properties.PropertyMap;

public class MiscUrlsChecker {
	private static MiscUrlsChecker instance = new MiscUrlsChecker();

	public static MiscUrlsChecker getInstance() {
		return instance;
	}

	private CheckThread currentThread;
	private final Object lock = new Object();
	private static final int TIMEOUT = 10000;

	private MiscUrlsChecker() {}

	public void checkSslStatus(final ConnectionParams connectionParams, final ResultCallback callback) {
		LogUtils.logRecord("checkConmanSslStatus() connectionParams=" + connectionParams);
		int port = connectionParams.getPort();
		// Only port 4001 is changed, to 4000; other ports pass through unchanged, and the host is
		// reused with both boolean flags false.
		if (port == 4001) {
			port = 4000;
		}
		ConnectionParams nonSslConnectionParams = new ConnectionParams("", connectionParams.getHost(), port, false, false);
		LogUtils.logRecord(" nonSSLParams=" + nonSslConnectionParams);
		CheckThread thread;
		// The old check is aborted and the new thread made current under the lock before it
		// starts, so a late result or timeout of the old thread cannot clear the new current
		// field.
		synchronized (lock) {
			disconnect(currentThread, true);
			thread = currentThread = new CheckThread(nonSslConnectionParams, callback);
		}
		logInfo("Connect and request MiscUrls support");
		thread.start();
	}

	/**
	 * Aborts only a thread that is still running, and raises failure only when asked and a
	 * callback exists; the current field is cleared only if it still points at this thread.
	 */
	private void disconnect(CheckThread thread, boolean raiseFailure) {
		if (thread != null && thread.isRunning()) {
			thread.abort();
			if (raiseFailure && thread.getCallback() != null) {
				thread.getCallback().onFailure();
			}
		}
		synchronized (lock) {
			if (currentThread == thread) {
				currentThread = null;
			}
		}
	}

	/**
	 * Parses with newline as separator and the trimming parser, passes the map to the callback if
	 * any, then clears the thread without raising failure.
	 */
	private void deliverResult(final String aline, final CheckThread thread) {
		final PropertyMap miscUrls = new PropertyMap() {
			@Override
			protected Parser getParser() {
				return PropertyMap.trimmingParser;
			}

			@Override
			protected String getSeparator() {
				return "\n";
			}
		};
		miscUrls.load(aline);
		ResultCallback callback = thread.getCallback();
		if (callback != null) {
			callback.onResult(miscUrls);
		}
		disconnect(thread, false);
	}

	private class CheckThread extends DumpableThread {
		private final ConnectionParams params;
		private final ResultCallback callback;

		ResultCallback getCallback() {
			return callback;
		}

		CheckThread(ConnectionParams connectionParams, ResultCallback callback) {
			super("MiscUrlsConnectionThread");
			this.params = connectionParams;
			this.callback = callback;
		}

		/**
		 * Any exception from interrupting or cancelling the timer is logged, not thrown.
		 */
		public void abort() {
			try {
				interrupt();
				cancelTimer();
			} catch (Exception e) {
				logError("Failed to interrupt!", e);
			}
		}

		private TimerThread timeoutTimer;

		@Override
		public void runTarget() {
			int count = 0;
			InputStream inputStream = null;
			if (isRunning()) {
				Runnable runnable = new Runnable() {
					public void run() {
						if (isRunning()) {
							logInfo("Disconnecting by timeout!");
							disconnect(CheckThread.this, true);
						}
					}
				};
				// After TIMEOUT (10000) ms the timer aborts this thread and raises its callback's
				// failure, but only if the thread is still running then.
				timeoutTimer = TimerThread.startTimer("ConmanSslChecker disconnect", TIMEOUT, runnable);

				final byte[] data = new byte[1024];
				OutputStream outputStream = null;
				BaseConnection con = null;
				try {
					if (isRunning()) {
						con = BaseConnection.create(params);
						logInfo("Connecting to " + params);
						con.connect();
						if (isRunning()) {
							byte[] command = "MMMM".getBytes();
							outputStream = con.getOutputStream();
							outputStream.write(command, 0, command.length);
							outputStream.flush();
							if (isRunning()) {
								MessageBuffer mb = new MessageBuffer(new byte[1024], 0);
								inputStream = con.getInputStream();
								// Reads chunks of up to 1024 bytes until read returns -1 at end of
								// stream; if the thread stops running meanwhile it returns with no
								// result, and finally still closes everything.
								while (count > -1) {
									if (!isRunning()) {
										return;
									}
									count = inputStream.read(data, 0, data.length);
									if (count > -1) {
										mb.append(data, count);
									}
								}
								if (isRunning()) {
									// The timer is cancelled before delivery so it cannot report a
									// failure after a result.
									cancelTimer();
									if (isRunning()) {
										int size = mb.getSize();
										logInfo("readed " + size + " bytes");
										// The bytes are decoded with the platform default charset.
										String aline = new String(mb.getData(), 0, size);
										logInfo("readed " + aline);
										deliverResult(aline, CheckThread.this);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					logError("Exception during Misc Urls check: " + e, e);
					// A running check answers an error with an empty map rather than onFailure,
					// then is cleared without raising failure.
					if (isRunning() && callback != null) {
						callback.onResult(new PropertyMap());
					}
					disconnect(CheckThread.this, false);
				} finally {
					// Each stream and the connection are closed in their own try, so one close
					// failure does not skip the others.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							logError("inputStreamCloseFailed", e);
						}
					}
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							logError("outputStreamCloseFailed", e);
						}
					}
					if (con != null) {
						try {
							con.close();
						} catch (IOException e) {
							logError("SocketCloseFailed", e);
						}
					}
				}
			}
		}

		protected void cancelTimer() {
			final TimerThread timer = timeoutTimer;
			timeoutTimer = null;
			if (timer != null) {
				timer.cancel();
			}
		}
	}

	private static void logInfo(String aline) {
		LogUtils.logValue("MiscUrls: " + aline, true);
	}

	private static void logError(String aline, Throwable e) {
		LogUtils.logError(aline, e);
	}

	/**
	 * onResult gets the parsed map, empty after an error; onFailure is called when a check is
	 * aborted by timeout or replaced by a newer check.
	 */
	public interface ResultCallback {
		void onResult(Map valueMap);
		void onFailure();
	}
}
