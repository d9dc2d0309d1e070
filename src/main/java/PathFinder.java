import java.util.Vector;

// A*寻路线程：按请求顺序为行走者计算从(savedX,savedY)到(targetX,targetY)的路线
public final class PathFinder extends Thread {
    // PathNode算估价时读取的目标格
    public static int targetX;
    public static int targetY;

    private final Vector requests = new Vector();

    /**
     * Requests are served in arrival order, and notify wakes the worker blocked in run.
     */
    public final synchronized void requestPath(Walker w) {
        requests.addElement(w);
        notify();
    }

    public final void run() {
        while (true) {
            Walker w;
            synchronized (this) {
                while (requests.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt while idle ends the thread, and no queued request remains.
                        return;
                    }
                }
                w = (Walker) requests.elementAt(0);
                requests.removeElementAt(0);
            }
            // The search runs outside this lock, so requestPath never waits for a search to
            // finish.
            int[] path = findPath(w.savedX, w.savedY, w.targetX, w.targetY);
            // No path: nothing happens.
            if (path != null) {
                // The route and the start are set under the canvas lock, so one frame never sees a
                // new route without startMoving.
                synchronized (GameCanvas.instance) {
                    w.route = path;
                    w.startMoving();
                }
            }
        }
    }

    /**
     * A* over the map grid with 4 neighbours; a cell is passable when its value is >= 0. The
     * open list is linked through next and kept sorted by score. Returns the tiles from start to
     * target inclusive, each packed (y << 16) | x, or null when the target cannot be reached.
     */
    private static int[] findPath(int sx, int sy, int tx, int ty) {
        int[][] grid = GameCanvas.map.tileGrid;
        // PathNode's estimate reads these statics, so they are set before the first node is built.
        targetX = tx;
        targetY = ty;
        // Indexed [y][x] like the grid, whose first row gives the width.
        boolean[][] closed = new boolean[grid.length][grid[0].length];
        PathNode open = new PathNode(sx, sy, null);
        while (open != null) {
            PathNode node = open;
            open = open.next;
            if (node.x == tx && node.y == ty) {
                // A route has at least two entries, because walkers start from entry 1.
                int[] path = new int[Math.max(node.steps + 1, 2)];
                for (PathNode n = node; n != null; n = n.parent) {
                    // Entry n.steps holds the node n steps from the start: with the target 8 steps
                    // away, path[8] is the target and path[0] the start.
                    path[n.steps] = (n.y << 16) | n.x;
                }
                // When start equals target, the route becomes {start, start}.
                if (node.steps == 0) {
                    path[1] = path[0];
                }
                return path;
            }
            // A cell can be queued more than once, so copies that come after it was closed are
            // dropped here.
            if (closed[node.y][node.x]) {
                continue;
            }
            closed[node.y][node.x] = true;
            for (int d = 0; d < 4; d++) {
                int nx = node.x + (d == 2 ? -1 : d == 3 ? 1 : 0);
                int ny = node.y + (d == 0 ? -1 : d == 1 ? 1 : 0);
                if (ny < 0 || nx < 0 || ny >= grid.length || nx >= grid[0].length
                        || grid[ny][nx] < 0 || closed[ny][nx]) {
                    continue;
                }
                PathNode next = new PathNode(nx, ny, node);
                if (open == null || next.score < open.score) {
                    next.next = open;
                    open = next;
                } else {
                    PathNode at = open;
                    // Walking past equal scores puts a new node after its ties, so equal scores
                    // come out in insertion order.
                    while (at.next != null && at.next.score <= next.score) {
                        at = at.next;
                    }
                    next.next = at.next;
                    at.next = next;
                }
            }
        }
        return null;
    }
}
