/*
 * The first test starts the example server with "example,connectortest" and a temporary storage
 * root given to ConfigListener. Later tests reuse it through the static base URL. Before each test
 * the config changes are reset, the storage is emptied, and the "files" and "images" folders are
 * created again. The helpers build connector URLs from a query string, send GET or POST requests
 * with the CSRF token, and parse the JSON answers into maps.
 */
package connectortest;

import example.ExampleServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs the example server once, with its storage in a temporary folder, and sends requests to it.
 */
public abstract class ConnectorTestSupport {

    /**
     * The POST helpers send this same value as the ckCsrfToken cookie and as the ckCsrfToken field
     * of the body.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef";

    static final ObjectMapper MAPPER = new ObjectMapper();

    static final HttpClient CLIENT = HttpClient.newHttpClient();

    static String base;

    static Path root;

    @BeforeEach
    void resetStorage() throws Exception {
        // A null base means the server has not started. The static fields outlive a single test
        // class, so later classes reuse the running server and storage.
        if (base == null) {
            root = Files.createTempDirectory("ckfinder-test");
            // The root is handed over before the server starts, because ConfigListener sets the
            // backend root when the config is loaded.
            ConfigListener.root = root;
            base = "http://localhost:" + port(ExampleServer.start(0, "example,connectortest"));
        }
        // This reset stops one test's access rules from carrying over to the next.
        ConfigListener.adjust = config -> { };
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order visits children before their parents, so each folder is already empty
            // when it is deleted. The root itself is kept.
            paths.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(root)).forEach(path -> path.toFile().delete());
        }
        Files.createDirectories(root.resolve("files"));
        Files.createDirectories(root.resolve("images"));
    }

    /**
     * Port 0 is passed at start, so the port actually bound is read back from the first connector.
     */
    static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    static HttpResponse<byte[]> send(HttpRequest.Builder builder) throws IOException, InterruptedException {
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static HttpRequest.Builder request(String query) {
        // Only spaces are encoded, so every other character in a query must already be valid in a
        // URL.
        return HttpRequest.newBuilder(URI.create(base + "/ckfinder/connector?" + query.replace(" ", "%20")));
    }

    static HttpResponse<byte[]> get(String query) throws Exception {
        return send(request(query));
    }

    static Map<String, Object> getJson(String query) throws Exception {
        return json(get(query));
    }

    /**
     * POSTs a form with the CSRF cookie, adding the token parameter to the given form.
     */
    static Map<String, Object> post(String query, String form) throws Exception {
        // The form is appended right after the token, so a non-empty form must start with "&",
        // e.g. "&fileName=a.png".
        return postWithCookie(query, "application/x-www-form-urlencoded", ("ckCsrfToken=" + TOKEN + form).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * POSTs the files list as jsonData, with the CSRF token inside it.
     */
    static Map<String, Object> postFiles(String query, List<Map<String, String>> files) throws Exception {
        // Here the token sits inside jsonData, next to "files", rather than in a separate form
        // field.
        String jsonData = MAPPER.writeValueAsString(Map.of("ckCsrfToken", TOKEN, "files", files));
        return postWithCookie(query, "application/x-www-form-urlencoded",
                ("jsonData=" + URLEncoder.encode(jsonData, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> file(String type, String folder, String name) {
        return Map.of("type", type, "folder", folder, "name", name);
    }

    /**
     * Uploads one file as the multipart part "upload", with the CSRF cookie and parameter.
     */
    static Map<String, Object> upload(String query, String fileName, byte[] content) throws Exception {
        String boundary = "----connector-test";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The token field comes first, then the "upload" part named fileName. Each part is
        // separated by the boundary with CRLF line ends.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"ckCsrfToken\"\r\n\r\n" + TOKEN + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return postWithCookie(query, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /**
     * POSTs the body with the CSRF cookie and gives the JSON answer.
     */
    static Map<String, Object> postWithCookie(String query, String contentType, byte[] body) throws Exception {
        // Every POST carries the cookie, so a test changes only the body to vary a request.
        return json(send(request(query).header("Cookie", "ckCsrfToken=" + TOKEN).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(HttpResponse<byte[]> response) throws IOException {
        return MAPPER.readValue(response.body(), Map.class);
    }

    @SuppressWarnings("unchecked")
    static Object errorNumber(Map<String, Object> answer) {
        // Meant for error answers only: when there is no "error" key, get on null throws
        // NullPointerException.
        return ((Map<String, Object>) answer.get("error")).get("number");
    }

    /**
     * Number of the first per-file error of a multi-file command's answer.
     */
    static Object firstFileErrorNumber(Map<String, Object> answer) {
        // Reads error.errors[0].number, which is the first entry of the per-file error list.
        return ((Map<?, ?>) ((List<?>) ((Map<?, ?>) answer.get("error")).get("errors")).get(0)).get("number");
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all zeros, so the PNG is a plain black image of the given size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static BufferedImage image(byte[] bytes) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    static Path write(String path, byte[] content) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        // The path is resolved under root with its parent folders created, and an existing file is
        // overwritten.
        return Files.write(file, content);
    }
}
