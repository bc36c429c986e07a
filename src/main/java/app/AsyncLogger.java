/*
 * Fans log calls out to up to three subclass-supplied sinks by wrapping each call in a LogTask and
 * posting it to the QueueThread base, whose worker install starts after publishing the static
 * instance. Each task's constructor stamps the caller's thread name and time, which run later
 * passes to the sinks. The logger from getFullLogger writes to the primary and full sinks, while
 * the one from getShortLogger also writes to the short sink. rollover, pingFull and pingShort hold
 * the pending object and then the lock while they swap queues and act on a sink; shutdown stops
 * the worker and clears the instance.
 */
package app;

import com.connection.util.Logger;

import pricing.TradingControl;

public abstract class AsyncLogger extends QueueThread {
  /**
   * Set only through install and cleared by shutdown, so getInstance returns null before install
   * and after shutdown.
   */
  private static AsyncLogger instance;
  /**
   * Static but assigned by every constructor call, so the getters return the inner logger of the
   * most recently built AsyncLogger, and its tasks post to that object.
   */
  private static Logger fullLogger;
  private static Logger shortLogger;

  protected abstract LogSink getPrimarySink();

  protected abstract LogSink getFullSink();

  protected abstract LogSink getShortSink();

  public abstract boolean accepts(TarWriter action);

  public AsyncLogger() {
    super(" LogThread");
    // fullLogger gets a ShortLogger, which writes to the primary and full sinks; shortLogger gets
    // a FullLogger, which adds the short sink.
    this.fullLogger = new ShortLogger();
    this.shortLogger = new FullLogger();
  }

  public static AsyncLogger getInstance() {
    return instance;
  }

  public static Logger getFullLogger() {
    return fullLogger;
  }

  public static Logger getShortLogger() {
    return shortLogger;
  }

  /**
   * Requires install to have run, since stopWorker is called on instance without a null check.
   */
  public static void shutdown() {
    instance.stopWorker();
    instance = null;
  }

  /**
   * Publishes the instance before starting its worker, so getInstance already returns it when the
   * worker begins.
   */
  protected static void install(AsyncLogger asynclogger) {
    instance = asynclogger;
    instance.startWorker();
  }

  /**
   * Builds prefix + "[" + thread + "]: " + message and leaves out a null prefix, e.g. format("WARN
   * ", "disk full", "main") gives "WARN [main]: disk full"; a null message or thread name appears
   * as the text "null".
   */
  public static String format(String s, String s1, String s2) {
    StringBuilder stringbuilder = (s != null) ? new StringBuilder(s) : new StringBuilder();
    stringbuilder.append('[').append(s2).append("]: ").append(s1);
    return stringbuilder.toString();
  }

  /**
   * Writes out the entries posted so far and closes the sinks, e.g. when the platform shuts down.
   */
  public void flushLogs() {
    // rollover flushes the full and short sinks before flushSinks closes all three, so flushing
    // happens before closing.
    rollover();
    flushSinks();
  }

  /**
   * Adds the current log files to the archive; false when they could not be read.
   */
  public boolean writeLogs(TarWriter tar) {
    // The result comes entirely from the subclass's accepts.
    return accepts(tar);
  }

  public void flushSinks() {
    // Closes the primary, full and short sinks in that order; an exception from one leaves the
    // later ones open.
    this.getPrimarySink().close();
    this.getFullSink().close();
    this.getShortSink().close();
  }

  public void pingFull() {
    final String s = Thread.currentThread().getName();
    // Takes the object from takePending and then getLock, the same order rollover and pingShort
    // use, and holds both while swapping queues and writing the caller's thread name as a warning
    // to the full sink.
    synchronized (this.takePending()) {
      synchronized (this.getLock()) {
        this.swapQueues();
        this.getFullSink().logWarn(s);
      }
    }
  }

  public void pingShort() {
    final String s = Thread.currentThread().getName();
    // Same as pingFull, but the thread name goes to the short sink.
    synchronized (this.takePending()) {
      synchronized (this.getLock()) {
        this.swapQueues();
        this.getShortSink().logWarn(s);
      }
    }
  }

  public void rollover() {
    synchronized (this.takePending()) {
      synchronized (this.getLock()) {
        this.swapQueues();
        // Only the full and short sinks are flushed here; the primary sink is not.
        this.getFullSink().flush();
        this.getShortSink().flush();
      }
    }
  }

  public static String describe(Throwable throwable) {
    // Passes the message, the literal ", class: " and the fully qualified class name to
    // StringUtils.concat; a throwable without a message passes null as the first argument.
    return StringUtils.concat((Object) throwable.getMessage(), (Object) ", class: ", (Object) throwable.getClass().getName());
  }

  /**
   * Bound to the constructing AsyncLogger; each call becomes a LogTask posted to it, and the task
   * writes to the primary and full sinks only.
   */
  private class ShortLogger implements Logger {
    public boolean isLoginPending() {
      return TradingControl.isLoginPending();
    }

    public boolean isFineEnabled() {
      // The fine and trace checks read only the primary sink, even though entries also go to other
      // sinks.
      return getPrimarySink().isFineEnabled();
    }

    public boolean isTraceEnabled() {
      return getPrimarySink().isTraceEnabled();
    }

    public String describe(Throwable throwable) {
      return AsyncLogger.describe(throwable);
    }

    public void logInfo(String s) {
      this.logInfo(s, false);
    }

    public void logInfo(final String s, final boolean flag) {
      // The message and flag are captured as final locals, and formatting is deferred until the
      // task runs.
      AsyncLogger.this.post(new LogTask() {
        public void run() {
          String line = AsyncLogger.format((String) null, s, threadName);
          getPrimarySink().logInfo(line, flag, time);
          getFullSink().logInfo(line, flag, time);
        }
      });
    }

    /**
     * Plain text reaches the sinks unformatted, without thread name, prefix or timestamp.
     */
    public void logPlain(final String s) {
      AsyncLogger.this.post(new LogTask() {
        public void run() {
          getPrimarySink().logPlain(s);
          getFullSink().logPlain(s);
        }
      });
    }

    @Override
    public void logWarn(final String s) {
      AsyncLogger.this.post(new LogTask() {
        public void run() {
          String s1 = AsyncLogger.format("WARN ", s, threadName);
          getPrimarySink().logWarnTimed(s1, time);
          getFullSink().logWarnTimed(s1, time);
        }
      });
    }

    public void logError(String s) {
      this.logError(s, (Throwable) null);
    }

    public void logError(Exception exception) {
      this.logError((String) null, (Throwable) exception);
    }

    public void logError(final String s, final Throwable throwable) {
      AsyncLogger.this.post(new LogTask() {
        public void run() {
          // When only a throwable is given, as from logError(Exception), its message becomes the
          // text; when both are null, the line reads "ERR [name]: null".
          String line = AsyncLogger.format("ERR ", (throwable != null && s == null) ? throwable.getMessage() : s, threadName);
          getPrimarySink().logError(line, throwable, time);
          getFullSink().logError(line, throwable, time);
        }
      });
    }
  }

  /**
   * Works like ShortLogger, but every entry also goes to the short sink.
   */
  private class FullLogger implements Logger {
    public boolean isLoginPending() {
      return TradingControl.isLoginPending();
    }

    public boolean isFineEnabled() {
      return getPrimarySink().isFineEnabled();
    }

    public boolean isTraceEnabled() {
      return getPrimarySink().isTraceEnabled();
    }

    public String describe(Throwable throwable) {
      return AsyncLogger.describe(throwable);
    }

    public void logInfo(String s) {
      this.logInfo(s, false);
    }

    public void logInfo(final String s, final boolean flag) {
      AsyncLogger.this.post(new LogTask() {
        public void run() {
          String line = AsyncLogger.format((String) null, s, threadName);
          getPrimarySink().logInfo(line, flag, time);
          getFullSink().logInfo(line, flag, time);
          getShortSink().logInfo(line, flag, time);
        }
      });
    }

    public void logPlain(final String s) {
      AsyncLogger.this.post(new LogTask() {
        public void run() {
          getPrimarySink().logPlain(s);
          getFullSink().logPlain(s);
          getShortSink().logPlain(s);
        }
      });
    }

    public void logWarn(final String s) {
      AsyncLogger.this.post(new LogTask() {
        public void run() {
          String line = AsyncLogger.format("WARN ", s, threadName);
          getPrimarySink().logWarnTimed(line, time);
          getFullSink().logWarnTimed(line, time);
          getShortSink().logWarnTimed(line, time);
        }
      });
    }

    public void logError(String s) {
      this.logError(s, (Throwable) null);
    }

    public void logError(Exception exception) {
      this.logError((String) null, (Throwable) exception);
    }

    public void logError(final String s, final Throwable throwable) {
      AsyncLogger.this.post(new LogTask() {
        public void run() {
          String line = AsyncLogger.format("ERR ", (throwable != null && s == null) ? throwable.getMessage() : s, threadName);
          getPrimarySink().logError(line, throwable, time);
          getFullSink().logError(line, throwable, time);
          getShortSink().logError(line, throwable, time);
        }
      });
    }
  }

  /**
   * The constructor runs on the posting thread when the anonymous subclass is created, so
   * threadName and time record the caller and the moment of the call, not the moment the task
   * runs.
   */
  private abstract static class LogTask implements Runnable {
    final String threadName;
    final long time;

    LogTask() {
      this.threadName = Thread.currentThread().getName();
      this.time = System.currentTimeMillis();
    }
  }
}
