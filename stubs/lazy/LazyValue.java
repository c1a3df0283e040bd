// Stand-in for the Firebase components API's lazy value: its provider runs once, on first get().
package lazy;

import inject.ValueProvider;

public final class LazyValue implements ValueProvider {
  private final ValueProvider provider;
  private Object value;
  private boolean made;

  public LazyValue(ValueProvider provider) {
    this.provider = provider;
  }

  @Override
  public synchronized Object get() {
    if (!made) {
      value = provider.get();
      made = true;
    }
    return value;
  }
}
