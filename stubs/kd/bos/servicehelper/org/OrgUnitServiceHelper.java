/* Stand-in for the platform's organization service (kd.bos.servicehelper.org.OrgUnitServiceHelper):
 * organization views from the EntityStore, bos_org_viewschema (id, number, name) and bos_org_structure
 * (view, org, parent; parent null or 0 at the root). View number "08" is id 8 when not stored. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.servicehelper.EntityStore;

public class OrgUnitServiceHelper {

    /** The org ids of the view, in store order. */
    public static List<Long> getAllOrg(String viewNumber) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject node : structure(viewNumber)) {
            orgIds.add(node.getLong("org"));
        }
        return orgIds;
    }

    /** The view's root node (its id the root org id as text; null when the view has no root). */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        for (DynamicObject node : structure(param.getOrgViewNumber())) {
            if (node.getLong("parent") == 0) {
                return new TreeNode(String.valueOf(node.getLong("org")));
            }
        }
        return new TreeNode(null);
    }

    private static List<DynamicObject> structure(String viewNumber) {
        Long viewId = "08".equals(viewNumber) ? 8L : null;
        for (DynamicObject view : EntityStore.records("bos_org_viewschema")) {
            if (viewNumber != null && viewNumber.equals(view.getString("number"))) {
                viewId = view.getLong("id");
            }
        }
        List<DynamicObject> nodes = new ArrayList<>();
        for (DynamicObject node : EntityStore.records("bos_org_structure")) {
            if (viewId != null && node.getLong("view") == viewId) {
                nodes.add(node);
            }
        }
        return nodes;
    }
}
