/*
 * Finds a route between two grid cells with a capped A* search and returns it as a Vector of
 * PathStep objects running towards the end cell. findPath seeds the open list and repeatedly takes
 * the lowest-fCost node. expandNeighbors relaxes that node's walkable orthogonal neighbours, then
 * moves it to the closed list. Both lists and the goal are instance state reset by each findPath
 * call, so calls on one instance cannot overlap.
 */
import java.util.Vector;

/**
 * A* search over a tile grid; cells with a non-zero value are walkable.
 */
public final class GridPathFinder {
    /**
     * Holds each expanded node after findPath returns; cleared when the next search starts.
     */
    public Vector closedList;
    private Vector openList;

    private int[][] grid;
    private int width;
    private int height;

    private int goalX;
    private int goalY;

    public GridPathFinder(int[][] grid, int width, int height) {
        this.closedList = new Vector();
        this.openList = new Vector();
        this.grid = grid;
        this.width = width;
        this.height = height;
    }

    public final Vector findPath(int fromX, int fromY, int toX, int toY) {
        goalX = toX;
        goalY = toY;

        openList.removeAllElements();
        closedList.removeAllElements();

        SearchNode startNode = new SearchNode(fromX, fromY);
        startNode.gCost = 0;
        startNode.hCost = heuristic(startNode.x, startNode.y);
        startNode.fCost = startNode.gCost + startNode.hCost;

        openList.addElement(startNode);

        int expansions = 0;
        // The goal test comes before the counter rises, so the goal can still be found on the
        // 201st poll.
        while (expansions < 200) {
            // The polled node stays in openList until expandNeighbors removes it.
            SearchNode node = pollLowestNode();
            // An empty open list means no walkable route from the start.
            if (node == null) return null;

            if (node.x == toX && node.y == toY)
                return buildPath(node);

            expansions++;
            expandNeighbors(node);
        }

        // Fallback: return closest approach seen.
        SearchNode best = null;
        int bestH = 999999999;

        // Strict less-than keeps the earliest closed node on heuristic ties.
        int i = 0;
        while (i < closedList.size()) {
            SearchNode node = (SearchNode) closedList.elementAt(i);
            if (node.hCost < bestH) {
                bestH = node.hCost;
                best = node;
            }
            i++;
        }

        if (best != null) return buildPath(best);
        return null;
    }

    /**
     * Inserts each step at the front so the result runs start to goal. The second parent check
     * stops before the start node: S->A->B gives [A, B], and a goal equal to the start gives
     * [start].
     */
    private Vector buildPath(SearchNode goal) {
        if (goal == null) return null;

        Vector path = new Vector();
        SearchNode current = goal;
        // The start node itself is not added to the path.
        while (current != null) {
            path.insertElementAt(toPathStep(current), 0);

            if (current.parent == null) break;

            current = current.parent;
            if (current.parent == null) break;
        }

        // The last step copies the heading of the step before it.
        if (path.size() >= 2) {
            PathStep endStep = (PathStep) path.elementAt(path.size() - 1);
            PathStep nextStep = (PathStep) path.elementAt(path.size() - 2);
            endStep.heading = nextStep.heading;
        }

        return path;
    }

    private static PathStep toPathStep(SearchNode node) {
        // Scales cell coordinates by 16 and swaps their order: x=2, y=3 becomes PathStep(48, 32,
        // 0).
        return new PathStep(node.y * 16, node.x * 16, 0);
    }

    /**
     * Neighbour order x-1, y+1, x+1, y-1 fixes append order, which decides fCost ties.
     */
    private void expandNeighbors(SearchNode current) {
        if (isWalkable(current.x - 1, current.y)) relaxNeighbor(current, current.x - 1, current.y, 10);
        if (isWalkable(current.x, current.y + 1)) relaxNeighbor(current, current.x, current.y + 1, 10);
        if (isWalkable(current.x + 1, current.y)) relaxNeighbor(current, current.x + 1, current.y, 10);
        if (isWalkable(current.x, current.y - 1)) relaxNeighbor(current, current.x, current.y - 1, 10);

        closedList.addElement(current);

        // Scans from the end and removes only the first coordinate match, so current is never
        // polled again.
        int i = openList.size() - 1;
        while (i >= 0) {
            SearchNode open = (SearchNode) openList.elementAt(i);
            if (open.x == current.x && open.y == current.y) {
                openList.removeElementAt(i);
                break;
            }
            i--;
        }
    }

    private int heuristic(int fromX, int fromY) {
        int tilesX = Math.abs(goalX - fromX);
        int tilesY = Math.abs(goalY - fromY);

        // Example: dx=3, dy=1 gives 2000-400=1600; dx=2, dy=2 gives 2000. Against step costs of
        // 10, this term dominates fCost.
        int basicHeuristic = 500 * (tilesX + tilesY);

        //More total Heuristic when distance between tiles is smaller
        int rewardableDistance = 200 * Math.abs(tilesX - tilesY);

        return basicHeuristic - rewardableDistance;
    }

    private void relaxNeighbor(SearchNode current, int neighborX, int neighborY, int stepCost) {
        SearchNode existing = null;
        int newCost = current.gCost + stepCost;

        // One pass through closed list
        int closedIdx = indexOfNode(closedList, neighborX, neighborY);
        if (closedIdx != -1) return; // Already fully processed

        int openIdx = indexOfNode(openList, neighborX, neighborY);

        // An open node is re-parented only for a strictly lower gCost, and fCost is rebuilt from
        // its unchanged hCost.
        if (openIdx != -1) {
            existing = (SearchNode) openList.elementAt(openIdx);
            if (existing.gCost > newCost) {
                existing.parent = current;
                existing.gCost = newCost;
                existing.fCost = existing.gCost + existing.hCost;
            }
        } else {
            SearchNode next = new SearchNode(neighborX, neighborY);
            next.parent = current;
            next.gCost = newCost;
            next.hCost = heuristic(next.x, next.y);
            next.fCost = next.gCost + next.hCost;
            openList.addElement(next);
        }
    }

    private static int indexOfNode(Vector nodes, int x, int y) {
        int i = 0;
        while (i < nodes.size()) {
            SearchNode n = (SearchNode) nodes.elementAt(i);
            if (n.x == x && n.y == y) return i;
            i++;
        }
        return -1;
    }

    /**
     * Does not remove the node; ties keep the earliest in list order.
     */
    private SearchNode pollLowestNode() {
        SearchNode lowest = null;
        int lowestF = 999999999;

        int i = 0;
        while (i < openList.size()) {
            SearchNode node = (SearchNode) openList.elementAt(i);
            if (node.fCost < lowestF) {
                lowestF = node.fCost;
                lowest = node;
            }
            i++;
        }

        return lowest;
    }

    private boolean isWalkable(int x, int y) {
        // Out-of-range cells count as blocked, so callers need no edge checks.
        if (y < 0 || y >= width) return false;
        if (x < 0 || x >= height) return false;
        return grid[x][y] != 0;
    }
}
