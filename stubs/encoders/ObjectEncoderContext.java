// Stand-in for the Firebase encoders API: the object being written.
package encoders;

import java.io.IOException;

public interface ObjectEncoderContext {
  ObjectEncoderContext writeInt(FieldName field, int value) throws IOException;

  ObjectEncoderContext writeLong(FieldName field, long value) throws IOException;

  ObjectEncoderContext writeObject(FieldName field, Object obj) throws IOException;
}
