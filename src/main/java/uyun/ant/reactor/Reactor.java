/*
 * Runs an endless loop that asks the client for events matching the registered handler names and
 * hands each event to a fixed thread pool. On a pool thread, the handler chosen by the event's
 * header name produces a result, which is wrapped in a reply event with the header changed in
 * place and emitted through the client. Handlers must be added before start, because start blocks
 * its caller and addHandler refuses new names once started is set.
 */
package uyun.ant.reactor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uyun.ant.Client;
import uyun.ant.event.Event;
import uyun.ant.event.Header;

/**
 * Reactor can manage many handlers, and hand over the job of handling specific events to them.
 * TODO: Schedule thread resource.
 */
public class Reactor {

    private Client client;
    private boolean started = false;// TODO read&write should be locked, but work as this for now.
    ExecutorService executor = Executors.newCachedThreadPool();
    Map<String, IEventHandler> handlers = new HashMap<>();

    public Reactor(Client client, int maxThreads) {
        this.client = client;
        // The fixed pool replaces the cached pool from the field initializer, so at most
        // maxThreads handlers run at once.
        executor = Executors.newFixedThreadPool(maxThreads);
    }

    public void addHandler(String name, IEventHandler handler) {
        if (!started) {
            handlers.put(name, handler);
        } else {
            throw new RuntimeException("can not add handlers after reactor started");
        }
    }

    public void start() {
        started = true;
        // The loop has no exit, so start never returns.
        for (; ; ) {
            // step 1: fetch interested events.
            Event req = fetchInterestedEvent();

            // step 2: execute proper handler and emit its result.
            executor.execute(handle(req));
        }

    }

    private Event fetchInterestedEvent() {
        return client.get(genInterestedEventNames());
    }

    private String[] genInterestedEventNames() {
        // The names requested are exactly the handler keys; with no handlers, an empty array is
        // passed to client.get.
        return handlers.keySet().toArray(new String[0]);
    }

    private Runnable handle(Event req) {
        return () ->
                client.emit(
                        genResp(
                                req,
                                findHandler(req).handle(req)));
    }

    private IEventHandler findHandler(Event req) {
        // The lookup is by header name; a name with no registered handler yields null here.
        return handlers.get(req.getHeader().getName());
    }

    private Event genResp(Event req, Object result) {
        return Event.create(genHeader(req), genBody(result));
    }

    private Header genHeader(Event req) {
        Header h = req.getHeader();
        // Reverses in place the list that getPath returns on the request's own header; the reply
        // list then holds ctrl followed by name.
        Collections.reverse(h.getPath());
        ArrayList<String> reply = new ArrayList<>();
        reply.add(h.getCtrl());
        reply.add(h.getName());
        return h.setReply(reply);
    }

    private Map<String, Object> genBody(Object result) {
        Map<String, Object> body = new HashMap<>();
        // The handler's result, which may be null, is stored under the single key "result".
        body.put("result", result);// may be modified.
        return body;
    }

}
