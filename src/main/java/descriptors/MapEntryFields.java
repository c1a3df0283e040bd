/*
 * The field names used when an entry is written as an object, "key" then "value".
 */
package descriptors;

import encoders.FieldName;

/** The two fields a Map.Entry is encoded with. */
public final class MapEntryFields {
    public static final FieldName key = new FieldName("key");
    public static final FieldName value = new FieldName("value");
}
