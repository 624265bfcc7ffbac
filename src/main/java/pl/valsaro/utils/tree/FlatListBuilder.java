/*
 * Flattens a tree of monitored objects into display groups of vehicles. build walks each top-level
 * node: vehicles hanging straight off the root go into a shared "Ungrupped" category, and each
 * top-level group becomes its own category collecting every vehicle leaf beneath it. Each vehicle
 * records its slash-separated group path and an icon URL inherited from the nearest ancestor that
 * has one. The walk also fills an id-to-icon map for groups and vehicles, which getIdIconMaping
 * exposes once build has run.
 */
package pl.valsaro.utils.tree;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pl.valsaro.model.Category;
import pl.valsaro.model.LocalVehicle;
import pl.valsaro.model.MonitoredObject;

public class FlatListBuilder {

    /**
     * Shared bucket for vehicles attached straight to the root, which have no enclosing group to
     * name a category.
     */
    private static final Category UNGRUPPED_ITEMS_GROUP = new Category("Ungrupped", null);
    private static final String SEPARATOR = "/";
    /**
     * Orders categories by name only, so the result map iterates alphabetically and two categories
     * with equal names share one entry.
     */
    private final Comparator<Category> categoryComparator = new Comparator<Category>() {

        @Override
        public int compare(Category object1, Category object2) {
            return object1.getName().compareTo(object2.getName());
        }
    };
    /**
     * Neither this map nor idUrlMapping is ever cleared, so a second build on the same instance
     * adds to the first call's results.
     */
    private final Map<Category, List<LocalVehicle>> map = new TreeMap<Category, List<LocalVehicle>>(categoryComparator);
    /**
     * Holds the inherited icon URL for every visited node, groups included, not only vehicle
     * leaves.
     */
    private final Map<Long, String> idUrlMapping = new TreeMap<Long, String>();
    private final Comparator<LocalVehicle> vehicleComparator = new Comparator<LocalVehicle>() {
        @Override
        public int compare(LocalVehicle object1, LocalVehicle object2) {

            return object1.getName().compareTo(object2.getName());
        }
    };

    /**
     * Leaf vehicles are sorted by name inside each category after the whole walk, and the returned
     * view cannot be modified, though it still reflects the builder's internal map.
     */
    public Map<Category, List<LocalVehicle>> build(
            TreeManager<MonitoredObject> treeManager) {
        TreeNode<MonitoredObject> root = treeManager.getRoot();
        for (TreeNode<MonitoredObject> child : root.getChildren()) {
            visitChild(child, "",
                    isLeaf(child) ? UNGRUPPED_ITEMS_GROUP : new Category(child.getObject().getName(),
                            child.getObject().getIconUrl()));
        }
        for (Map.Entry<Category, List<LocalVehicle>> entry : map.entrySet()) {
            Collections.sort(entry.getValue(), vehicleComparator);
        }
        return Collections.unmodifiableMap(map);
    }

    public Map<Long, String> getIdIconMaping() {
        return idUrlMapping;
    }

    /**
     * A node counts as a leaf only if its type is "vehicle" and it has no children, so a childless
     * node of any other type adds nothing to the result.
     */
    private boolean isLeaf(TreeNode<MonitoredObject> child) {
        return "vehicle".equals(child.getObject().getType()) && (child.getChildren() == null || child.getChildren().size() == 0);
    }

    /**
     * Recurses depth-first, carrying the top-level category down unchanged while extending the
     * path. For example, vehicle V under group Fleet under subgroup North gets path
     * "/Fleet/North"; a vehicle at the root gets "".
     */
    private void visitChild(TreeNode<MonitoredObject> child, String currentPath,
                            Category category) {
        // Runs before the leaf test, so group ids are mapped as well as vehicle ids.
        idUrlMapping.put(child.getObject().getId(), getIconUrl(child));
        if (isLeaf(child)) {
            addFlatListItem(child, currentPath, category);
        } else {
            for (TreeNode<MonitoredObject> nextChild : child.getChildren()) {
                visitChild(nextChild, currentPath + SEPARATOR
                        + child.getObject().getName(), category);
            }
        }

    }

    private void addFlatListItem(TreeNode<MonitoredObject> child, String currentPath,
                                 Category category) {
        List<LocalVehicle> list;
        // Creates the category's list lazily on its first vehicle, so categories with no vehicle
        // leaves never appear in the result.
        if (map.containsKey(category)) {
            list = map.get(category);
        } else {
            list = new LinkedList<LocalVehicle>();
            map.put(category, list);
        }

        MonitoredObject mo = child.getObject();
        LocalVehicle flatListItem = new LocalVehicle();

        flatListItem.setIconUrl(getIconUrl(child));
        flatListItem.setId(mo.getId());
        flatListItem.setName(mo.getName());
        flatListItem.setSelected(false);
        // The path excludes the vehicle's own name and starts with the separator whenever it is
        // non-empty.
        flatListItem.setSubName(currentPath);
        flatListItem.setType(mo.getType());

        list.add(flatListItem);
    }

    /**
     * Walks up through the parents until it finds a non-empty icon URL. The root holds a null
     * object, so a chain with no URL ends in null; for example, a vehicle with an empty URL under
     * group G with URL u gets u.
     */
    private String getIconUrl(TreeNode<MonitoredObject> child) {
        return child != null && child.getObject() != null ? TextUtils.isEmpty(child.getObject().getIconUrl()) ? getIconUrl(child
                .getParent()) : child.getObject().getIconUrl() : null;
    }
}
