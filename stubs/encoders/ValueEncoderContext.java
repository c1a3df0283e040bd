// Stand-in for the Firebase encoders API: the value being written.
package encoders;

import java.io.IOException;

public interface ValueEncoderContext {
  ValueEncoderContext writeString(String value) throws IOException;

  ValueEncoderContext writeBoolean(boolean value) throws IOException;
}
