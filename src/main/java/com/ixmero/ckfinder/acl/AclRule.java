package com.ixmero.ckfinder.acl;

import com.ixmero.ckfinder.serialization.AclRuleDeserializer;
import com.ixmero.ckfinder.utils.PathUtils;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The AclRule class represents a single ACL rule.
 */
@JsonDeserialize(using = AclRuleDeserializer.class)
public class AclRule implements Serializable {
    /**
     * Helper static rule which allows user to perform all actions on all resources and folders.
     */
    public static final AclRule ALLOW_ALL = new AclRule();

    static {
        // Role and resource type "*" match any value. Folder "/" matches every path whose
        // normalized form starts with "/". This single shared instance is what the setters below
        // modify.
        ALLOW_ALL
            .setRole("*")
            .setResourceType("*")
            .setFolder("/")
            .setPermission(Permission.FOLDER_VIEW, true)
            .setPermission(Permission.FOLDER_CREATE, true)
            .setPermission(Permission.FOLDER_RENAME, true)
            .setPermission(Permission.FOLDER_DELETE, true)
            .setPermission(Permission.FILE_VIEW, true)
            .setPermission(Permission.FILE_CREATE, true)
            .setPermission(Permission.FILE_RENAME, true)
            .setPermission(Permission.FILE_DELETE, true)
            .setPermission(Permission.IMAGE_RESIZE, true)
            .setPermission(Permission.IMAGE_RESIZE_CUSTOM, true);
    }

    /**
     * User role defined for this rule. Can be used to allow some role in some given situation while denying
     * for all others. The value * matches any role.
     */
    private String role;

    /**
     * Resource type name restricted to rule.
     */
    private String resourceType;

    /**
     * Folder path restricted for rule.
     */
    private String folder;

    /**
     * Permissions as map of permission name to boolean value.
     * Particular permissions have precedence over the values defined in other matching rules.
     */
    private LinkedHashMap<Permission, Boolean> permissions = new LinkedHashMap<>();

    /**
     * Sets user role restriction for rule.
     *
     * @param role User role to be restricted.
     * @return This rule, for method chaining.
     */
    public AclRule setRole(String role) {
        this.role = role;
        return this;
    }

    /**
     * Sets resource type name restriction for rule.
     *
     * @param resourceType Resource type name to be restricted in the rule.
     * @return This rule, for method chaining.
     */
    public AclRule setResourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    /**
     * Sets folder path restriction for current rule.
     *
     * @param folder Folder path to be restricted.
     * @return This rule, for method chaining.
     */
    public AclRule setFolder(String folder) {
        // The folder is stored normalized, so appliesToFolder compares normalized paths on both
        // sides.
        this.folder = PathUtils.normalizePath(folder);
        return this;
    }

    /**
     * Sets permission to allow or disallow in current rule.
     *
     * @param permission Permission enum name.
     * @param allow boolean value to allow or disallow given permission.
     * @return This rule, for method chaining.
     */
    public AclRule setPermission(Permission permission, boolean allow) {
        // Setting the same permission twice keeps the last value, but the entry keeps its first
        // position in the map.
        permissions.put(permission, allow);
        return this;
    }

    /**
     * Returns list of permissions to allow or disallow in current rule, as a map of {@link Permission} names to
     * boolean values.
     *
     * Particular permissions have precedence over the values defined in other matching rules.
     *
     * @return LinkedHashMap with permissions and boolean values to allow or disallow given permission.
     */
    public LinkedHashMap<Permission, Boolean> getPermissions() {
        return permissions;
    }

    /**
     * Checks if current rule defines permissions for given resource type.
     * Returns true if yes, false if no.
     *
     * @param resourceType Resource type name to check
     * @return true if current rules apply for given resource type name.
     */
    private boolean appliesToResourceType(String resourceType) {
        // Matching is an exact, case-sensitive string comparison, with "*" as the only wildcard.
        return this.resourceType.equals("*") || this.resourceType.equals(resourceType);
    }

    /**
     * Checks if current rule defines permissions for given folder path.
     * Returns true if yes, false if no.
     *
     * @param folder Path of folder to check
     * @return true if current rules apply for given folder path.
     */
    private boolean appliesToFolder(String folder) {
        // Unless the folder is "*", the rule applies when the normalized path begins with the
        // rule's folder string, so it covers that folder and the paths under it.
        return this.folder.equals("*") || PathUtils.normalizePath(folder).startsWith(this.folder);
    }

    /**
     * Checks if current rule defines permissions for given user role.
     * Returns true if yes, false if no.
     *
     * @param role User role to check
     * @return true if current rules apply for given user role.
     */
    private boolean appliesToRole(String role) {
        // A role that is null or differs from the rule's role matches only a "*" rule.
        return this.role.equals("*") || this.role.equals(role);
    }

    /**
     * Checks if current rule defines permissions for given resource type, folder path and user role.
     * Returns true if yes, false if no.
     *
     * @param resourceType Resource type name to check
     * @param folder Path of folder to check
     * @param role User role to check
     * @return true if current rules apply for given resource type, folder path and user role.
     */
    public boolean appliesTo(String resourceType, String folder, String role) {
        // All three conditions must hold. Evaluation stops at the first one that fails.
        return appliesToResourceType(resourceType) &&
            appliesToFolder(folder) &&
            appliesToRole(role);
    }
}
