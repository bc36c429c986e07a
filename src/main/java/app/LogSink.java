/*
 * Output target driven by AsyncLogger: its tasks call the log methods, rollover calls flush,
 * flushSinks calls close, and its loggers read the trace and fine checks from the primary sink.
 */
package app;

public abstract class LogSink {
  protected abstract void logInfo(String s, boolean flag, long time);

  protected abstract void logPlain(String s);

  protected abstract void logError(String s, Throwable throwable, long time);

  protected abstract void logWarn(String s);

  protected abstract void logWarnTimed(String s, long time);

  protected abstract void flush();

  protected abstract boolean isTraceEnabled();

  protected abstract boolean isFineEnabled();

  protected abstract void close();
}
