package uyun.ant;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import uyun.ant.event.Event;
import uyun.ant.event.EventHelper;
import uyun.ant.service.IEventListener;

/**
 * 通过 websocket协议，订阅消息
 * 消息到达后，根据消息类型，调用不同的callback。
 *
 */
@ClientEndpoint
public class WebSocketClient {
    // 与服务器端websocket 的session
    Session userSession = null;

    /**
     * 总消息接收handler 回调接口
     */
    public interface MessageHandler {
        public void handleSerializedEvent(String serializedEvent);
    }


    private MessageHandler messageHandler;
    private Map<String, List<IEventListener>> eventListenerMap = new ConcurrentHashMap<>();

    /**
     * Any failure, such as a malformed URI or a refused handshake, is printed and rethrown
     * unchecked, so no instance exists without a connection attempt.
     */
    public WebSocketClient(String endpointURI) {
        try {
            URI uri = new URI(endpointURI);
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            container.connectToServer(this, uri);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Callback hook for Connection open events.
     *
     * @param userSession the userSession which is opened.
     */
    @OnOpen
    public void onOpen(Session userSession) {
        System.out.println("opening websocket");
        // emit uses this session; before open and after onClose it is null, so emit requires an
        // open connection.
        this.userSession = userSession;
    }

    /**
     * Callback hook for Connection close events.
     *
     * @param userSession the userSession which is getting closed.
     * @param reason      the reason for connection close
     */
    @OnClose
    public void onClose(Session userSession, CloseReason reason) {
        System.out.println("closing websocket");
        this.userSession = null;
    }

    /**
     * Callback hook for Message Events. This method will be invoked when a message arrives: the
     * message handler, if any, gets the raw text, then the listeners of its name get the event.
     */
    @OnMessage
    public void on(String serializedEvent) {
        if (messageHandler != null) {
            messageHandler.handleSerializedEvent(serializedEvent);
        }
        Event event = EventHelper.deserialize(serializedEvent);
        // Dispatch is by header name only. Events with no listener for that name are dropped, and
        // listeners run in registration order on the container's thread.
        String name = event.getHeader().getName();

        if (eventListenerMap.containsKey(name)) {
            for (IEventListener eventListener : eventListenerMap.get(name)) {
                eventListener.handleEvent(event);
            }
        }
    }

    /**
     * register message handler
     *
     * @param msgHandler
     */
    public void addMessageHandler(MessageHandler msgHandler) {
        this.messageHandler = msgHandler;
    }

    /**
     * Send a message.
     *
     * @param event
     */
    public void emit(Event event) {
        // Sending is asynchronous: this returns before the frame is written.
        this.userSession.getAsyncRemote().sendText(EventHelper.serialize(event));
    }

    /**
     * 创建事件，并结合emit来订阅
     *
     * @param eventName
     */
    public void subscribe(String eventName) {
        // The server is asked to subscribe with a body of the form {"event_name": eventName}; the
        // path is null.
        String SUBSCRIBE_EVENT_NAME = "_core.subscribe";
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("event_name", eventName);
        Event event = new Event(SUBSCRIBE_EVENT_NAME, body);
        this.emit(event);
    }

    /**
     * 向订阅列表中添加内容
     *
     * @param eventName
     * @param listener
     */
    public void addListener(String eventName, IEventListener listener) {

        // Affects only local dispatch in on() and sends nothing; registering the same listener
        // twice makes it run twice per event.
        List<IEventListener> listListener = eventListenerMap.get(eventName);
        if (listListener == null) {
            listListener = new CopyOnWriteArrayList<>();
            eventListenerMap.put(eventName, listListener);
        }
        listListener.add(listener);

    }


}
