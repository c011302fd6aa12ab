/*
 * Stand-in for the antcom event bus core, which can't be had here: a plain router for running and
 * testing this library, not the core itself. It pops each event from antcom:schedule:control; one
 * whose header reply is set goes to antcom:reply:REPLY[0], any other to antcom:event:NAME and to the
 * WebSocket sessions subscribed to NAME. Its WebSocket endpoint, ws://HOST:PORT/antcom, takes
 * _core.subscribe with body {"event_name": NAME} as a subscription of that session and routes any
 * other event the same way.
 */
package uyun.ant.stub;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import uyun.ant.event.Event;
import uyun.ant.event.EventHelper;
import uyun.ant.event.Header;
import uyun.ant.utils.Constants;

@ServerEndpoint("/antcom")
public class CoreStub {
    private static final Map<String, Set<Session>> subscribers = new ConcurrentHashMap<>();
    private static JedisPool pool;
    private static Thread mover;

    /**
     * Arguments: Redis host, Redis port, WebSocket port; defaults 127.0.0.1 6379 8025.
     */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 6379,
                args.length > 2 ? Integer.parseInt(args[2]) : 8025);
        mover.join();
    }

    /**
     * Starts the router and the WebSocket endpoint once per process; later calls do nothing.
     */
    public static synchronized void start(String redisHost, int redisPort, int wsPort) throws DeploymentException {
        if (mover != null) {
            return;
        }
        pool = new JedisPool(redisHost, redisPort);
        new Server("0.0.0.0", wsPort, "/", null, CoreStub.class).start();
        mover = new Thread(() -> {
            try (Jedis jedis = pool.getResource()) {
                while (true) {
                    String json = jedis.brpop(0, Constants.EMIT_KEY).get(1);
                    route(json, EventHelper.deserialize(json).getHeader());
                }
            }
        }, "core-stub");
        mover.start();
    }

    private static void route(String json, Header header) {
        try (Jedis jedis = pool.getResource()) {
            if (header.getReply() != null && !header.getReply().isEmpty()) {
                jedis.lpush(String.format(Constants.RPC_REPLY_KEY, header.getReply().get(0)), json);
                return;
            }
            jedis.lpush(String.format(Constants.GET_KEY, header.getName()), json);
        }
        for (Session session : subscribers.getOrDefault(header.getName(), Collections.emptySet())) {
            session.getAsyncRemote().sendText(json);
        }
    }

    @OnMessage
    public void onMessage(String json, Session session) {
        Event event = EventHelper.deserialize(json);
        if ("_core.subscribe".equals(event.getHeader().getName())) {
            String name = (String) ((Map) event.getBody()).get("event_name");
            subscribers.computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet()).add(session);
        } else {
            route(json, event.getHeader());
        }
    }

    @OnClose
    public void onClose(Session session) {
        subscribers.values().forEach(sessions -> sessions.remove(session));
    }
}
