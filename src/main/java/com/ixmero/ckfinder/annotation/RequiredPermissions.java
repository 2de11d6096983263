package com.ixmero.ckfinder.annotation;

import com.ixmero.ckfinder.acl.Permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the ACL permissions a command requires for the current folder.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiredPermissions {

    /**
     * Permissions needed on the current folder; a command may list several.
     */
    Permission[] value();


}
