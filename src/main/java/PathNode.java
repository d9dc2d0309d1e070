// A*寻路节点：记录坐标、已走步数、到目标的估价与父节点
public final class PathNode
{
    public int x;
    public int y;
    public int steps;
    public int heuristic;
    public int score;
    public PathNode parent;
    public PathNode next;

    public PathNode(final int x, final int y, final PathNode parent) {
        this.x = x;
        this.y = y;
        this.parent = parent;
        // Manhattan distance to PathFinder.targetX and targetY, so the target must be set before
        // nodes are built.
        this.heuristic = Math.abs(PathFinder.targetY -y) + Math.abs(PathFinder.targetX -x);
        if (parent != null) {
            this.steps = parent.steps + 1;
        }
        else {
            this.steps = 0;
        }
        // Example: parent steps 3, with the target 2 columns and 1 row away, gives 4 + 3 = 7.
        this.score = this.steps + this.heuristic;
    }

    public PathNode() {}
}
