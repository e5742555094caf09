/**
 * Records a grid cell reached through a chain of parent nodes, with a cost summed along that chain
 * and level always one more than cost. equals compares only x and y, so nodes reaching the same
 * cell by different routes count as equal.
 */
public class Node {
    public Node parent;
    public short level;
    public short x;
    public short y;
    public short cost;

    public Node(int x, int y, int stepCost, Node parentNode) {
        this.x = (short) x;
        this.y = (short) y;
        this.parent = parentNode;
        if (parentNode != null) {
            // A root node has cost 0. Each child adds stepCost to its parent's cost,
            // truncated to a short.
            this.cost = (short) (parentNode.cost + stepCost);
        }
        computeLevel();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Node)) {
            return false;
        }
        Node node = (Node) obj;
        if (this.x != node.x) {
            return false;
        }
        if (this.y != node.y) {
            return false;
        }
        return true;
    }

    private void computeLevel() {
        this.level = (short) (this.cost + 1);
    }

    public boolean matches(int x, int y) {
        return this.x == x && this.y == y;
    }
}
