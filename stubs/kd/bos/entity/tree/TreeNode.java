/* Stand-in for the platform's tree node (kd.bos.entity.tree.TreeNode): the node id as text. */
package kd.bos.entity.tree;

public class TreeNode {

    private final String id;

    public TreeNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
