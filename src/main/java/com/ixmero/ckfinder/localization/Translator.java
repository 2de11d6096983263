package com.ixmero.ckfinder.localization;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Translator handles localization for CKFinder. It tries to translate error messages automatically.
 * <p>
 * Language to use is based on langCode parameter. If localization is not
 * available for this language (or if langCode is missing), English is used.
 */
@Component
public class Translator {
    private static Logger logger = LoggerFactory.getLogger(Translator.class);

    /**
     * Pattern for finding JSON files with localizations.
     */
    private static final String LOCALIZATION_RESOURCES_LOCATION_PATTERN = "classpath:/locales/*.json";

    private static final String FALLBACK_LANG_CODE = "en";

    /**
     * Loaded localizations keyed by language code. Each value is the parsed JSON
     * object of one locale file.
     */
    private Map<String, Object> locales;

    @Autowired
    private HttpServletRequest request;


    /**
     * Locales are loaded once at construction. If loading fails, locales stays null and later
     * lookups will fail.
     */
    public Translator() {
        try {
            logger.info("Loading localization resources for CKFinder");
            loadLocalizationResources();
        } catch (IOException e) {
            logger.warn("Could not load localization resources for CKFinder connector", e);
        }
    }

    protected void loadLocalizationResources() throws IOException {
        ClassLoader classLoader = getClass().getClassLoader();
        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(classLoader);
        Resource[] resources = resolver.getResources(LOCALIZATION_RESOURCES_LOCATION_PATTERN);
        ObjectMapper mapper = new ObjectMapper();
        TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};

        Map<String, Object> localesMap = new HashMap<>();

        for (Resource resource : resources) {
            try (InputStream in = resource.getInputStream()) {
                HashMap<String, Object> locale = mapper.readValue(in, typeRef);
                String fileName = resource.getFilename();
                // A resource without a file name cannot give a language code and is skipped.
                if (fileName == null) {
                    continue;
                }
                // The file name minus its last five characters becomes the key, so "pl.json" gives
                // "pl".
                String langCode = fileName.substring(0, fileName.length() - 5); //remove .json
                localesMap.put(langCode, locale);
            }
        }

        // The finished map is read-only, so nothing outside this method can change it.
        locales = Collections.unmodifiableMap(localesMap);
    }

    /**
     * @param langCode ISO 639-1 two letter language code to use in translation
     * @param errorCode error number defined in CKFinderException class
     * @param translationParameters variables to be replaced in translation
     * @return localized error message or null
     */
    public String translateErrorMessage (String langCode, int errorCode, Map<String, String> translationParameters) {
        // A null or unknown language code falls back to English.
        @SuppressWarnings("unchecked")
        String langKey = locales.containsKey(langCode) ? langCode : FALLBACK_LANG_CODE;

        if (!locales.containsKey(langKey)) {
            // no fallback localization available
            return null;
        }

        Map<String, Object> locale = (Map<String, Object>) locales.get(langKey);
        // Every locale file is expected to contain an "errors" object keyed by error number as a
        // string.
        Map<String, String> errorLocales = (Map<String, String>) locale.get("errors");
        String errorCodeAsString = String.valueOf(errorCode);

        if (errorLocales.containsKey(errorCodeAsString)) {
            return applyParameters(errorLocales.get(errorCodeAsString), translationParameters);
        } else {
            // An unknown code uses the locale's errorUnknown text, with {number} set to the code,
            // for example 999.
            Map<String, String> errorCodeMap = new HashMap<>();
            errorCodeMap.put("number", errorCodeAsString);
            return applyParameters((String)locale.get("errorUnknown"), errorCodeMap);
        }
    }

    /**
     *
     * @param errorCode error number defined in CKFinderException class
     * @param translationParameters variables to be replaced in translation
     * @return localized error message or null
     */
    public String translateErrorMessage (int errorCode, Map<String, String> translationParameters) {
        // The language is taken from the current request's langCode parameter without lowercasing.
        return translateErrorMessage(request.getParameter("langCode"), errorCode, translationParameters);
    }

    /**
     * Search message for patterns like {variable_name} and change contents of
     * curly brackets for provided text (e.g. {number} to 1). Case sensitive.
     *
     * @param message input message string
     * @param translationParameters name to string mappings
     * @return message with replaced parameters
     */
    private String applyParameters (String message, Map<String,String> translationParameters) {
        // A message without parameters is returned as is, placeholders included.
        if (translationParameters == null) {
            return message;
        }

        for (Map.Entry<String, String> entry : translationParameters.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Every occurrence is replaced. With {name} mapped to "a.txt", "File {name}" becomes
            // "File a.txt".
            message = message.replace("{" + key + "}", value);
        }

        return message;
    }

}
