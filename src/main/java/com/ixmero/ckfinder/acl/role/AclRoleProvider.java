/*
 * Contract for looking up the role name of the current user.
 */
package com.ixmero.ckfinder.acl.role;

public interface AclRoleProvider {

    String getRole();

}
