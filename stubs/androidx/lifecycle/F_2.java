// Stand-in for AndroidX Lifecycle's view model.
package androidx.lifecycle;

public class F_2 {
}
