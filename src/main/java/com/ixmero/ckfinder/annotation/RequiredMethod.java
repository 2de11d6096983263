package com.ixmero.ckfinder.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the HTTP method a command must be called with.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiredMethod {

    /**
     * HTTP method name as the commands give it, for example "POST" or "GET".
     */
    String value();


}
