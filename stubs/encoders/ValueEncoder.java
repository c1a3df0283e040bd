// Stand-in for the Firebase encoders API: writes a value to a ValueEncoderContext.
package encoders;

import java.io.IOException;

public interface ValueEncoder {
  void encode(Object object, Object encoderContext) throws IOException;
}
