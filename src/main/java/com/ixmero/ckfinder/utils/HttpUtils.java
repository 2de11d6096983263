package com.ixmero.ckfinder.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.springframework.http.HttpHeaders;

public class HttpUtils {

    public static void addCacheHeaders(HttpHeaders headers, int cacheLifetime) {

        // Zero or negative lifetime adds no caching headers at all.
        if (cacheLifetime <= 0) {
            return;
        }

        // Cache-Control header
        headers.set("Cache-Control", "public, max-age=" + cacheLifetime);

        // Expires header
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.SECOND, cacheLifetime);
        // Formatted with the default locale and time zone, so the value is local time with a local
        // zone name.
        String expiresHeaderValue = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz").format(calendar.getTime());
        headers.set("Expires", expiresHeaderValue);
    }
}
