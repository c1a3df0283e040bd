// Stand-in for AndroidX's scroll feedback callbacks.
package scroll;

public interface ScrollCallbacks {
  void onScrollProgress(int deviceId, int source, int axis, int delta);

  void onScrollLimit(int deviceId, int source, int axis, boolean atStart);
}
