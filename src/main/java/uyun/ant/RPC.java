package uyun.ant;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import uyun.ant.event.Event;
import uyun.ant.utils.BlockingMap;

/**
 * Replies are matched to requests by event name only, so two pending calls with the same name
 * share one key in respPool.
 */
public class RPC {
    private Client client;
    ExecutorService executor = Executors.newCachedThreadPool();
    BlockingMap<String, Event> respPool = new BlockingMap<String, Event>();

    /**
     * 构造方法
     *
     * @param client     必需为已连接的Client实例
     * @param maxThreads 最大线程开销
     */
    public RPC(Client client, int maxThreads) {
        this.client = client;
        // One of these threads is held for good by the getResps loop. With maxThreads 10, at most
        // 9 calls can be waiting for replies at once.
        this.executor = Executors.newFixedThreadPool(maxThreads);
        executor.submit(this.getResps());
    }

    /**
     * 调用 RPC
     *
     * @param name event name
     * @param path 定义event path
     * @param body event body
     *
     * @return 异步获取的返回值，必需调用 Future.get()
     */
    public Future<Event> call(String name, List<String> path, Object body) {
        // The request is emitted before the wait is queued; the reader task collects replies into
        // respPool independently of this call.
        client.emit(genReq(name, path, body));
        return executor.submit(getRespByName(name));
    }

    /**
     * 生成 RPC 事件
     *
     * @param name event name
     * @param path 定义event path
     * @param body event body
     *
     * @return 完整事件， 可调用 emit
     */
    private Event genReq(String name, List<String> path, Object body) {
        return Event.create(name, path, body);
    }

    private Callable<Event> getRespByName(String name) {
        return () -> respPool.get(name);
    }

    private Runnable getResps() {
        return () -> {
            while (true) {
                // getResp uses timeout 0, so this blocks until a reply reaches
                // antcom:reply:<controllerId>. Any exception ends the loop and the reader task.
                Event resp = client.getResp(client.controllerId);
                respPool.put(resp.getHeader().getName(), resp);
            }
        };
    }

}
