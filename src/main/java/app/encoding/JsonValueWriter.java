/*
 * Serializes object graphs to JSON through Android's JsonWriter. writeValue dispatches on the
 * runtime type in this order: null, numbers, byte arrays as Base64, other arrays and collections
 * as JSON arrays, string-keyed maps as objects, registered object encoders, registered value
 * encoders, enum names, and finally the fallback encoder. Encoders are handed this same instance
 * and call its write methods, which write a property name and then recurse through writeValue, so
 * nesting works by recursion. skipNulls decides whether null properties are omitted or written as
 * JSON null.
 */
package app.encoding;

import android.util.Base64;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import encoders.EncodingException;
import encoders.FieldName;
import encoders.ObjectEncoder;
import encoders.ObjectEncoderContext;
import encoders.ValueEncoder;
import encoders.ValueEncoderContext;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class JsonValueWriter implements ObjectEncoderContext, ValueEncoderContext {

    public final boolean active;
    public final JsonWriter writer;
    // Keyed by exact runtime class, so a subclass of a registered type does not match its parent's
    // entry and falls through to the later cases.
    public final Map objectEncoders;
    public final Map valueEncoders;
    // Used only when no earlier case matches; its output is placed between beginObject and
    // endObject.
    public final ObjectEncoder fallbackEncoder;
    // When true, a null property is omitted entirely, name included; when false it is written as
    // "name": null.
    public final boolean skipNulls;

    public JsonValueWriter(BufferedWriter writer, HashMap objectEncoders,
                           HashMap valueEncoders, MapEntryEncoder fallbackEncoder, boolean skipNulls) {
        this.active = true;
        this.writer = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.skipNulls = skipNulls;
    }

    @Override
    public final ObjectEncoderContext writeInt(FieldName field, int value) throws IOException {
        checkNotClosed();
        writer.name(field.name);
        checkNotClosed();
        writer.value(value);
        return this;
    }

    /**
     * Writes a named long value to the object being worked on.
     */
    @Override
    public final ObjectEncoderContext writeLong(FieldName field, long value) throws IOException {
        checkNotClosed();
        writer.name(field.name);
        checkNotClosed();
        writer.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext writeObject(FieldName name, Object obj) throws IOException {
        // With skipNulls, a null obj writes neither name nor value, so writeObject(f, null) leaves
        // the output unchanged.
        if (this.skipNulls) {
            if (obj == null) {
                return this;
            }
            checkNotClosed();
            this.writer.name(name.name);
            this.writeValue(obj);
            return this;
        }

        checkNotClosed();
        this.writer.name(name.name);
        if (obj == null) {
            // Without skipNulls the name has already been written, so the JSON gets the pair
            // "name": null.
            this.writer.nullValue();
            return this;
        }
        this.writeValue(obj);
        return this;
    }

    @Override
    public final ValueEncoderContext writeString(String value) throws IOException {
        checkNotClosed();
        writer.value(value);
        return this;
    }

    @Override
    public final ValueEncoderContext writeBoolean(boolean value) throws IOException {
        checkNotClosed();
        writer.value(value);
        return this;
    }

    /** Throws an exception if {@code active} is false. */
    public final void checkNotClosed() {
        if (!this.active) {
            throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
        }
    }

    /** Converts {@code value} to JSON and writes to {@code writer}, using {@link ObjectEncoder}s and {@link ValueEncoder}s as necessary. */
    public final JsonValueWriter writeValue(Object value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return this;
        } else if (value instanceof Number) {
            writer.value((Number) value);
            return this;
        } else if (value.getClass().isArray()) {
            // A byte array becomes one Base64 string instead of a number array; for example {1, 2,
            // 3} is written as "AQID", and NO_WRAP keeps line breaks out of the string.
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                checkNotClosed();
                writer.value(Base64.encodeToString(bytes, Base64.NO_WRAP));
                return this;
            } else {
                this.writer.beginArray();
                if (value instanceof int[]) {
                    for (int i : (int[]) value) {
                        writer.value(i);
                    }
                } else if (value instanceof long[]) {
                    for (long l : (long[]) value) {
                        checkNotClosed();
                        writer.value(l);
                    }
                } else if (value instanceof double[]) {
                    for (double d : (double[]) value) {
                        writer.value(d);
                    }
                } else if (value instanceof boolean[]) {
                    for (boolean b : (boolean[]) value) {
                        writer.value(b);
                    }
                } else if (value instanceof Number[]) {
                    // Boxed elements go back through writeValue, so a null element is written as
                    // JSON null.
                    for (Number d : (Number[]) value) {
                        writeValue(d);
                    }
                } else {
                    // Any other array is treated as Object[] and each element is recursed, so
                    // nested arrays become nested JSON arrays.
                    for (Object o : (Object[]) value) {
                        writeValue(o);
                    }
                }
                this.writer.endArray();
                return this;
            }
        } else if (value instanceof Collection) {
            Collection<?> collection = (Collection<?>) value;
            this.writer.beginArray();
            for (Object element : collection) {
                this.writeValue(element);
            }
            this.writer.endArray();
            return this;
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            this.writer.beginObject();
            // Each entry goes through writeNamedValue, so skipNulls also applies to map values.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                try {
                    String propertyName = (String) key;
                    this.writeNamedValue(entry.getValue(), propertyName);
                } catch (ClassCastException e) {
                    throw new EncodingException(String.format("Only String keys are currently supported in maps, got %s of type %s instead.",
                            key, key.getClass()), e);
                }
            }
            this.writer.endObject();
            return this;
        }

        // Object encoders are looked up before value encoders and before the enum check, so an
        // encoder registered for an enum type overrides the name() output.
        ObjectEncoder objectEncoder = (ObjectEncoder) this.objectEncoders.get(value.getClass());
        if (objectEncoder != null) {
            // The braces are written here, so an object encoder only writes name and value pairs.
            this.writer.beginObject();
            objectEncoder.encode(value, this);
            this.writer.endObject();
            return this;
        }

        ValueEncoder valueEncoder = (ValueEncoder) this.valueEncoders.get(value.getClass());
        if (valueEncoder != null) {
            // A value encoder writes exactly one bare value, with no enclosing object.
            valueEncoder.encode(value, this);
            return this;
        } else if (value instanceof Enum<?>) {
            checkNotClosed();
            writer.value(((Enum<?>) value).name());
            return this;
        }

        // With a MapEntryEncoder whose kind is not 1 as the fallback, encode throws
        // EncodingException naming the class after beginObject has already been written.
        this.writer.beginObject();
        this.fallbackEncoder.encode(value, this);
        this.writer.endObject();

        return this;
    }

    /** Writes {@code object} as a property named {@code name} of the object currently being constructed, skipping nulls if configured to. */
    public final JsonValueWriter writeNamedValue(Object object, String name) throws IOException {
        // Mirrors writeObject but takes a plain String name, which is what map keys supply.
        if (this.skipNulls) {
            if (object == null) {
                return this;
            }
            checkNotClosed();

            this.writer.name(name);
            this.writeValue(object);
            return this;
        }

        checkNotClosed();
        this.writer.name(name);
        if (object == null) {
            this.writer.nullValue();
            return this;
        }
        this.writeValue(object);
        return this;
    }
}
