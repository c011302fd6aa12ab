/*
 * Tests Client.download against a local JDK HttpServer that serves files out of a temp folder. The
 * server counts requests, which shows that a verified file is fetched once together with its .md5
 * and then comes from the store folder, and that a file whose checksum fails is fetched again on
 * every call. The client is created but connect is never called in this test.
 */
package uyun.ant;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class DownloadTest {
    /**
     * TemporaryFolder gives the test fresh folders and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lays the file out as the file server does: sha224hex(fileName + token).EXT and its .md5.
     */
    private static String serve(File folder, String fileName, String token, byte[] content, String md5) throws Exception {
        // The served name is the SHA-224 hex of name plus token, with the .txt extension kept.
        String hashed = new DigestUtils("SHA-224").digestAsHex(fileName + token) + ".txt";
        Files.write(new File(folder, hashed).toPath(), content);
        // The checksum file holds the expected MD5 as hex text.
        Files.write(new File(folder, hashed + ".md5").toPath(), md5.getBytes(StandardCharsets.US_ASCII));
        return hashed;
    }

    @Test
    public void downloadChecksTheMd5AndKeepsTheFile() throws Exception {
        File served = tmp.newFolder("served");
        File store = tmp.newFolder("store");
        byte[] content = "quarterly report".getBytes(StandardCharsets.UTF_8);
        String hashed = serve(served, "report.txt", "s3cret", content, DigestUtils.md5Hex(content));
        // Same content, but its .md5 holds the digest of other text, so verification must fail.
        serve(served, "broken.txt", "s3cret", content, DigestUtils.md5Hex("something else"));

        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The URL path maps straight onto the served folder, so /HASH.txt and /HASH.txt.md5
            // both resolve.
            byte[] bytes = Files.readAllBytes(new File(served, exchange.getRequestURI().getPath()).toPath());
            // The content length is given up front, so the body is sent with a fixed length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            Client client = Client.create("127.0.0.1", 6379, "c", url, store.getPath());

            String path = client.download("report.txt", "s3cret");
            // The stored file takes the hashed server name, not report.txt.
            assertEquals(new File(store, hashed).getPath(), path);
            assertArrayEquals(content, Files.readAllBytes(Paths.get(path)));
            // A .raw file next to it keeps the original file name.
            assertEquals("report.txt", new String(Files.readAllBytes(Paths.get(path + ".raw")), StandardCharsets.UTF_8));
            // Two requests were made: one for the file and one for its .md5.
            assertEquals(2, requests.get());

            // The second call finds the stored file and makes no request.
            assertEquals(path, client.download("report.txt", "s3cret"));
            assertEquals(2, requests.get());

            // The unverified file is not kept, so a second call checks it again.
            for (int i = 0; i < 2; i++) {
                RuntimeException e = assertThrows(RuntimeException.class, () -> client.download("broken.txt", "s3cret"));
                assertEquals("MD5 not match", e.getMessage());
            }
        } finally {
            server.stop(0);
        }
    }
}
