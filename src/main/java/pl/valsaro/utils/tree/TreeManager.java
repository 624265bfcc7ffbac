/*
 * Holds a tree of identifiable items under a root that has no object, and indexes each added node
 * by its item and by its id. Children are added through addChild, and getNodeById resolves ids to
 * nodes during construction.
 */
package pl.valsaro.utils.tree;

import java.util.HashMap;
import java.util.Map;

import pl.valsaro.utils.Validator;

public class TreeManager<T extends Identable> {

    private final Map<T, TreeNode<T>> allNodes = new HashMap<T, TreeNode<T>>();
    /**
     * A later child with the same id replaces the earlier entry, so lookups return the most
     * recently added node.
     */
    private final Map<Long, TreeNode<T>> idNodeMapping = new HashMap<Long, TreeNode<T>>();
    /**
     * The root has neither an object nor a parent, which is where upward walks over parents stop.
     */
    private final TreeNode<T> root = new TreeNode<T>(null, null);

    /**
     * Both arguments are validated for null before anything changes, and the new node is appended
     * after any existing children of parent.
     */
    public TreeNode<T> addChild(TreeNode<T> parent, T child) {
        Validator.throwIllegalArgumentExceptionIfNull(parent, "parent");
        Validator.throwIllegalArgumentExceptionIfNull(child, "child");
        TreeNode<T> newNode = parent.add(child);
        allNodes.put(child, newNode);
        idNodeMapping.put(child.getId(), newNode);
        return newNode;
    }

    public TreeNode<T> getNodeById(long id) {
        // Returns null for an id that was never added.
        return idNodeMapping.containsKey(id) ? idNodeMapping.get(id) : null;
    }

    public TreeNode<T> getRoot() {
        return root;
    }

}
