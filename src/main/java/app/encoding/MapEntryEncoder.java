/*
 * Encodes objects according to kind. Kind 1 writes a Map.Entry as a JSON object with key and value
 * fields through writeObject. Kind 0 and any other value throw EncodingException naming the
 * object's class, which makes such an instance an error-raising last resort for JsonValueWriter's
 * fallback.
 */
package app.encoding;

import java.io.IOException;
import java.util.Map;

import descriptors.MapEntryFields;
import encoders.EncodingException;
import encoders.ObjectEncoder;
import encoders.ObjectEncoderContext;

public final class MapEntryEncoder implements ObjectEncoder {
    public final int kind;

    public MapEntryEncoder(int kind) {
        this.kind = kind;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void encode(Object object, Object encoderContext) throws IOException {
        switch (kind) {
            case 0:
                throw new EncodingException("Couldn't find encoder for type " + object.getClass().getCanonicalName());
            case 1:
                // The context's skipNulls setting decides whether a null key or value appears in
                // the output.
                Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) object;
                ObjectEncoderContext context = (ObjectEncoderContext) encoderContext;
                context.writeObject(MapEntryFields.key, entry.getKey());
                context.writeObject(MapEntryFields.value, entry.getValue());
                return;
            default:
                throw new EncodingException("Couldn't find encoder for type " + object.getClass().getCanonicalName());
        }
    }
}
