/**
 * A tile that GridPathFinder has reached, with its A* costs and the node it was reached from.
 */
public final class SearchNode {
    public int x;
    public int y;
    public int gCost;
    public int hCost;
    public int fCost;
    public SearchNode parent;

    public SearchNode(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
