/*
 * Holds an event: a version, a fresh id, a Header and a generic body. Each constructor sets the
 * version to 1 and marks the header compressed. The name-based constructors build a new header
 * with an empty from list and the given path, or a null path. The create methods mirror the
 * constructors. EventHelper writes MAGIC_NUMBER as the first bytes of the binary form.
 */
package uyun.ant.event;

import java.util.ArrayList;
import java.util.List;

import uyun.ant.utils.UUIDUtil;

public class Event<T> {
    public static final String MAGIC_NUMBER = "ANT!";
    /**
     * Gson uses field names, so the version appears in JSON as "v".
     */
    private Integer v;  // version
    /**
     * Set before each constructor body runs; EventHelper.fromBytes replaces it with the id stored
     * in the bytes.
     */
    private String id = UUIDUtil.getUUID();  // uuid
    /**
     * JSON key is "headers", from the field name.
     */
    private Header headers;  // 事件包头
    private T body; // 事件包体

    public Event(Header header, T body) {
        setVersion(1);
        // Changes the passed header itself, replacing any gzip value it had.
        this.headers = header.setCompress(true);
        this.body = body;
    }

    public Event(String name, List<String> path, T body) {
        setVersion(1);
        this.headers = new Header().setName(name).setFrom(new ArrayList<>()).setPath(path).setCompress(true);
        this.body = body;
    }

    public Event(String name, T body) {
        setVersion(1);
        // Kept as JSON null on serialize, because EventHelper's Gson writes nulls.
        this.headers = new Header().setName(name).setFrom(new ArrayList<>()).setPath(null).setCompress(true);
        this.body = body;
    }

    public static <T> Event<T> create(Header header, T body) {
        return new Event<T>(header, body);
    }

    public static <T> Event<T> create(String name, List<String> path, T body) {
        return new Event<T>(name, path, body);
    }

    public static <T> Event<T> create(String name, T body) {
        return new Event<T>(name, body);
    }


    // --------------------- getter and setter ---------------------
    public static String getMagicNumber() {
        return MAGIC_NUMBER;
    }

    public Integer getVersion() {
        return v;
    }

    public Event setVersion(Integer v) {
        this.v = v;
        return this;
    }

    public String getId() {
        return id;
    }

    public Event setId(String id) {
        this.id = id;
        return this;
    }

    public Header getHeader() {
        return headers;
    }

    public Event setHeader(Header header) {
        this.headers = header;
        return this;
    }

    public T getBody() {
        return body;
    }

    public Event<T> setBody(T body) {
        this.body = body;
        return this;
    }
}
