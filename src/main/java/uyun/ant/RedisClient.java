/*
 * Pushes events to and pops events from Redis lists through a Jedis pool, with list keys built by
 * formatting a key template with a name. connect creates the pool, so it must run before emit, get
 * or close. emit stamps the controller id into the header, serializes the event to JSON and
 * left-pushes it. The get variants block on a right-pop and deserialize the popped value. Jedis
 * connection errors are rethrown as AntcomConnectionException naming the host, port and action.
 */
package uyun.ant;

import java.util.Arrays;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.exceptions.JedisConnectionException;

import uyun.ant.event.Event;
import uyun.ant.event.EventHelper;
import uyun.ant.exception.AntcomConnectionException;
import uyun.ant.utils.Constants;

public class RedisClient {

    String host;
    int port;
    /**
     * Passed to JedisPool only when connect builds the pool, so it must be set (as Client.auth
     * does) before connect.
     */
    String password;

    int reconnectInterval;
    /**
     * Written into the ctrl field of every emitted header, and names the reply list that getResp
     * reads.
     */
    String controllerId;

    boolean close = false;

    /**
     * Null until connect runs.
     */
    JedisPool jedisPool;
    private final Logger log = LoggerFactory.getLogger(getClass());

    RedisClient() {
    }

    RedisClient(String host, int port, String controllerId) {
        this.host = host;
        this.port = port;
        this.controllerId = controllerId;
    }

    public void connect() {
        connect(1);
    }

    public void connect(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
        jedisPool = new JedisPool(new GenericObjectPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, password, Protocol.DEFAULT_DATABASE, null);
        // Borrows one connection to fail early if the server can't be reached; try-with-resources
        // hands it back to the pool.
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.connect();
        } catch (JedisConnectionException e) {
            throw fail("connect", e);
        }
    }

    public void close() {
        this.close = true;
        jedisPool.destroy();
        log.info("client closing ...");
    }

    /**
     * 发送事件
     *
     * @param event
     *
     * @return 是否成功
     */
    public boolean emit(Event event) {
        try (Jedis jedis = jedisPool.getResource()) {
            // setCtrlId changes the caller's event in place before it is serialized; the template
            // is formatted with a null name.
            jedis.lpush(genKey(Constants.EMIT_KEY, null), EventHelper.serialize(setCtrlId(event)));
            return true;
        } catch (JedisConnectionException e) {
            throw fail("emit", e);
        }
    }

    private Event setCtrlId(Event event) {
        event.getHeader().setCtrl(controllerId);
        return event;
    }

    /**
     * 获取事件
     *
     * @param names 从哪获取
     *
     * @return 事件
     */
    public Event get(String... names) {
        // A timeout of 0 makes brpop wait without limit.
        return get(0, names);
    }

    public Event get(int timeout, String... names) {
        return get(timeout, Constants.GET_KEY, names);
    }

    /**
     * RPC's reader thread calls this in a loop, waiting without limit on the reply list of one
     * controller.
     */
    Event getResp(String controllerId) {
        return get(0, Constants.RPC_REPLY_KEY, new String[]{controllerId});
    }

    /**
     * 获取事件 - low level
     *
     * @param timeout 3 == 3000ms
     * @param target  格式 "antcom:event:%s"
     * @param names   target 的替代参数
     *
     * @return 事件
     */
    private Event get(int timeout, String target, String... names) {
        try (Jedis jedis = jedisPool.getResource()) {
            // brpop pops from the first non-empty key in order and returns [key, value], so index
            // 1 is the serialized event.
            return EventHelper.deserialize(jedis.brpop(timeout, genKeys(target, names)).get(1));
        } catch (JedisConnectionException e) {
            throw fail("get", e);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            // brpop returns an empty list (null in some Jedis versions) when the timeout expires
            throw new AntcomConnectionException("get: time out", e);
        }
    }

    private String[] genKeys(String target, String... names) {
        // With template "antcom:event:%s", names "a" and "b" give keys "antcom:event:a" and
        // "antcom:event:b".
        return Arrays.stream(names).map(name -> genKey(target, name)).toArray(String[]::new);
    }

    private String genKey(String target, String name) {
        return String.format(target, name);
    }

    private AntcomConnectionException fail(String action, Throwable cause) {
        return new AntcomConnectionException("connection to " + host + ":" + port + " broke, " + action + " failed", cause);
    }

}
