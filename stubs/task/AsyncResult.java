// Stand-in for a Play services task: a result the caller can wait for and read.
package task;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class AsyncResult {
  private final Future<?> future;

  public AsyncResult(Future<?> future) {
    this.future = future;
  }

  /** Waits for the work to end and answers its value. */
  public Object get() throws InterruptedException, ExecutionException {
    // Blocks; Task.getResult throws while unfinished instead.
    return future.get();
  }
}
