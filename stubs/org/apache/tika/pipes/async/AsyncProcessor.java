// Stand-in for Tika's async pipes processor: only HeartbeatTask's default branch names it, and no
// job of this app reaches that branch.
package org.apache.tika.pipes.async;

public class AsyncProcessor {
  public static Object b(AsyncProcessor processor) throws Exception {
    throw new UnsupportedOperationException("Tika's async pipes are not part of this app.");
  }
}
