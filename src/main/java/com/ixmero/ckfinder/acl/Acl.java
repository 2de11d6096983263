package com.ixmero.ckfinder.acl;

import com.ixmero.ckfinder.acl.role.AclRoleProvider;
import com.ixmero.ckfinder.resourcetype.ResourceType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * The ACL class is a subsystem that checks whether the actual operation performed by a user should be allowed
 * or refused according to the details set in ACL rules.
 */
@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class Acl {
    /**
     * List of ACL rules.
     */
    @Autowired
    @Qualifier("aclRules")
    private AclRuleList ruleList;

    /**
     * Provider used to check current user role.
     */
    @Autowired
    private AclRoleProvider roleProvider;

    /**
     * Checks ACL permissions for given resource type, path and role.
     * Returns AclResult object which allows to check if user role permits given operation.
     *
     * @param resourceTypeName Resource type name
     * @param folder CKFinder folder path
     * @param role CKFinder user role for ACL permission.
     * @return Object allowing to check if user role permits given operation.
     */
    public AclResult check(String resourceTypeName, String folder, String role) {
        // Matching rules keep their list order, which matters because later rules override earlier
        // ones in the loop below.
        List<AclRule> appliedRules = ruleList.getRules()
                .stream()
                .filter(rule -> rule.appliesTo(resourceTypeName, folder, role))
                .collect(Collectors.toList());

        // The mask starts with no permissions, so when no rule matches, every permission is
        // denied.
        int permissions = 0;
        for (AclRule rule : appliedRules) {
            LinkedHashMap<Permission, Boolean> perms = rule.getPermissions();
            for (Map.Entry<Permission, Boolean> entry : perms.entrySet()) {
                Permission permission = entry.getKey();
                boolean allow = entry.getValue();
                // An allow sets the permission's bits and a deny clears them. Rules apply in list
                // order and entries in insertion order, so the last matching entry wins. For
                // example, with value 4, an allow turns mask 3 into 7 and a later deny turns it
                // back to 3.
                if (allow) {
                    permissions |= permission.getValue();
                } else {
                    permissions &= ~permission.getValue();
                }
            }
        }

        return new AclResult(permissions);
    }

    /**
     * Checks ACL permissions for given resource type, path and user role.
     * Returns AclResult object which allows to check if user role permits given operation.
     *
     * Uses {@link AclRoleProvider#getRole()} to determine the user role.
     *
     * @param resourceTypeName Resource type name
     * @param folder CKFinder folder path
     * @return Object allowing to check if user role permits given operation.
     */
    public AclResult check(String resourceTypeName, String folder) {
        // The role comes from the role provider. Only rules with role "*" or that exact role
        // match.
        return check(resourceTypeName, folder, roleProvider.getRole());
    }

    /**
     * Checks ACL permissions for given resource type, path and user role.
     * Returns AclResult object which allows to check if user role permits given operation.
     *
     * Uses {@link AclRoleProvider#getRole()} to determine the user role.
     *
     * @param resourceType Resource type instance.
     * @param folder CKFinder folder path
     * @return Object allowing to check if user role permits given operation.
     */
    public AclResult check(ResourceType resourceType, String folder) {
        return check(resourceType.getName(), folder, roleProvider.getRole());
    }
}
