// Stand-in for an AndroidX handler of a failure.
package recovery;

public interface FailureHandler {
  Object handleFailure(FailureException exc);
}
