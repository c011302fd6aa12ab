package uyun.ant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import uyun.ant.event.Event;
import uyun.ant.utils.Constants;
import uyun.ant.utils.Downloader;

public class Client extends RedisClient {
    /**
     * Shared by every Client instance and set only by the five-argument create, so download works
     * only after some Client was created that way; a later such call replaces it for all clients.
     */
    static Downloader downloader;
    private RPC rpc;

    public Client(String host, int port, String controllerId) {
        super(host, port, controllerId);
    }

    public static Client create(String host, int port, String controllerId) {
        return new Client(host, port, controllerId);
    }

    public static Client create(String host, int port, String controllerId, String fileServerUrl, String fileLibrary) {
        Client.downloader = new Downloader(fileServerUrl, fileLibrary);
        return new Client(host, port, controllerId);
    }

    public Client auth(String password) {
        this.password = password;
        return this;
    }

    /**
     * 下载文件
     *
     * @param fileName 需要下载的文件名，包括后缀名
     * @param token    密钥
     *
     * @return 已下载文件的文件系统位置
     */
    public String download(String fileName, String token) {
        return downloader.download(fileName, token);
    }

    public Event queryPathByIps(List<String> ips) throws ExecutionException, InterruptedException {
        // One RPC per client, made on the first call: a second reader on this controller's reply
        // list would take the replies meant for the first.
        synchronized (this) {
            if (rpc == null) {
                rpc = new RPC(this, 10);
            }
        }
        // Blocks until a reply named "_core.path.query_by_ips" is collected; the request path is
        // empty.
        return rpc.call(Constants.IP_NODE_PATH_KEY, new ArrayList<>(), ips).get();
    }

}
