package com.ixmero.ckfinder.acl;

import java.util.ArrayList;
import java.util.List;

/**
 * The AclRuleList is a list that stores an ordered sequence of ACL rules.
 */
public class AclRuleList {
    /**
     * The list of ACL rules.
     */
    private List<AclRule> rules;

    /**
     * Rule list constructor, gets a list of ACL rules.
     *
     * @param rules List of ACL rules.
     */
    public AclRuleList(ArrayList<AclRule> rules) {
        // The given list is kept as is, not copied. Its order is the order Acl applies rules, so
        // later rules override earlier ones.
        this.rules = rules;
    }

    /**
     * Returns list of ACL rules used to check user permissions.
     *
     * @return List of ACL rules
     */
    public List<AclRule> getRules() {
        return rules;
    }
}
