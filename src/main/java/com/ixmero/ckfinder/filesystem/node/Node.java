/*
 * Abstract base with a protected name that each subclass exposes through getName.
 */
package com.ixmero.ckfinder.filesystem.node;

abstract public class Node {

    protected String name;

    abstract public String getName();

}
