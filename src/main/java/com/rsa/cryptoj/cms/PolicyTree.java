package com.rsa.cryptoj.cms;

import java.security.cert.PolicyNode;
import java.security.cert.PolicyQualifierInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The valid_policy_tree of RFC 5280 6.1: an anyPolicy root at depth 0 and one level of
 * PolicyTreeNodes per certificate of the path; null (empty) once no policy is left.
 */
final class PolicyTree {

    private static final ObjectIdentifier ANY_POLICY = Oid.anyPolicy.getValue();

    /** The number of certificates in the path, the depth of the leaves. */
    private final int depth;
    private PolicyTreeNode root;

    PolicyTree(int depth) {
        this.depth = depth;
        // The root stands for anyPolicy and expects anyPolicy, so the first certificate may assert
        // any policy.
        root = new PolicyTreeNode(null, ANY_POLICY, null, false, Collections.singleton(ANY_POLICY));
    }

    /** The root, or null for an empty tree; with freeze true the tree becomes immutable. */
    PolicyNode getRootNode(boolean freeze) {
        // Freezing is one-way; a null root is returned as is.
        if (root != null && freeze) {
            root.freeze();
        }
        return root;
    }

    void clear() {
        root = null;
    }

    boolean isEmpty() {
        return root == null;
    }

    /** A copy of the list of nodes at the depth. */
    List<PolicyTreeNode> getNodesAtDepth(int level) {
        // A fresh list, so callers may remove nodes while they iterate it. A level below the
        // leaves gives an empty list.
        List<PolicyTreeNode> nodes = new ArrayList<PolicyTreeNode>();
        if (root != null) {
            collect(root, level, nodes);
        }
        return nodes;
    }

    private static void collect(PolicyTreeNode node, int level, List<PolicyTreeNode> nodes) {
        // Does not descend below the requested level.
        if (node.getDepth() == level) {
            nodes.add(node);
            return;
        }
        for (Iterator<PolicyTreeNode> it = node.getChildren(); it.hasNext();) {
            collect(it.next(), level, nodes);
        }
    }

    /** A child of parent for the policy, expecting the one policy given. */
    PolicyTreeNode addChild(PolicyTreeNode parent, ObjectIdentifier policy, Set<? extends PolicyQualifierInfo> qualifiers,
            boolean critical, ObjectIdentifier expected) {
        return new PolicyTreeNode(parent, policy, qualifiers, critical, Collections.singleton(expected));
    }

    /** A child of parent for a mapped issuer policy, expecting the subject policies. */
    PolicyTreeNode addMappedChild(PolicyTreeNode parent, ObjectIdentifier policy,
            Set<? extends PolicyQualifierInfo> qualifiers, boolean critical, Set<ObjectIdentifier> expected) {
        return new PolicyTreeNode(parent, policy, qualifiers, critical, expected);
    }

    /** Deletes the node with its subtree. */
    void removeNode(PolicyTreeNode node) {
        // Removing the root empties the whole tree.
        if (node == root) {
            root = null;
        } else {
            node.detachFromParent();
        }
    }

    /** Deletes the nodes without children at the level and above, repeatedly, up to the root. */
    void pruneChildless(int level) {
        // Works from the bottom up, so a parent left childless by removals at d + 1 is seen at d.
        // Nodes at level itself are removed too, so leaves should not be passed as level.
        for (int d = level; d >= 0; d--) {
            for (PolicyTreeNode node : getNodesAtDepth(d)) {
                if (!node.getChildren().hasNext()) {
                    removeNode(node);
                }
            }
        }
    }

    /**
     * RFC 5280 6.1.5 (g): the tree cut down to the user-initial-policy-set (empty meaning
     * any-policy).
     */
    void intersect(Set<ObjectIdentifier> userPolicies) {
        // An empty set or one holding anyPolicy keeps the tree unchanged.
        if (root == null || userPolicies.isEmpty() || userPolicies.contains(ANY_POLICY)) {
            return;
        }
        // The valid_policy_node_set: nodes other than anyPolicy whose parent is anyPolicy.
        List<PolicyTreeNode> validSet = new ArrayList<PolicyTreeNode>();
        // The set is gathered before any removal. Removing a node also drops its subtree.
        for (int d = 1; d <= depth; d++) {
            for (PolicyTreeNode node : getNodesAtDepth(d)) {
                if (!node.getValidPolicyId().equals(ANY_POLICY)
                        && ((PolicyTreeNode) node.getParent()).getValidPolicyId().equals(ANY_POLICY)) {
                    validSet.add(node);
                }
            }
        }
        // kept may list a policy more than once. Only membership is tested.
        List<ObjectIdentifier> kept = new ArrayList<ObjectIdentifier>();
        for (PolicyTreeNode node : validSet) {
            if (userPolicies.contains(node.getValidPolicyId())) {
                kept.add(node.getValidPolicyId());
            } else {
                removeNode(node);
            }
        }
        // An anyPolicy leaf stands for each user policy not yet in the tree.
        for (PolicyTreeNode leaf : getNodesAtDepth(depth)) {
            // With depth 0 the only leaf is the root, which has no parent and is left in place.
            if (leaf.getValidPolicyId().equals(ANY_POLICY) && leaf.getParent() != null) {
                PolicyTreeNode parent = (PolicyTreeNode) leaf.getParent();
                for (ObjectIdentifier policy : userPolicies) {
                    // A child is added only for user policies not already kept anywhere in the
                    // tree. It takes the anyPolicy leaf's qualifiers and criticality.
                    if (!kept.contains(policy)) {
                        addChild(parent, policy, leaf.getPolicyQualifiers(), leaf.isCritical(), policy);
                    }
                }
                removeNode(leaf);
            }
        }
        // Starts one level above the leaves, so the new leaves stay and the branches emptied above
        // are cut.
        pruneChildless(depth - 1);
    }
}
