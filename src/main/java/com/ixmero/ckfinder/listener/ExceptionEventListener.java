/*
 * Turns an exception raised while handling a request into a JSON error response. It searches the
 * exception's cause chain for a CKFinderException to take the error code, HTTP status and
 * translation parameters, and otherwise keeps the unknown code and 500. It then gets a message
 * from the Translator using the request's langCode and stores a new ResponseEntity on the event.
 */
package com.ixmero.ckfinder.listener;

import com.ixmero.ckfinder.error.ErrorCode;
import com.ixmero.ckfinder.event.ExceptionEvent;
import com.ixmero.ckfinder.exception.CKFinderException;
import com.ixmero.ckfinder.localization.Translator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class ExceptionEventListener implements Listener<ExceptionEvent> {

    static Logger logger = LoggerFactory.getLogger(ExceptionEventListener.class);

    @Autowired
    Translator translator;

    @Override
    public void onApplicationEvent (ExceptionEvent event) {
        int errorCode = ErrorCode.UNKNOWN;
        HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        Exception exception = event.getException();
        Map<String, String> translationParameters = null;

        CKFinderException ckfinderException = null;

        Throwable currentCause = event.getException();
        // Follows getCause() links and stops at the first CKFinderException. A RuntimeException
        // wrapping a CKFinderException yields the wrapped one's code and status, while a chain
        // with none keeps the defaults.
        while (currentCause != null) {
            if (currentCause instanceof CKFinderException) {
                ckfinderException = (CKFinderException) currentCause;
                break;
            }
            currentCause = currentCause.getCause();
        }

        if (ckfinderException != null) {
            errorCode = ckfinderException.getErrorCode();
            httpStatus = ckfinderException.getHttpStatus();
            translationParameters = ckfinderException.getTranslationParameters();
        }

        String langCode = event.getRequest().getParameter("langCode");
        if (langCode != null) {
            // Lower-casing lets "DE" and "de" look up the same locale. A missing parameter stays
            // null, and the translator then uses its "en" fallback.
            langCode = langCode.toLowerCase();
        }

        // Error code 1 carries its own message instead of a translated one
        String message = (errorCode == ErrorCode.CUSTOM_ERROR)
                ? exception.getMessage()
                : translator.translateErrorMessage(langCode, errorCode, translationParameters);

        try {
            ResponseEntity<?> responseEntity = new ResponseEntity<>(formatResponse(errorCode, message), httpStatus);
            event.setResponseEntity(responseEntity);
        } catch (IOException e) {
            logger.error("CKFinder could not create the error response", e);
        }
    }

    /**
     * Format error response JSON
     *
     * @param number error number
     * @param message error message (translated)
     * @return Map that will be converted to JSON by Spring framework
     * @throws IOException
     */
    protected Map<String, Object> formatResponse (int number, String message) throws IOException {
        Map<String, Object> errorWrapper = new HashMap<>();
        Map<String, Object> errorBody = new HashMap<>();

        errorBody.put("number", number);

        // The translator returns null when no locale is loaded, not even the fallback, so the
        // "message" key is then left out and the body becomes {"error":{"number":n}}.
        if (message != null) {
            errorBody.put("message", message);
        }

        errorWrapper.put("error", errorBody);

        return errorWrapper;
    }

}
