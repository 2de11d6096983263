/*
 * Sets Cache-Control and Expires headers so a response may be cached for the given number of
 * seconds.
 */
package com.ixmero.ckfinder.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.http.HttpHeaders;

public class HttpUtils {

    public static void addCacheHeaders(HttpHeaders headers, int cacheLifetime) {

        // A zero or negative lifetime adds neither header.
        if (cacheLifetime <= 0) {
            return;
        }

        // Cache-Control header
        headers.set("Cache-Control", "public, max-age=" + cacheLifetime);

        // Expires header
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Expires is now plus the lifetime. For example, 3600 gives a time one hour ahead,
        // matching max-age=3600.
        calendar.add(Calendar.SECOND, cacheLifetime);
        // HTTP dates use English names and GMT, whatever the server's locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expiresHeaderValue = dateFormat.format(calendar.getTime());
        headers.set("Expires", expiresHeaderValue);
    }
}
