package example;

import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.config.loader.YamlConfigLoader;
import com.ixmero.ckfinder.servlet.CKFinderServlet;

import jakarta.servlet.MultipartConfigElement;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

/**
 * Example host application: runs the connector at /ckfinder/* in embedded Jetty and serves the
 * storage folder of the "default" backend at its baseUrl.
 */
public class ExampleServer {

    public static void main(String[] args) throws Exception {
        start(8080, "example").join();
    }

    /**
     * Starts the example.
     *
     * @param port HTTP port, 0 for a free one
     * @param scanPath packages scanned for the host application's beans, such as its Authenticator
     * @return the started server
     * @throws Exception when the server can't start
     */
    public static Server start(int port, String scanPath) throws Exception {
        Config.Backend backend = new YamlConfigLoader("ckfinder.yml").loadConfig().getBackendConfig("default");
        Path root = Files.createDirectories(Path.of(backend.getRoot()));

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

        ServletHolder connector = new ServletHolder(CKFinderServlet.class);
        connector.setInitParameter("scan-path", scanPath);
        // Loads the connector when the server starts, so bean scanning happens then and its errors
        // stop startup.
        connector.setInitOrder(0);
        // Uploads arrive as multipart requests, and the container parses those parts only for
        // servlets that have a multipart config.
        connector.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
        context.addServlet(connector, "/ckfinder/*");

        ServletHolder files = new ServletHolder(DefaultServlet.class);
        files.setInitParameter("baseResource", root.toUri().toString());
        // Resolves only the path after that mapping against root, not the whole request path.
        files.setInitParameter("pathInfoOnly", "true");
        files.setInitParameter("dirAllowed", "false");
        context.addServlet(files, backend.getBaseUrl() + "*");

        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }
}
