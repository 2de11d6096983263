package com.ixmero.ckfinder;

import com.ixmero.ckfinder.acl.AclResult;
import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.authentication.Authenticator;
import com.ixmero.ckfinder.command.Command;
import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.error.ErrorCode;
import com.ixmero.ckfinder.event.AfterCommandEvent;
import com.ixmero.ckfinder.event.BeforeCommandEvent;
import com.ixmero.ckfinder.event.ExceptionEvent;
import com.ixmero.ckfinder.event.RequestEvent;
import com.ixmero.ckfinder.event.ResolveCommandEvent;
import com.ixmero.ckfinder.event.ResponseEvent;
import com.ixmero.ckfinder.exception.CKFinderException;
import com.ixmero.ckfinder.exception.InvalidCommandException;
import com.ixmero.ckfinder.exception.InvalidRequestException;
import com.ixmero.ckfinder.exception.UnauthorizedException;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.http.request.CsrfTokenValidator;
import com.ixmero.ckfinder.http.response.MessageConverter;
import com.ixmero.ckfinder.servlet.StaticResourcesHandler;
import com.ixmero.ckfinder.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * This is the main class used in mounting CKFinder connector.
 */
@Component
public class CKFinder {

    /**
     * Name for HTTP parameter containing CKFinder command to execute.
     */
    protected static final String COMMAND_NAME_PARAM = "command";

    /**
     * Path prefix of connector requests.
     */
    protected static final String CONNECTOR_PREFIX = "connector";

    /**
     * Logger.
     */
    protected static Logger logger = LoggerFactory.getLogger(CKFinder.class);

    /**
     * Event publisher responsible for dispatching CKFinder events.
     */
    @Autowired
    protected ApplicationEventPublisher applicationEventPublisher;

    /**
     * Spring application context.
     */
    @Autowired
    protected ApplicationContext applicationContext;

    /**
     * Base application config object.
     */
    @Autowired
    @Qualifier("baseConfig")
    protected Config baseConfig;

    /**
     * Message converter used to write CKFinder response using registered message body writers.
     */
    @Autowired
    protected MessageConverter messageConverter;

    /**
     * Component responsible for serving static resources.
     */
    @Autowired
    protected StaticResourcesHandler staticResourcesHandler;

    /**
     * Handles request and generated response for CKFinder Servlet.
     *
     * @param request  HTTP servlet request
     * @param response HTTP servlet response
     */
    public void handle(HttpServletRequest request, HttpServletResponse response) {
        // Any exception escaping request processing is only logged. Nothing more is written to the
        // client, so the client gets only what was written before the failure.
        try {
            processRequest(request, response);
        } catch (Exception e) {
            logger.error("CKFinder connector error", e);
        }
    }

    /**
     * Processes the CKFinder request.
     *
     * @param request  HTTP servlet request
     * @param response HTTP servlet response
     * @throws Exception Throws exception in case error occurs when processing request.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Leading slashes are stripped, so "/connector" and "connector" compare the same in the
        // prefix checks below.
        String pathInfo = StringUtils.trimLeading(request.getPathInfo(), '/');

        // Path routing applies only when static serving is on. Otherwise every request, whatever
        // its path, goes on to command handling.
        if (baseConfig.serveStaticResources()) {
            if (pathInfo.startsWith("static/")) {
                staticResourcesHandler.serveStaticResource(request, response);
                return;
            } else if (!pathInfo.startsWith(CONNECTOR_PREFIX)) {
                // Paths that are neither static resources nor connector calls get a bare 404, and
                // no CKFinder events fire for them.
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        }

        String commandName = request.getParameter(COMMAND_NAME_PARAM);
        Command command = null;
        RequestEvent requestEvent = new RequestEvent(this, request, response);
        // A RequestEvent listener that sets a response skips authentication, CSRF, command
        // resolution and AfterCommandEvent. That response still passes through ResponseEvent
        // below.
        applicationEventPublisher.publishEvent(requestEvent);
        ResponseEntity responseEntity = requestEvent.getResponseEntity();
        if (responseEntity == null) {
            try {
                // Authentication runs first, so an unauthenticated request fails before its
                // command is looked up or its CSRF token is checked.
                checkAuthentication();

                Config config = applicationContext.getBean(Config.class);
                if (config.isCsrfProtectionEnabled()) {
                    checkCsrfToken(request);
                }

                // The command is assigned before validation. If validation or handling then fails,
                // AfterCommandEvent still fires, carrying the error response.
                command = resolveCommand(commandName, request, response);

                // Method and ACL checks run before BeforeCommandEvent, so its listeners only see
                // commands the request is allowed to run.
                validateCommand(command, commandName, request);

                BeforeCommandEvent beforeCommandEvent = new BeforeCommandEvent(this, commandName, request, response);
                applicationEventPublisher.publishEvent(beforeCommandEvent);
                responseEntity = beforeCommandEvent.getResponseEntity();
                // A BeforeCommandEvent listener can answer in place of the command, and then
                // command.handle() is never called.
                if (responseEntity == null) {
                    responseEntity = command.handle();
                }
            } catch (Exception e) {
                logger.error("CKFinder connector error", e);
                // Every failure above, including authentication, CSRF, unknown command and ACL
                // denial, becomes whatever response the ExceptionEvent listeners set. If none sets
                // one, the response stays null.
                ExceptionEvent exceptionEvent = new ExceptionEvent(this, e, request, response);
                applicationEventPublisher.publishEvent(exceptionEvent);
                responseEntity = exceptionEvent.getResponseEntity();
            }

            // AfterCommandEvent fires only when a command was resolved. Failures in
            // authentication, CSRF or resolution leave command null.
            if (command != null) {
                try {
                    AfterCommandEvent afterCommandEvent =
                            new AfterCommandEvent(this, commandName, responseEntity, request, response);
                    applicationEventPublisher.publishEvent(afterCommandEvent);
                    responseEntity = afterCommandEvent.getResponseEntity();
                } catch (Exception e) {
                    // A failing AfterCommandEvent listener is only logged, and the response from
                    // before the event is kept.
                    logger.error("Error dispatching CKFinder AfterCommandEvent", e);
                }
            }
        }

        // ResponseEvent fires for every request that reaches this point, including ones answered
        // by a RequestEvent listener. A listener may replace the response or set it to null.
        ResponseEvent responseEvent = new ResponseEvent(this, request, response, responseEntity);
        applicationEventPublisher.publishEvent(responseEvent);
        responseEntity = responseEvent.getResponseEntity();

        // With a null response nothing is written to the servlet response.
        if (responseEntity != null) {
            messageConverter.writeResponse(responseEntity, response);
        }
    }

    /**
     * Checks CKFinder authentication. Throws CKFinderException with error code 500 in case no authenticator
     * is available or authentication fails.
     *
     * @throws CKFinderException if the request is not authenticated.
     */
    protected void checkAuthentication() throws CKFinderException {
        Authenticator auth;
        try {
            // A missing Authenticator bean is treated the same as failed authentication, so access
            // is denied unless an authenticator exists and approves.
            auth = applicationContext.getBean(Authenticator.class);
        } catch (NoSuchBeanDefinitionException e) {
            auth = null;
        }

        if (auth != null && auth.authenticate()) {
            return;
        }

        // Both the missing-authenticator case and the rejected case end here with error code 500.
        throw new CKFinderException("CKFinder is disabled", ErrorCode.CONNECTOR_DISABLED);
    }

    /**
     * Dispatches ResolveCommandEvent and returns Command object returned by listener. If none of ResolveCommandEvent
     * listeners returns Command object, throws InvalidCommandException.
     *
     * @param commandName Name of CKFinder command to resolve.
     * @param request HTTP servlet request
     * @param response HTTP servlet response
     * @return Command object that will be used to execute command request.
     *
     * @throws InvalidCommandException if Command object wasn't returned by ResolveCommandEvent listeners.
     */
    protected Command resolveCommand(String commandName, HttpServletRequest request, HttpServletResponse response)
            throws InvalidCommandException {
        ResolveCommandEvent resolveCommandEvent = new ResolveCommandEvent(this, commandName, request, response);
        applicationEventPublisher.publishEvent(resolveCommandEvent);
        Command command = resolveCommandEvent.getCommand();
        // A null command becomes an InvalidCommandException, which processRequest turns into the
        // ExceptionEvent response.
        if (command == null) {
            throw new InvalidCommandException("Unknown CKFinder command: " + commandName);
        }
        return command;
    }

    /**
     * Validates CKFinder command.
     *
     * Checks if command defines method required using {@link RequiredMethod} annotation.
     * If yes, checks if HTTP request method is the same.
     *
     * Throws {@link InvalidCommandException} if HTTP request method doesn't match the one defined using
     * {@link RequiredMethod} annotation in command class.
     *
     * Also check if request ACL permits for executing the command using {@link RequiredPermissions} annotation.
     *
     * @param command Command object
     * @param commandName Command name taken from HTTP request.
     * @param request CKFinder HTTP servlet request.
     * @throws InvalidCommandException in case required request method doesn't match the actual one.
     * @throws UnauthorizedException in case required permissions are missing.
     */
    protected void validateCommand(Command command, String commandName, HttpServletRequest request) {
        Class<? extends Command> commandClass = command.getClass();
        RequiredMethod requiredMethodAnnotation = commandClass.getAnnotation(RequiredMethod.class);
        if (requiredMethodAnnotation != null) {
            String requiredMethod = requiredMethodAnnotation.value().toUpperCase();
            // Both methods are upper-cased, so "post" and "POST" compare equal.
            String actualMethod = request.getMethod().toUpperCase();
            if (!actualMethod.equals(requiredMethod)) {
                String exceptionMessage = String.format(
                        "CKFinder command %s expects to be called with %s HTTP request method. Actual method: %s.",
                        commandName, requiredMethod, request.getMethod()
                );
                throw new InvalidCommandException(exceptionMessage);
            }
        }

        RequiredPermissions requiredPermissionsAnnotation = commandClass.getAnnotation(RequiredPermissions.class);
        if (requiredPermissionsAnnotation != null) {
            Permission[] requiredPermissions = requiredPermissionsAnnotation.value();

            // The permissions come from the ACL result of the working folder bean for this
            // request.
            WorkingFolder workingFolder = applicationContext.getBean(WorkingFolder.class);
            AclResult aclResult = workingFolder.getAclResult();
            // Every listed permission must be granted. An empty value array passes, because
            // allowsFor then returns true.
            if (!aclResult.allowsFor(requiredPermissions)) {
                throw new UnauthorizedException("Request blocked by CKFinder ACL rules");
            }
        }
    }

    /**
     * Checks CSRF token for requests using a method other than GET or OPTIONS.
     *
     * @param request CKFinder HTTP servlet request to check.
     * @throws InvalidRequestException Throws InvalidRequestException is request is invalid.
     */
    protected void checkCsrfToken(HttpServletRequest request) {
        String actualMethod = request.getMethod().toUpperCase();

        // Only GET and OPTIONS are exempt. Every other method, HEAD included, must carry a valid
        // token.
        if (actualMethod.equals("GET") || actualMethod.equals("OPTIONS")) {
            return;
        }

        CsrfTokenValidator csrfTokenValidator = applicationContext.getBean(CsrfTokenValidator.class);
        if (!csrfTokenValidator.isValidRequest(request)) {
            throw new InvalidRequestException("Invalid CSRF token");
        }
    }
}
