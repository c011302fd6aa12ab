/*
 * Tests WebSocketClient against CoreStub's endpoint. Listeners get only events of their own name,
 * whether those were emitted over WebSocket or through Redis, while the message handler gets every
 * raw message the session receives. It also checks that the constructor fails at once when nothing
 * listens.
 */
package uyun.ant;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.DeploymentException;

import org.junit.BeforeClass;
import org.junit.Test;

import uyun.ant.event.Event;
import uyun.ant.event.EventHelper;
import uyun.ant.stub.CoreStub;
import uyun.ant.utils.UUIDUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class WebSocketClientTest {
    /**
     * This is the port ClientTest passes to CoreStub.start, so both classes reach the same stub.
     */
    private static final String URL = "ws://127.0.0.1:" + ClientTest.WS_PORT + "/antcom";

    @BeforeClass
    public static void startCore() throws DeploymentException {
        // This does nothing if ClientTest already started the stub in this JVM.
        CoreStub.start(ClientTest.REDIS_HOST, ClientTest.REDIS_PORT, ClientTest.WS_PORT);
    }

    @Test
    public void listenersGetTheirNameAndTheHandlerGetsEveryMessage() throws InterruptedException {
        // Random suffixes keep the names unique, so subscriptions or list entries from other runs
        // do not count.
        String x = "test.ws.x." + UUIDUtil.getUUID();
        String y = "test.ws.y." + UUIDUtil.getUUID();
        BlockingQueue<Event> heard = new LinkedBlockingQueue<>();
        BlockingQueue<String> raw = new LinkedBlockingQueue<>();
        WebSocketClient subscriber = new WebSocketClient(URL);
        subscriber.addListener(x, heard::add);
        subscriber.addMessageHandler(raw::add);
        subscriber.subscribe(x);
        // y has no listener, so its events reach only the raw handler.
        subscriber.subscribe(y);
        // the core takes one session's messages in order, so this arrives once x is subscribed
        subscriber.emit(Event.create(x, "ready"));
        assertEquals("ready", heard.poll(5, TimeUnit.SECONDS).getBody());

        Event<String> other = Event.create(y, "not for x");
        WebSocketClient emitter = new WebSocketClient(URL);
        // This event goes to y, so heard must never get it.
        emitter.emit(other);
        emitter.emit(Event.create(x, "from websocket"));
        assertEquals("from websocket", heard.poll(5, TimeUnit.SECONDS).getBody());

        Client client = ClientTest.connected();
        // This travels through Redis and the stub's router thread, then out to the subscribed
        // session.
        client.emit(Event.create(x, "from redis"));
        Event fromRedis = heard.poll(5, TimeUnit.SECONDS);
        assertEquals("from redis", fromRedis.getBody());
        assertEquals(client.controllerId, fromRedis.getHeader().getCtrl());
        client.close();

        // Only the three x events reached the listener, and all of them were taken.
        assertTrue(heard.isEmpty());
        // Four raw messages: the three x events and the one on y.
        assertEquals(4, raw.size());
        assertTrue(raw.contains(EventHelper.serialize(other)));
    }

    @Test
    public void connectingWhereNothingListensThrows() throws Exception {
        String url = "ws://127.0.0.1:" + ClientTest.freePort() + "/antcom";
        // The constructor connects at once, so a refused connection throws from new.
        assertThrows(RuntimeException.class, () -> new WebSocketClient(url));
    }
}
