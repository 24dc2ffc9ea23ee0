/**
 * One step of a path, in pixels, with the heading to take there.
 */
public final class PathStep {
    public int x;
    public int y;
    public int heading;

    public PathStep(int x, int y, int heading) {
        this.x = x;
        this.y = y;
        this.heading = heading;
    }
}
