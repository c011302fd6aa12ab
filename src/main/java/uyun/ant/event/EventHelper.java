/*
 * Converts events to and from JSON text, using one shared Gson, and to and from a binary layout
 * built up in serializedEvent. toBytes writes, in order: a 4-byte magic, a 1-byte version, the id
 * bytes, a 2-byte header length, the header JSON, a 4-byte body length, and the body bytes.
 * fromBytes stores the array, then reads the header, body and id by offsets taken from EventField
 * and the stored header length. Each instance holds one buffer at a time.
 */
package uyun.ant.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import uyun.ant.utils.ArrayUtil;
import uyun.ant.utils.Converter;

public class EventHelper {

    // -------------------- member -------------------
    private byte[] serializedEvent;

    // -------------------- function -------------------
    public byte[] getSerializedEvent() {
        return serializedEvent;
    }

    public EventHelper setSerializedEvent(byte[] serializedEvent) {
        this.serializedEvent = serializedEvent;
        return this;
    }


    // ---------- for serialize ---------
    public static String serialize(Event event) {
        return toJson(event);
    }

    /**
     * serializeNulls keeps null fields such as path as JSON null instead of dropping them.
     */
    static Gson gson = new GsonBuilder().serializeNulls().create();


    private static String toJson(Event event) {
        return gson.toJson(event);
    }

    public byte[] toBytes(Event event) {
        // Must come first, since it starts a new buffer; each later setter appends, so the order
        // of these calls is the byte layout.
        setMagicNumber(Event.getMagicNumber());
        setVersion(event.getVersion());
        setId(event.getId());
        setHeaderLen(event.getHeader());
        setHeader(event.getHeader());
        setBodyLen(event.getBody());
        setBody(event.getBody());
        return this.serializedEvent;
    }

    // ---------- for deserialize ---------
    public static Event deserialize(String json) {
        return fromJson(json);
    }

    /**
     * 将json 字符串转换为 Event对象
     *
     * @param json 字符串
     * @return Event对象
     */
    private static Event fromJson(String json) {
        // The body type is erased, so Gson gives maps, lists and Double values for JSON objects,
        // arrays and numbers.
        return gson.fromJson(json, Event.class);
    }

    public Event fromBytes(byte[] serializedEvent) {
        return fromBytes(serializedEvent, Object.class);
    }

    public Event fromBytes(byte[] serializedEvent, Class cls) {
        this.serializedEvent = serializedEvent;
        // getBody reads the header's compress flag, so the header must be readable from the buffer
        // first.
        Event event = Event.create(getHeader(), getBody(cls));
        // Replaces the fresh id Event's constructor assigned with the stored one.
        event.setId(getId());
        return event;
    }

    // ------------------------------ low level function -------------------------------
    private byte[] getRawField(EventField eventField) {
        int from = EventField.getFieldStart(eventField);
        int to = EventField.getFieldEnd(eventField);
        // copyOfRange fills with zeros past the end of the buffer, and throws if from is beyond
        // it.
        return Arrays.copyOfRange(this.serializedEvent, from, to);
    }

    private byte[] getRawField(int from, int to) {
        return Arrays.copyOfRange(this.serializedEvent, from, to);
    }

    private void appendIntAsBytes(Integer value, int bytesLength) {
        // Keeps the last bytesLength of the 4 bytes; for the 2-byte header length those are bytes
        // 2 and 3.
        byte[] bytes = Arrays.copyOfRange(Converter.intToBytes(value), Integer.BYTES - bytesLength, Integer.BYTES);
        this.serializedEvent = ArrayUtil.join(this.serializedEvent, bytes);
    }

    // -------------------------------------- magic number -----------------------------------
    public String getMagicNumber() {
        return Converter.bytesToString(getRawField(EventField.MAGIC_NUMBER));
    }

    public void setMagicNumber(String magic_number) {
        byte[] bytes = magic_number.getBytes(StandardCharsets.US_ASCII);
        // "ANT!" is exactly 4 ASCII bytes; a shorter string would be padded with zeros.
        this.serializedEvent = Arrays.copyOfRange(bytes, 0, EventField.getFieldLength(EventField.MAGIC_NUMBER));
    }


    // -------------------------------------- version -----------------------------------
    public Integer getVersion() {
        return Converter.bytesToInt(getRawField(EventField.VERSION));
    }

    public void setVersion(Integer version) {
        this.appendIntAsBytes(version, EventField.getFieldLength(EventField.VERSION));
    }


    // ---------------------------------- id -----------------------------------------
    public String getId() {
        return Converter.bytesToHexString(getRawField(EventField.ID));
    }

    public void setId(String id) {
        // getId reads back 16 bytes at offset 5, so the id must decode to 16 bytes.
        this.serializedEvent = ArrayUtil.join(this.serializedEvent, Converter.hexStringToBytes(id));
    }


    // ---------------------------------- header len ---------------------------------
    public Integer getHeaderLen() {
        return Converter.bytesToInt(getRawField(EventField.HEADER_LEN));
    }

    public void setHeaderLen(Header header) {
        // Header JSON is encoded twice, here and in setHeader; both use toJsonfyBytes, so the
        // length matches while the header is unchanged.
        Integer len = Converter.toJsonfyBytes(header).length;
        this.appendIntAsBytes(len, EventField.getFieldLength(EventField.HEADER_LEN));
    }


    // ---------------------------------- header -------------------------------------
    public Integer getHeaderEnd() {
        Integer headerLenEnd = EventField.getFieldEnd(EventField.HEADER_LEN);
        // A 100-byte header ends at 23+100=123.
        return headerLenEnd + getHeaderLen();
    }

    public byte[] getRawHeader() {
        Integer from = EventField.getFieldEnd(EventField.HEADER_LEN);
        Integer to = from + getHeaderLen();
        return getRawField(from, to);
    }

    public Header getHeader() {
        String headerJsonStr = Converter.bytesToString(getRawHeader());
        return gson.fromJson(headerJsonStr, Header.class);
    }

    public void setHeader(Header header) {
        byte[] bytes = Converter.toJsonfyBytes(header);
        this.serializedEvent = ArrayUtil.join(this.serializedEvent, bytes);
    }


    // ---------------------------------- body len  ----------------------------------
    public Integer getBodyLen() {
        // Read right after the header, not at BODY_LEN's fixed offset: with the header ending at
        // 123, it covers bytes 123 to 127, and the body starts at 127.
        Integer from = this.getHeaderEnd();
        Integer to = from + EventField.getFieldLength(EventField.BODY_LEN);
        byte[] byteLen = this.getRawField(from, to);
        return Converter.bytesToInt(byteLen);
    }

    public void setBodyLen(Object body) {
        Integer len = createBytedBody(body).length;
        this.appendIntAsBytes(len, EventField.getFieldLength(EventField.BODY_LEN));
    }


    // ---------------------------------- body  -------------------------------------
    public byte[] getRawBody() {
        Integer from = this.getHeaderEnd() + EventField.getFieldLength(EventField.BODY_LEN);
        Integer to = from + getBodyLen();
        return this.getRawField(from, to);
    }

    public Object getBody(Class cls) {
        // Unboxing a missing gzip value throws NullPointerException.
        Boolean gzip = getHeader().getCompress();
        byte[] bytes = getRawBody();
        if (gzip) {
            return gson.fromJson(Converter.decompress(bytes), cls);
        } else {
            String jsonStr = Converter.bytesToString(bytes);
            return gson.fromJson(jsonStr, cls);
        }
    }

    public void setBody(Object body) {
        this.serializedEvent = ArrayUtil.join(this.serializedEvent, createBytedBody(body));
    }

    private byte[] createBytedBody(Object body) {
        // Reads the header back from the buffer, so it works only after setHeaderLen and setHeader
        // have appended it. setBodyLen and setBody each encode the body separately, and both
        // results must match.
        Boolean gzip = getHeader().getCompress();
        if (gzip) {
            String jsonStr = gson.toJson(body);
            return Converter.compress(jsonStr);
        } else {
            return Converter.toJsonfyBytes(body);
        }
    }


}
