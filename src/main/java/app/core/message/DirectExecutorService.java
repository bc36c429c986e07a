/*
 * Runs each task synchronously inside execute, so the submit methods inherited from
 * AbstractExecutorService return only after the task has run. Shutdown is just a flag: isShutdown
 * and isTerminated both report it, shutdownNow has no queue to drain, and awaitTermination returns
 * true immediately without waiting.
 */
package app.core.message;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An {@link java.util.concurrent.ExecutorService} that executes each submitted task
 * directly using the caller's thread.
 * 
 */
public class DirectExecutorService extends AbstractExecutorService {

  private final AtomicBoolean shutdownRequested = new AtomicBoolean();

  @Override
  public void shutdown() {
    this.shutdownRequested.set(true);
  }

  @Override
  public List<Runnable> shutdownNow() {
    shutdown();
    return Collections.emptyList();
  }

  @Override
  public boolean isShutdown() {
    return this.shutdownRequested.get();
  }

  @Override
  public boolean isTerminated() {
    return this.shutdownRequested.get();
  }

  @Override
  public boolean awaitTermination(final long timeout, final TimeUnit unit) {
    return true;
  }

  @Override
  public void execute(final Runnable command) {
    command.run();
  }

}
