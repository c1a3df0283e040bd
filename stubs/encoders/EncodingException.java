// Stand-in for the Firebase encoders API: a value could not be encoded.
package encoders;

import java.io.IOException;

public class EncodingException extends IOException {
  public EncodingException(String message) {
    super(message);
  }

  public EncodingException(String message, Throwable cause) {
    super(message, cause);
  }
}
