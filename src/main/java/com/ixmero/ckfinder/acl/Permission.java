package com.ixmero.ckfinder.acl;

/**
 * ACL permissions. Each one is a distinct bit, so {@link Acl} and {@link AclResult} combine them
 * into one mask.
 */
public enum Permission {
    /**
     * Ten bits from 1 to 512, so a mask that holds every permission is 1023, as in AclTest.
     */
    FOLDER_VIEW(1),
    FOLDER_CREATE(1 << 1),
    FOLDER_RENAME(1 << 2),
    FOLDER_DELETE(1 << 3),
    FILE_VIEW(1 << 4),
    FILE_CREATE(1 << 5),
    FILE_RENAME(1 << 6),
    FILE_DELETE(1 << 7),
    IMAGE_RESIZE(1 << 8),
    IMAGE_RESIZE_CUSTOM(1 << 9);

    private final int value;

    Permission(int value) {
        this.value = value;
    }

    /**
     * Returns the bit of this permission in an ACL mask.
     *
     * @return permission bit
     */
    public int getValue() {
        return value;
    }
}
