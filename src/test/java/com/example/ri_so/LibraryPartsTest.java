/*
 * Robolectric tests for the shared library pieces: the JSON value writer with its encoders, the
 * heartbeat controller and store, and ListCodec. The json helper builds a writer from encoder
 * maps. decodePayload undoes the heartbeat payload's Base64 and gzip so the tests can compare
 * plain JSON. Heartbeat tests share prefs by persistence key, so a controller and a new
 * HeartbeatStore see the same data.
 */
package com.example.ri_so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.encoding.JsonValueWriter;
import app.encoding.MapEntryEncoder;
import app.encoding.ScalarValueEncoder;

import encoders.EncodingException;

import heartbeat.HeartbeatController;
import heartbeat.HeartbeatEntry;
import heartbeat.HeartbeatStore;
import heartbeat.HeartbeatTransaction;
import heartbeat.ListCodec;

import inject.ValueProvider;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import useragent.UserAgentSource;

import util.Helpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
  /**
   * The Robolectric application context, which backs the prefs each store opens.
   */
  final Context context = RuntimeEnvironment.getApplication();

  /**
   * SimpleEntry is written as an object through MapEntryEncoder, while String and Boolean get
   * scalar value encoders. skipNulls is passed through and decides whether null values are
   * written.
   */
  static String json(Object value, boolean skipNulls) throws IOException {
    HashMap<Class<?>, Object> objectEncoders = new HashMap<>();
    objectEncoders.put(AbstractMap.SimpleEntry.class, new MapEntryEncoder(1));
    HashMap<Class<?>, Object> valueEncoders = new HashMap<>();
    valueEncoders.put(String.class, new ScalarValueEncoder(0));
    valueEncoders.put(Boolean.class, new ScalarValueEncoder(1));
    StringWriter out = new StringWriter();
    JsonValueWriter writer = new JsonValueWriter(new BufferedWriter(out), objectEncoders, valueEncoders,
        new MapEntryEncoder(0), skipNulls);
    writer.writeValue(value);
    // The BufferedWriter holds output until it is flushed, so without this the string would be
    // incomplete.
    writer.writer.flush();
    return out.toString();
  }

  @Test
  public void jsonEncoderWritesEachKindOfValue() throws IOException {
    // A LinkedHashMap keeps insertion order, which the expected string relies on.
    Map<String, Object> order = new LinkedHashMap<>();
    order.put("id", 7);
    order.put("name", "Rice");
    order.put("paid", true);
    order.put("items", List.of(1.5, "x"));
    order.put("raw", new byte[] {1, 2, 3});
    order.put("counts", new long[] {4, 5});
    order.put("state", Thread.State.NEW);
    order.put("entry", new AbstractMap.SimpleEntry<>("k", null));
    order.put("note", null);

    // Numbers stay numbers, byte arrays become Base64 text, primitive arrays become JSON arrays,
    // enums are written by name, and a SimpleEntry becomes a key/value object.
    assertEquals("{\"id\":7,\"name\":\"Rice\",\"paid\":true,\"items\":[1.5,\"x\"],\"raw\":\"AQID\","
        + "\"counts\":[4,5],\"state\":\"NEW\",\"entry\":{\"key\":\"k\",\"value\":null},\"note\":null}",
        json(order, false));
    Map<String, Object> sparse = new LinkedHashMap<>();
    sparse.put("note", null);
    sparse.put("entry", new AbstractMap.SimpleEntry<>("k", null));
    // With skipNulls set, the null note disappears and the entry loses its null value, leaving
    // only its key.
    assertEquals("{\"entry\":{\"key\":\"k\"}}", json(sparse, true));
  }

  @Test
  public void jsonEncoderRefusesUnknownTypesAndNonStringKeys() {
    // A type with no encoder is refused with its class name, and a map with an Integer key is
    // refused too.
    EncodingException unknown = assertThrows(EncodingException.class, () -> json(new Object(), false));
    assertEquals("Couldn't find encoder for type java.lang.Object", unknown.getMessage());
    EncodingException key = assertThrows(EncodingException.class, () -> json(Map.of(1, "x"), false));
    assertTrue(key.getMessage().startsWith("Only String keys are currently supported in maps"));
  }

  static JSONObject decodePayload(Object payload) throws Exception {
    // Decodes URL-safe Base64 first, then gunzips, then reads the bytes as UTF-8 JSON.
    byte[] gzipped = Base64.getUrlDecoder().decode((String) payload);
    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
      return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
    }
  }

  HeartbeatController controller(String userAgent) {
    // Each controller gets a provider with a fixed agent string, so a test can switch agents
    // between flushes.
    ValueProvider agent = () -> (UserAgentSource) () -> userAgent;
    // Runnable::run runs the work at once on the calling thread, so each result is ready when the
    // call returns.
    return new HeartbeatController(context, "heartbeats", Set.of("riso"), agent, Runnable::run);
  }

  @Test
  public void heartbeatsAreRecordedOnceADayAndTakenAsAPayload() throws Exception {
    // Two flushes on the same day under different agents; the payload shows today's date only
    // under the later agent.
    controller("riso-1.0").flushHeartbeats();
    controller("riso-2.0").flushHeartbeats();
    String today = new HeartbeatStore(context, "heartbeats").formatDate(System.currentTimeMillis());

    JSONObject payload = decodePayload(controller("riso-2.0").getHeartbeatPayload().get());
    assertEquals("{\"heartbeats\":[{\"agent\":\"riso-2.0\",\"dates\":[\"" + today + "\"]}],\"version\":\"2\"}",
        payload.toString());

    // Taking the payload removed the dates and the count but not the last entry date, so a third
    // flush that day records nothing.
    controller("riso-3.0").flushHeartbeats();
    assertEquals(0, decodePayload(controller("riso-3.0").getHeartbeatPayload().get())
        .getJSONArray("heartbeats").length());
  }

  @Test
  public void theThirtiethDateDropsTheOldest() {
    HeartbeatStore store = new HeartbeatStore(context, "limit");
    // Thirty successive days for one agent. The store keeps 29 and drops the oldest, so the sorted
    // list runs from day 2 at index 0 to day 30 at index 28.
    for (int day = 1; day <= 30; day++) {
      String date = String.format("2026-01-%02d", day);
      store.dataStore.edit(new HeartbeatTransaction(store, date, "riso-1.0", Helpers.stringSetKey("riso-1.0")));
    }
    List<HeartbeatEntry> stored = store.getAllHeartbeats();
    assertEquals(1, stored.size());
    assertEquals(29, stored.get(0).dates.size());
    assertEquals("2026-01-02", stored.get(0).dates.get(0));
    assertEquals("2026-01-30", stored.get(0).dates.get(28));
  }

  @Test
  public void listCodecEncodesReadableJavaSerialization() throws Exception {
    List<Object> list = new ArrayList<>(Arrays.asList("Rice", 2));
    // The MIME decoder accepts line breaks in the Base64 text. The bytes are plain Java
    // serialization, read back with ObjectInputStream.
    byte[] bytes = Base64.getMimeDecoder().decode(new ListCodec().encodeToBase64(list));
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      assertEquals(list, in.readObject());
    }
  }

  @Test
  public void listCodecRefusesWhatCannotBeSerialized() {
    // A plain Object is not Serializable, and create(Object.class) throws.
    assertThrows(NotSerializableException.class, () -> new ListCodec().encodeToBase64(List.of(new Object())));
    assertThrows(UnsupportedOperationException.class, () -> new ListCodec().create(Object.class));
  }
}
