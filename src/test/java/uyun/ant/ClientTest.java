package uyun.ant;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.websocket.DeploymentException;

import org.junit.BeforeClass;
import org.junit.Test;

import uyun.ant.event.Event;
import uyun.ant.exception.AntcomConnectionException;
import uyun.ant.reactor.Reactor;
import uyun.ant.stub.CoreStub;
import uyun.ant.utils.UUIDUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class ClientTest {
    static final String REDIS_HOST = "127.0.0.1";
    static final int REDIS_PORT = 6379;
    /**
     * This differs from CoreStub's default of 8025.
     */
    static final int WS_PORT = 18025;

    @BeforeClass
    public static void startCore() throws DeploymentException {
        // start does nothing after its first call, so this class and WebSocketClientTest can both
        // call it in one JVM.
        CoreStub.start(REDIS_HOST, REDIS_PORT, WS_PORT);
    }

    static Client connected() {
        // The stub routes replies by the first entry of the reply header, which the last test
        // shows is this controller id, so a random id keeps each client's replies apart.
        Client client = Client.create(REDIS_HOST, REDIS_PORT, "ctrl-" + UUIDUtil.getUUID());
        client.connect();
        return client;
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port. Closing the socket frees it again, so the port is
        // free for a moment but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void connectFailsOnClosedPortAndWrongPassword() throws Exception {
        int closed = freePort();
        // Nothing listens on the port just freed, so connect has to fail.
        AntcomConnectionException e = assertThrows(AntcomConnectionException.class,
                () -> Client.create(REDIS_HOST, closed, "c").connect());
        assertEquals("connection to " + REDIS_HOST + ":" + closed + " broke, connect failed", e.getMessage());

        int port = freePort();
        // --save "" turns off snapshots, so the throwaway server writes no dump file.
        Process redis = new ProcessBuilder("redis-server", "--bind", REDIS_HOST, "--port", "" + port,
                "--requirepass", "secret", "--save", "", "--loglevel", "warning").start();
        try {
            // Waits up to 50 x 100 ms, which is five seconds, for the server to accept TCP
            // connections before auth is tested.
            for (int i = 0; i < 50 && !answers(port); i++) {
                Thread.sleep(100);
            }
            e = assertThrows(AntcomConnectionException.class,
                    () -> Client.create(REDIS_HOST, port, "c").auth("wrong").connect());
            assertEquals("connection to " + REDIS_HOST + ":" + port + " broke, connect failed", e.getMessage());

            Client client = Client.create(REDIS_HOST, port, "c").auth("secret");
            client.connect();
            client.close();
        } finally {
            // destroy runs in finally so that a failed assertion does not leave redis-server
            // running.
            redis.destroy();
        }
    }

    private static boolean answers(int port) {
        // This only opens and closes a TCP connection; no Redis command is sent.
        try (Socket ignored = new Socket(REDIS_HOST, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void emittedEventComesBackThroughTheCore() {
        Client client = connected();
        String name = "test.emit." + UUIDUtil.getUUID();
        Event<String> sent = Event.create(name, "disk full");
        client.emit(sent);

        Event got = client.get(5, name);
        assertEquals(sent.getId(), got.getId());
        assertEquals("disk full", got.getBody());
        // The header carries the sender's controller id, as set by emit.
        assertEquals(client.controllerId, got.getHeader().getCtrl());

        AntcomConnectionException e = assertThrows(AntcomConnectionException.class,
                () -> client.get(1, "nothing." + UUIDUtil.getUUID()));
        assertEquals("get: time out", e.getMessage());
        client.close();
    }

    @Test(timeout = 20000)
    @SuppressWarnings("unchecked")
    public void eachQueryGetsTheReplyToItsOwnRequest() throws Exception {
        // The reactor runs on its own client, and the thread is a daemon so that the endless start
        // does not keep the JVM alive.
        Reactor reactor = new Reactor(connected(), 2);
        reactor.addHandler("_core.path.query_by_ips", req -> "path of " + String.join(",", (List<String>) req.getBody()));
        Thread thread = new Thread(reactor::start);
        thread.setDaemon(true);
        thread.start();

        Client client = connected();
        // Two queries in a row with different bodies: a reply matched to the wrong request would
        // show the first result on the second query.
        for (List<String> ips : Arrays.asList(Arrays.asList("10.0.0.1", "10.0.0.2"), Arrays.asList("10.0.0.3", "10.0.0.4"))) {
            Event reply = client.queryPathByIps(ips);
            assertEquals("path of " + String.join(",", ips), ((Map) reply.getBody()).get("result"));
            // CoreStub routes a reply by its first entry, so the reply header must name the asking
            // client first and the queried key second.
            assertEquals(Arrays.asList(client.controllerId, "_core.path.query_by_ips"), reply.getHeader().getReply());
        }
        // Once the reactor is running, addHandler throws.
        assertThrows(RuntimeException.class, () -> reactor.addHandler("late", req -> null));
    }
}
