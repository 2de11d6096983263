package connectortest;

import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.event.Event;
import com.ixmero.ckfinder.event.GetConfigForRequestEvent;
import com.ixmero.ckfinder.event.LoadConfigEvent;
import com.ixmero.ckfinder.listener.Listener;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

/**
 * Test part of the host application: points the storage at a temporary folder, applies the
 * running test's config changes to each request and logs in the role named by the "role"
 * parameter.
 */
@Component
public class ConfigListener implements Listener<Event> {

    static Path root;

    static Consumer<Config> adjust = config -> { };

    @Override
    public void onApplicationEvent(Event event) {
        if (event instanceof LoadConfigEvent loadConfigEvent) {
            // Runs when the config loads, so the root must be set before the server starts.
            loadConfigEvent.getConfig().getBackendConfig("default").setRoot(root.toString());
        } else if (event instanceof GetConfigForRequestEvent configEvent) {
            // Applied on every request, so a test's change takes effect from its next request
            // without a restart.
            adjust.accept(configEvent.getConfig());
            HttpServletRequest request = configEvent.getRequest();
            if (request.getParameter("role") != null) {
                // The role goes into the session under the attribute name the config gives for
                // roles.
                request.getSession().setAttribute(configEvent.getConfig().getRoleSessionAttribute(), request.getParameter("role"));
            }
        }
    }
}
