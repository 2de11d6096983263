package com.ixmero.ckfinder.servlet;

import com.ixmero.ckfinder.CKFinder;
import com.ixmero.ckfinder.http.request.JsonDataResolver;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

public class CKFinderServlet extends HttpServlet {

    protected AnnotationConfigWebApplicationContext webApplicationContext;
    protected CKFinder ckfinder;
    protected MultipartResolver multipartResolver;
    protected JsonDataResolver jsonDataResolver;

    protected static Logger logger = LoggerFactory.getLogger(CKFinderServlet.class);

    /**
     * Builds a {@link ServletRequestAttributes} object.
     * <p>The default implementation checks the previous attributes and returns an instance of ServletRequestAttributes
     * if it doesn't contain any other values.
     * <p>This method should be overridden to change the default behaviour. For example, if another framework
     * uses RequestContextHolder and has its own request attributes, CKFinder shouldn't override them and perform the
     * initialization anyway. You could properly create the request attributes object instead of returning null.
     *
     * @param request The HttpServletRequest to create the attributes object for.
     * @param response The HttpServletResponse to create the attributes object for.
     * @param previousAttributes previous attributes passed to the method.
     * @return the request scoped attributes to use.
     */
    protected ServletRequestAttributes buildRequestAttributes(
            HttpServletRequest request, HttpServletResponse response, RequestAttributes previousAttributes
    ) {
        // Attributes from another framework are not replaced; null is returned instead, and null
        // is then what gets installed for this request.
        if (previousAttributes == null || previousAttributes instanceof ServletRequestAttributes) {
            return new ServletRequestAttributes(request, response);
        }
        return null;
    }

    /**
     * Order matters: multipart is resolved before JSON so the JSON check sees the wrapped request,
     * and the attributes are built from the final wrapper so request-scoped beans see decoded
     * data.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {

        HttpServletRequest currentRequest = request;
        MultipartHttpServletRequest multipart = null;

        // initialize CKFinder Spring RequestContextHolder
        RequestAttributes previousAttributes = RequestContextHolder.getRequestAttributes();

        if (multipartResolver.isMultipart(currentRequest)) {
            multipart = multipartResolver.resolveMultipart(currentRequest);
            currentRequest = multipart;
        }

        // decode json request body
        if (jsonDataResolver.isJsonData(currentRequest)) {
            currentRequest = jsonDataResolver.resolveJsonData(currentRequest);
        }

        ServletRequestAttributes requestAttributes = buildRequestAttributes(currentRequest, response, previousAttributes);
        // Request-scoped beans used inside handle() resolve against these attributes, so they must
        // be set before dispatch.
        RequestContextHolder.setRequestAttributes(requestAttributes);
        // dispatch the request
        try {
            ckfinder.handle(currentRequest, response);
        } catch (Exception e) {
            // Errors are only logged here and never rethrown, so the container sees a normal
            // completion and the steps below still run.
            logger.error("CKFinder error", e);
        }

        // reset to previous attributes
        RequestContextHolder.setRequestAttributes(previousAttributes);

        // Multipart temporary resources are released only when this request was resolved as
        // multipart; JSON wrapping keeps the wrapper a MultipartHttpServletRequest only if the
        // resolver returns one.
        if (multipart != null) {
            multipartResolver.cleanupMultipart((MultipartHttpServletRequest) currentRequest);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    @Override
    protected void doOptions(HttpServletRequest request, HttpServletResponse response) {
        // OPTIONS is routed to CKFinder too instead of the default servlet reply, so CKFinder
        // decides its own response.
        processRequest(request, response);
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        ArrayList<String> pathsToScan = new ArrayList<>();
        pathsToScan.add("com.ixmero.ckfinder");
        // Optional comma-separated list of extra packages, e.g. "a.b, c.d" adds "a.b" and "c.d"
        // after trimming; the base package is always scanned.
        String extraScanPath = config.getInitParameter("scan-path");
        if (null != extraScanPath && !extraScanPath.isEmpty()) {
            String[] extraPaths = extraScanPath.split(",");
            for (String extraPath : extraPaths) {
                pathsToScan.add(extraPath.trim());
            }
        }

        webApplicationContext = new AnnotationConfigWebApplicationContext();
        webApplicationContext.setServletContext(getServletContext());
        webApplicationContext.setServletConfig(getServletConfig());
        webApplicationContext.scan(pathsToScan.toArray(new String[0]));
        // The context is fully refreshed before the CKFinder bean is fetched; getBean fails if no
        // single CKFinder bean was found by the scan.
        webApplicationContext.refresh();

        ckfinder = webApplicationContext.getBean(CKFinder.class);
        jsonDataResolver = new JsonDataResolver();
        multipartResolver = new StandardServletMultipartResolver();
    }

    @Override
    public void destroy() {
        // The context created in init is closed with the servlet, releasing its beans.
        webApplicationContext.close();
        super.destroy();
    }
}
