/*
 * Stand-in for the Drive multipart upload endpoint (not Google's code): an HTTPS server on this
 * machine's port 443 that takes POST /upload/drive/v3/files?uploadType=multipart with the bearer
 * token it was started with, splits the multipart/related body by its boundary, keeps each upload
 * as a file under a folder and answers {"id","name"}. The app reaches it through the hosts file
 * stubs/hosts (www.googleapis.com is 127.0.0.1) and a trust store holding its keytool-made
 * certificate; see README.md.
 */
package drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Keeps what the app uploads to Drive, for the token it is given. */
public class DriveUploadStub {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final String token;
    private final File folder;
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpsServer server;

    /** Serves on 127.0.0.1:443 with the key in the PKCS12 keystore until stop. */
    public DriveUploadStub(String token, File folder, File keystore, char[] password)
            throws Exception {
        this.token = token;
        this.folder = folder;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/upload/drive/v3/files", this::upload);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        Matcher b = BOUNDARY.matcher(type == null ? "" : type);
        String query = ex.getRequestURI().getQuery();
        if (!"POST".equals(ex.getRequestMethod()) || !"uploadType=multipart".equals(query)
                || !b.find()) {
            reply(ex, 400, "{\"error\":\"bad request\"}");
            return;
        }
        // Parts sit between "--boundary" lines; the last delimiter ends in "--".
        String[] parts = new String(body, StandardCharsets.UTF_8).split("(?:\r\n)?--"
                + Pattern.quote(b.group(1)));
        if (parts.length < 4 || !parts[3].startsWith("--")) {
            reply(ex, 400, "{\"error\":\"bad multipart body\"}");
            return;
        }
        Matcher name = NAME.matcher(partBody(parts[1]));
        String content = partBody(parts[2]);
        if (!name.find() || content == null) {
            reply(ex, 400, "{\"error\":\"no name or content\"}");
            return;
        }
        String fileName = name.group(1).replaceAll("\\\\(.)", "$1");
        String id = "upload-" + ids.incrementAndGet();
        Files.write(new File(folder, id + "-" + fileName.replaceAll("[^A-Za-z0-9._-]", "_")).toPath(),
                content.getBytes(StandardCharsets.UTF_8));
        reply(ex, 200, "{\"id\":\"" + id + "\",\"name\":\"" + name.group(1) + "\"}");
    }

    /** The text after a part's headers, or null when it has none. */
    private static String partBody(String part) {
        int at = part.indexOf("\r\n\r\n");
        return at < 0 ? null : part.substring(at + 4);
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** java drive.DriveUploadStub TOKEN FOLDER KEYSTORE PASSWORD: serves until killed. */
    public static void main(String[] args) throws Exception {
        new DriveUploadStub(args[0], new File(args[1]), new File(args[2]), args[3].toCharArray());
        System.out.println("Drive upload stand-in on https://127.0.0.1:443");
    }
}
