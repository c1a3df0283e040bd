// Stand-in for Play services task helpers and a DataStore key factory.
package util;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import prefs.PrefKey;

import task.AsyncResult;

public final class Helpers {
  /** Runs the callable on the executor. */
  public static AsyncResult submit(Executor executor, Callable<?> callable) {
    FutureTask<?> task = new FutureTask<>(callable);
    executor.execute(task);
    return new AsyncResult(task);
  }

  public static AsyncResult completedResult(Object value) {
    return new AsyncResult(CompletableFuture.completedFuture(value));
  }

  public static PrefKey stringSetKey(String name) {
    return new PrefKey(name);
  }
}
