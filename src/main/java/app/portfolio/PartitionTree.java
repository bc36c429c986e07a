/*
 * Builds a two-level partition tree from a flat list. Each position is indexed by its path, and a
 * position whose display code matches an existing root's path becomes that root's child; otherwise
 * it becomes a root. Parents must come before their children in the list, because only roots
 * already added are searched. updatePartition copies new data into the stored instance, so
 * references held by the tree stay valid.
 */
package app.portfolio;

import app.LogUtils;
import app.market.Position;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PartitionTree {
    private List<Position> roots;
    private String positionsHolderId;
    /**
     * Every position added, roots and children alike, keyed by path; a later duplicate path
     * replaces the earlier map entry.
     */
    private Map<String, Position> partitionsById = new HashMap();

    public PartitionTree(List<Position> positions) {
        for (Position p : positions) {
            addPartition(p);
        }
    }

    /**
     * Null when the tree was built from an empty list, because the list is created only when the
     * first root is added.
     */
    public List<Position> getRoots() {
        return this.roots;
    }

    public String getPositionsHolderId() {
        return this.positionsHolderId;
    }

    public void setPositionsHolderId(String value) {
        if (TradingControl.isLoginPending()) {
            LogUtils.logVerbose("PartitionStorage.setPositionsHolderId() " + value);
        }
        this.positionsHolderId = value;
    }

    public Position findPartition(String id) {
        return this.partitionsById.get(id);
    }

    /**
     * Example: [A path "1", B path "2" display code "1"] makes A a root and B its child. If B came
     * first, it would be logged as a failure and kept as a root.
     */
    private void addPartition(Position partition) {
        Position parent;
        String id = partition.getPath();
        this.partitionsById.put(id, partition);
        String parentId = partition.getDisplayCode();
        if (LogUtils.isNotEmpty(parentId)) {
            if (this.roots != null) {
                parent = null;
                Iterator it = this.roots.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Position root = (Position) it.next();
                    if (LogUtils.equalsText(root.getPath(), parentId)) {
                        parent = root;
                        break;
                    }
                }
                if (parent != null) {
                    parent.addChild(partition);
                    return;
                }
                LogUtils.logFailure("Root partitions with id=" + parentId + " not found - will pot this partition as root node");
            } else {
                LogUtils.logFailure("No root partitions defined to find a parent with id=" + parentId + " - will put this partition as root node");
            }
        }
        if (this.roots == null) {
            this.roots = new ArrayList();
        }
        this.roots.add(partition);
    }

    /**
     * Returns the stored instance after copying, or null for an unknown path; the tree shape never
     * changes, even if the update's display code differs.
     */
    public Position updatePartition(Position updated) {
        String id = updated.getPath();
        Position found = this.partitionsById.get(id);
        if (found != null) {
            found.copyFrom(updated);
        } else {
            LogUtils.logVerbose("not found partition with rowId=" + id);
        }
        return found;
    }
}
