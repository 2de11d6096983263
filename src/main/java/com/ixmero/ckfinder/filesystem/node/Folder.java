/*
 * Holds a folder entry's name, ACL result and whether it has children. Setters return this for
 * chaining, and the ACL mask is read through the stored result.
 */
package com.ixmero.ckfinder.filesystem.node;

import com.ixmero.ckfinder.acl.AclResult;

public class Folder extends Node {

    private AclResult aclResult;

    private boolean hasChildren;

    @Override
    public String getName() {
        return name;
    }

    public Folder setName(String name) {
        this.name = name;
        return this;
    }

    public AclResult getAclResult() {
        return aclResult;
    }

    public Folder setAclResult(AclResult aclResult) {
        this.aclResult = aclResult;
        return this;
    }

    public int getAclMask() {
        // With no ACL result set this gives a mask of 0 rather than a NullPointerException.
        return aclResult != null ? aclResult.getMask() : 0;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public Folder setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
        return this;
    }
}
