/*
 * Writes one scalar as a bare JSON value: kind 0 writes the object as a String and any other kind
 * writes it as a Boolean. An object of the wrong type makes the cast throw ClassCastException.
 */
package app.encoding;

import java.io.IOException;

import encoders.ValueEncoder;
import encoders.ValueEncoderContext;

public final class ScalarValueEncoder implements ValueEncoder {

    public final int kind;

    public ScalarValueEncoder(int kind) {
        this.kind = kind;
    }

    @Override
    public final void encode(Object object, Object encoderContext) throws IOException {
        switch (kind) {
            case 0:
                ((ValueEncoderContext) encoderContext).writeString((String) object);
                return;
            default:
                ((ValueEncoderContext) encoderContext).writeBoolean((Boolean) object);
                return;
        }
    }
}
