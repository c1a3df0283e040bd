// Stand-in for the Firebase components API's provider of a value.
package inject;

public interface ValueProvider {
  Object get();
}
