package com.rsa.cryptoj.cms;

import java.security.cert.PolicyNode;
import java.security.cert.PolicyQualifierInfo;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An implementation of PolicyNode that represents nodes in the Certificate
 * Policy tree.
 */
final class PolicyTreeNode implements PolicyNode {
    /**
     * Nodes can be changed while the tree is built; freeze() then makes a whole subtree immutable.
     */
    private static final String IMMUTABLE_MESSAGE = "Policy node is immutable.";

    private final PolicyNode parent;
    private final ObjectIdentifier validPolicy;
    private final Set<? extends PolicyQualifierInfo> policyQualifiers;
    private final boolean critical;
    private final int depth;
    private final Set<PolicyTreeNode> children;
    private Set<ObjectIdentifier> expectedPolicies;
    private boolean frozen;

    /**
     * PolicyTreeNode constructor.
     * @param parent The parent for this Tree Node.
     * @param validPolicy This node's valid policy.
     * @param policyQualifiers This node's policy qualifiers.
     * @param critical The criticality of this node.
     * @param expectedPolicies The expected policies.
     */
    PolicyTreeNode(PolicyNode parent,
                   ObjectIdentifier validPolicy,
                   Set<? extends PolicyQualifierInfo> policyQualifiers,
                   boolean critical,
                   Set<ObjectIdentifier> expectedPolicies) {

        this.parent = parent;
        this.validPolicy = validPolicy;

        // Qualifiers and expected policies are copied, so later changes to the caller's sets do
        // not reach the node.
        this.policyQualifiers = (policyQualifiers == null)
                                ? new HashSet<PolicyQualifierInfo>()
                                : new HashSet<PolicyQualifierInfo>(policyQualifiers);

        this.critical = critical;

        this.expectedPolicies = (expectedPolicies == null)
                                ? new HashSet<ObjectIdentifier>()
                                : new HashSet<ObjectIdentifier>(expectedPolicies);

        // A node with a parent registers itself as that parent's child. The parent must be a
        // PolicyTreeNode that is not frozen, or the constructor throws.
        if (parent == null) {
            this.depth = 0;
        } else {
            ((PolicyTreeNode) this.parent).addChild(this);
            this.depth = (this.parent.getDepth() + 1);
        }

        this.children = new HashSet<PolicyTreeNode>();
    }

    /**
     * Freezing a node freezes all its descendants.
     */
    void freeze() {
        frozen = true;
        for (PolicyTreeNode child : children) {
            child.freeze();
        }
    }

    void addChild(PolicyTreeNode child) {
        if (frozen) throw new UnsupportedOperationException(IMMUTABLE_MESSAGE);
        children.add(child);
    }

    /**
     * Only the parent's child set changes; this node keeps its parent reference and depth.
     */
    void detachFromParent() {
        if (frozen) throw new UnsupportedOperationException(IMMUTABLE_MESSAGE);
        if (parent != null) ((PolicyTreeNode)parent).children.remove(this);
    }

    void setExpectedPolicies(Set<ObjectIdentifier> expectedPolicies ) {
        if (frozen) throw new UnsupportedOperationException(IMMUTABLE_MESSAGE);
        // Stored without copying, unlike in the constructor, so the caller's set becomes the
        // node's state.
        this.expectedPolicies = expectedPolicies;
    }

    /**
     * Get an iterator of this node's children.
     * @return An iterator of this node's children.
     */
    public Iterator<PolicyTreeNode> getChildren() {
        // Iterates the live child set; changing it during iteration may throw
        // ConcurrentModificationException.
        return children.iterator();
    }

    /**
     * Get's the depth of this node.
     * @return The depth of this node.
     */
    public int getDepth() {
        return depth;
    }

    /**
     * An empty set, or one holding anyPolicy, matches every policy.
     */
    boolean matchesPolicy(ObjectIdentifier oid) {
        return expectedPolicies.isEmpty()
                || expectedPolicies.contains(Oid.anyPolicy.getValue())
                || expectedPolicies.contains(oid);
    }


    /**
     * Get this node's expected policies.
     * @return This node's expected policies.
     */
    public Set<String> getExpectedPolicies() {
        Set<String> oids = new HashSet<String>();
        for(ObjectIdentifier oid: expectedPolicies){
            oids.add(oid.toString());
        }
        return Collections.unmodifiableSet(oids);
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<ObjectIdentifier> getExpectedPolicySet() {
        return expectedPolicies;
    }

    /**
     * Get this node's parent.
     * @return This node's parent.
     */
    public PolicyNode getParent() {
        return parent;
    }

    /**
     * Get this node's policy qualifiers.
     * @return This node's policy qualifiers
     */
    public Set<? extends PolicyQualifierInfo> getPolicyQualifiers() {
        return Collections.unmodifiableSet(policyQualifiers);
    }

    /**
     * Get this node's valid policy.
     * @return This node's valid policy.
     */
    public String getValidPolicy() {
        return validPolicy.toString();
    }

    public ObjectIdentifier getValidPolicyId() {
        return validPolicy;
    }

    /**
     * Is this node critical.
     * @return True if this node is critical, and false if it isn't.
     */
    public boolean isCritical() {
        return critical;
    }
}
