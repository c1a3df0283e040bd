// Stand-in for AndroidX Lifecycle's view-model creation extras.
package creation;

public class CreationParams {
}
