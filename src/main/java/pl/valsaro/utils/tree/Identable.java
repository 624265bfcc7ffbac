/*
 * Requires a single member: a long id for each object.
 */
package pl.valsaro.utils.tree;

/**
 * An object with a numeric id, used by {@link TreeManager} to index its nodes.
 */
public interface Identable {

	long getId();
}
