/*
 * Serves files bundled on the classpath under static/ckfinder/ for requests whose path info starts
 * with static/. The static/ prefix is swapped for the classpath location and the path is
 * validated. The file is then streamed with its MIME type and length. An invalid path, or any
 * failure while reading, answers 404.
 */
package com.ixmero.ckfinder.servlet;

import com.ixmero.ckfinder.utils.PathUtils;
import com.ixmero.ckfinder.utils.StringUtils;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

@Component
public class StaticResourcesHandler {

    @Autowired
    protected ServletContext servletContext;

    /**
     * Static resources path
     */
    public static final String PATH_PREFIX = "static/";

    protected static final String STATIC_CONTENT_LOCATION = "static/ckfinder/";

    public void serveStaticResource(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Clears headers and buffered output set earlier, so only this resource's headers are
        // sent.
        response.reset();

        String resourcePath = StringUtils.trim(request.getPathInfo(), '/');
        // The trimmed path must start with PATH_PREFIX, since its length is simply cut off.
        // Example: /static/js/app.js becomes static/js/app.js, then static/ckfinder/js/app.js.
        resourcePath = STATIC_CONTENT_LOCATION + resourcePath.substring(PATH_PREFIX.length());

        // The check runs on the combined path, so sequences such as /. or // are refused before
        // any classpath lookup.
        if (!PathUtils.isValidPath(resourcePath)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        ClassPathResource resource = new ClassPathResource(resourcePath);

        try {
            String mimeType = servletContext.getMimeType(resource.getFilename());

            response.setHeader("Content-Type", mimeType);
            response.setHeader("Content-Length", String.valueOf(resource.contentLength()));

            try (InputStream in = resource.getInputStream()) {
                StreamUtils.copy(in, response.getOutputStream());
            }
        } catch (Exception e) {
            // A missing resource makes contentLength or getInputStream throw, which ends up here
            // as 404.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
