package com.ixmero.ckfinder.acl;

/**
 * The AclResult class encapsulates result from an ACL rules checker ({@link Acl#check(String, String)}).
 * It contains permissions for given ACL rules and allows to query if given permission is set.
 */
public class AclResult {
    /**
     * Bitmask for permissions.
     */
    private int mask;

    /**
     * Constructor for AclResult object. Takes mask generated based on matching ACL rules as an argument.
     *
     * @param mask Bitmask with permissions.
     */
    public AclResult(int mask) {
        this.mask = mask;
    }

    /**
     * Returns bitmask with current ACL permissions.
     *
     * @return Bitmask with current permissions.
     */
    public int getMask() {
        return mask;
    }

    /**
     * Checks if current ACL rules permit user the given {@link Permission}.
     * Returns true if yes, false if no.
     * If permission is null, returns false.
     *
     * @param permission Permission to check
     * @return true if permission is granted, otherwise false
     */
    public boolean allowsFor(Permission permission) {
        if (permission == null) {
            return false;
        }

        // Any shared bit counts as granted. For a permission value of 4, mask 5 allows it (5 & 4 =
        // 4) and mask 3 denies it (3 & 4 = 0).
        return (permission.getValue() & mask) != 0;
    }

    /**
     * Checks if current ACL rules permit user all permissions passed as an array.
     * Returns true if yes, otherwise false.
     * If any of the permissions are null, returns false.
     *
     * @param permissions List of permissions to check
     * @return true if all permissions are granted, otherwise false
     */
    public boolean allowsFor(Permission... permissions) {
        // A null element makes the whole check fail. An empty argument list returns true.
        for (Permission permission : permissions) {
            if (!allowsFor(permission)) {
                return false;
            }
        }

        return true;
    }
}
