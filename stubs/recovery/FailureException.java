// Stand-in for the failure that an AndroidX FailureHandler is given.
package recovery;

public class FailureException extends Exception {
  public FailureException(String message) {
    super(message);
  }
}
