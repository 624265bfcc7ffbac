/*
 * Generic tree node holding one object, a link to its parent, and an ordered list of child nodes.
 */
package pl.valsaro.utils.tree;

import java.util.LinkedList;
import java.util.List;

public class TreeNode<T> {

    /**
     * Keeps children in insertion order; getChildren returns this live list, so callers' changes
     * alter the tree.
     */
    private final List<TreeNode<T>> children = new LinkedList<TreeNode<T>>();
    private final T object;
    private final TreeNode<T> parent;


    public TreeNode(T object, TreeNode<T> parent) {
        this.object = object;
        this.parent = parent;
    }

    /**
     * Wraps the object in a new node whose parent is this one and appends it last.
     */
    public TreeNode<T> add(T child) {
        TreeNode<T> newNode = new TreeNode<T>(child, this);
        children.add(newNode);
        return newNode;

    }

    public List<TreeNode<T>> getChildren() {
        return children;
    }

    /**
     * Only detaches children from this node; any other references to them are left as they are.
     */
    public void clearChildren() {
        children.clear();
    }

    public T getObject() {
        return object;
    }

    public TreeNode<T> getParent() {
        return parent;
    }

}
