/*
 * Holds an event header's routing and metadata fields, with setters that return this so a header
 * can be built in one chain. Gson reads and writes the private fields, so JSON keys are the short
 * field names (bcst, r2c, r2e, gzip, ctrl), while some accessors use other names, such as
 * getBroadcast and getCompress. Unset fields stay null, and the Boolean fields are boxed, so null
 * is not the same as false.
 */
package uyun.ant.event;

import java.util.List;

public class Header {
    /**
     * RPC stores replies under this name, and WebSocketClient picks listeners by it.
     */
    private String name;  //编号@事件名称@用户名, name只能是用户自己的name
    private String id;
    private String pid; // 事件id
    private Boolean bcst; // broadcast
    private String r2c; // reply to controller
    private String r2e; // reply_to_event
    private List<String> from; //起始者 可以是多个
    private List<String> path; // 传播路径，一个
    private List<String> reply;  // 返回路径，带repeater
    /**
     * EventHelper checks this to decide whether the body is gzip-compressed JSON; every Event
     * constructor sets it to true.
     */
    private Boolean gzip; // 用于判断body是否压缩了， 然后在body转json之后是否进行压缩
    /**
     * RedisClient.emit overwrites this with its own controllerId before pushing.
     */
    private String ctrl; // controller id

    public String getName() {
        return name;
    }

    public Header setName(String name) {
        this.name = name;
        return this;
    }

    public String getId() {
        return id;
    }

    public Header setId(String id) {
        this.id = id;
        return this;
    }

    public String getPid() {
        return pid;
    }

    public Header setPid(String pid) {
        this.pid = pid;
        return this;
    }

    public Boolean getBroadcast() {
        return bcst;
    }

    public Header setBroadcast(Boolean isBroadcast) {
        this.bcst = isBroadcast;
        return this;
    }

    public String getR2c() {
        return r2c;
    }

    public Header setR2c(String r2c) {
        this.r2c = r2c;
        return this;
    }

    public String getR2e() {
        return r2e;
    }

    public Header setR2e(String r2e) {
        this.r2e = r2e;
        return this;
    }

    public List<String> getFrom() {
        return from;
    }

    public Header setFrom(List<String> from) {
        this.from = from;
        return this;
    }

    public List<String> getPath() {
        return path;
    }

    public Header setPath(List<String> path) {
        this.path = path;
        return this;
    }

    public List<String> getReply() {
        return reply;
    }

    public Header setReply(List<String> reply) {
        this.reply = reply;
        return this;
    }

    public Boolean getCompress() {
        return gzip;
    }

    public Header setCompress(Boolean isCompressed) {
        this.gzip = isCompressed;
        return this;
    }


    public String getCtrl() {
        return ctrl;
    }

    public Header setCtrl(String ctrl) {
        this.ctrl = ctrl;
        return this;
    }
}
