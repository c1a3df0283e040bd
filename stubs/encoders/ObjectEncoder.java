// Stand-in for the Firebase encoders API: writes an object's fields to an ObjectEncoderContext.
package encoders;

import java.io.IOException;

public interface ObjectEncoder {
  void encode(Object object, Object encoderContext) throws IOException;
}
