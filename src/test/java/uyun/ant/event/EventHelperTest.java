/*
 * Round-trip tests of EventHelper's two encodings, JSON text and the binary frame, on one sample
 * event. The JSON test also fixes the exact top-level keys. The frame test writes and reads with
 * separate instances and then checks, through the reader's getters, what fromBytes parsed.
 */
package uyun.ant.event;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EventHelperTest {

    private static Event<Map<String, Object>> sample() {
        Map<String, Object> body = new HashMap<>();
        body.put("message", "磁盘已满");
        // The value is 3.0, not 3, because Gson reads JSON numbers in a Map back as Double; an
        // Integer here would make the body comparison fail.
        body.put("level", 3.0);
        // a header longer than 127 bytes, with multi-byte characters in its name
        List<String> path = Collections.nCopies(10, "host-0001.example");
        return Event.create("告警.raise", path, body);
    }

    @Test
    public void jsonRoundTrip() {
        Event<Map<String, Object>> event = sample();
        String json = EventHelper.serialize(event);
        // Exactly these four keys: nothing else is written at the top level.
        assertEquals(new HashSet<>(Arrays.asList("v", "id", "headers", "body")),
                JsonParser.parseString(json).getAsJsonObject().keySet());

        Event back = EventHelper.deserialize(json);
        assertEquals(event.getId(), back.getId());
        assertEquals("告警.raise", back.getHeader().getName());
        assertEquals(event.getBody(), back.getBody());
    }

    @Test
    public void binaryFrameRoundTrip() {
        Event<Map<String, Object>> event = sample();
        byte[] frame = new EventHelper().toBytes(event);
        assertEquals("ANT!", new String(frame, 0, 4, StandardCharsets.US_ASCII));

        // A fresh instance reads the frame, so nothing kept from writing can help the read.
        EventHelper reader = new EventHelper();
        Event back = reader.fromBytes(frame);
        assertEquals(1, (int) reader.getVersion());
        assertEquals(event.getId(), back.getId());
        assertEquals("告警.raise", back.getHeader().getName());
        assertEquals(event.getHeader().getPath(), back.getHeader().getPath());
        assertEquals(event.getBody(), back.getBody());
        // the body is gzip, and the frame ends where the body length says
        byte[] rawBody = reader.getRawBody();
        // 0x1f 0x8b are the two gzip magic bytes.
        assertEquals(0x1f, rawBody[0] & 0xff);
        assertEquals(0x8b, rawBody[1] & 0xff);
        // The header is followed by a 4-byte body length and then the body, so nothing trails the
        // body.
        assertEquals(frame.length, reader.getHeaderEnd() + 4 + reader.getBodyLen());
    }
}
