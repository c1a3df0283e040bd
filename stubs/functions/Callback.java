// Stand-in for a Kotlin function type that AndroidX DataStore's edit takes.
package functions;

public interface Callback {
  Object invoke(Object argument);
}
