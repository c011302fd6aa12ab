/*
 * Runs one pass over the client library: a Redis-backed Client, a Reactor answering path queries,
 * a WebSocketClient listening for one event name, then an emit, a blocking get and an optional
 * download. The order matters: the reactor thread must be running before queryPathByIps is called,
 * and the subscription must be in place before the emit so that the listener hears it. Results go
 * to the console, and the process ends with an explicit exit.
 */
package uyun.ant.example;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import uyun.ant.Client;
import uyun.ant.WebSocketClient;
import uyun.ant.event.Event;
import uyun.ant.event.EventHelper;
import uyun.ant.reactor.Reactor;
import uyun.ant.utils.Constants;

/**
 * Walks through the client library against Redis and the event bus core (or its stand-in).
 * Arguments, each with a default: Redis host, Redis port, WebSocket URL, file server URL (no
 * download without it), store folder, file name, token.
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        String host = arg(args, 0, "127.0.0.1");
        int port = Integer.parseInt(arg(args, 1, "6379"));
        String webSocketUrl = arg(args, 2, "ws://127.0.0.1:8025/antcom");
        String fileServerUrl = arg(args, 3, null);
        String storeDir = arg(args, 4, new File(System.getProperty("java.io.tmpdir"), "antcom-store").getPath());

        // Only the five-argument create is given a file server and a store folder; the
        // three-argument one is used when no file server URL was passed.
        Client client = fileServerUrl == null
                ? Client.create(host, port, "example")
                : Client.create(host, port, "example", fileServerUrl, storeDir);
        client.connect();

        // Here a Reactor on a second client plays the core's part in answering path queries.
        Client reactorClient = Client.create(host, port, "example-reactor");
        reactorClient.connect();
        Reactor reactor = new Reactor(reactorClient, 2);
        // The handler builds its answer from the request body, here the list of IPs sent below.
        reactor.addHandler(Constants.IP_NODE_PATH_KEY, req -> "path of " + req.getBody());
        new Thread(reactor::start).start();

        // This is answered by the handler registered above, so the reactor thread has to be
        // started first.
        Event reply = client.queryPathByIps(Arrays.asList("192.168.1.10", "192.168.1.11"));
        System.out.println("query reply: " + EventHelper.serialize(reply));

        // The listener hands each matching event to this queue, so the main thread can wait for it
        // with a timeout.
        BlockingQueue<Event> heard = new LinkedBlockingQueue<>();
        WebSocketClient webSocket = new WebSocketClient(webSocketUrl);
        // The message handler sees every raw text the socket receives, whether or not a listener
        // matches it.
        webSocket.addMessageHandler(raw -> System.out.println("websocket message: " + raw));
        webSocket.addListener("example.alert", heard::add);
        webSocket.subscribe("example.alert");
        // The subscription is sent asynchronously; give the core a moment to take it.
        Thread.sleep(1000);

        client.emit(Event.create("example.alert", "disk almost full"));
        // poll gives null if the event has not come within five seconds.
        System.out.println("listener got: " + EventHelper.serialize(heard.poll(5, TimeUnit.SECONDS)));
        // The core also pushed the same event onto its Redis list, so get pops it here; 5 is the
        // wait, and a time-out throws.
        System.out.println("get popped: " + EventHelper.serialize(client.get(5, "example.alert")));

        if (fileServerUrl != null) {
            // File name and token default to hello.txt and secret.
            System.out.println("downloaded to: " + client.download(arg(args, 5, "hello.txt"), arg(args, 6, "secret")));
        }
        // The reactor and the RPC reader never return on their own.
        System.exit(0);
    }

    /**
     * Falls back to the default when no argument exists at index, so a null default leaves the
     * file server off.
     */
    private static String arg(String[] args, int index, String defaultValue) {
        return args.length > index ? args[index] : defaultValue;
    }
}
