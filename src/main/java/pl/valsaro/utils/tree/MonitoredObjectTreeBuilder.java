/*
 * Builds a TreeManager tree from a flat list of monitored objects linked by parent id. It sorts
 * the caller's list in place by descending id. Objects whose id is above a fixed threshold count
 * as groups and are attached straight to the root; every other object is attached under the node
 * already registered for its parent id. An object whose parent has not been added yet is skipped
 * with a warning, so the descending order decides which links can resolve.
 */
package pl.valsaro.utils.tree;

import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.valsaro.model.MonitoredObject;

public class MonitoredObjectTreeBuilder {

    /**
     * Ids strictly greater than this value are treated as groups; an id equal to it is not.
     */
    private static final long GRUP_PREFIX = 1000000000;

    private static final String TAG = MonitoredObjectTreeBuilder.class.getName();

    /**
     * Sorts by descending id, so higher ids, including every group, are inserted before lower
     * ones.
     */
    private final Comparator<MonitoredObject> reverseOrderComparator = new Comparator<MonitoredObject>() {

        @Override
        public int compare(MonitoredObject object1, MonitoredObject object2) {

            return (int) (object2.getId() - object1.getId());
        }
    };

    public TreeManager<MonitoredObject> build(List<MonitoredObject> monitoredObjects) {
        TreeManager<MonitoredObject> treeManager = new TreeManager<MonitoredObject>();
        reversedSortById(monitoredObjects);
        for (MonitoredObject monitoredObject : monitoredObjects) {
            if (isGrup(monitoredObject)) {
                TreeNode<MonitoredObject> parent = treeManager.getRoot();
                treeManager.addChild(parent, monitoredObject);
                continue;
            }
            // The lookup only finds parents inserted earlier in this loop, so a parent with a
            // lower id than its child is never found.
            TreeNode<MonitoredObject> parent = treeManager.getNodeById(monitoredObject.getParentId());
            if (parent == null) {
                Log.w(TAG, "Group tree is not consistent");
                continue;
            }
            treeManager.addChild(parent, monitoredObject);
        }
        return treeManager;
    }

    private boolean isGrup(MonitoredObject monitoredObject) {
        return monitoredObject.getId() > GRUP_PREFIX;
    }

    private void reversedSortById(List<MonitoredObject> monitoredObjects) {
        Collections.sort(monitoredObjects, reverseOrderComparator);
    }

}
